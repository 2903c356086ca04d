/*
 * Gives upgrade steps per-database access, reading driver, URL, credentials, schema name and type
 * from system properties prefixed with each DatabasePointer's key. Each database gets one cached
 * single-connection DataSource with auto-commit off, so the templates and connections handed out
 * for it share that connection, and commitTransaction commits their work together. The schema
 * version lives as a row in lsw_system_schema and is read and rewritten through those templates.
 */
package com.alvilin.tools.dbupgrade;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class UpgradeContext
{
  public static final String SCHEMA_VERSION_KEY = "DatabaseSchemaVersion";
  public static final String IS_REPOSITORY_KEY = "IsRepository";

  private String sourceSchemaVersion = "";

  /**
   * Maps each database to the classpath name of its upgrade SQL script; only these two entries
   * exist, so other pointers make getUpgradeSchemaFile fail.
   */
  private static final Map<DatabasePointer,String> upgradeSchemaFiles =
    new EnumMap<DatabasePointer,String>( DatabasePointer.class );

  /**
   * Filled lazily, one DataSource per database; access is serialized by getDataSource being
   * synchronized.
   */
  private EnumMap<DatabasePointer,DataSource> datasourcesByDatabase =
    new EnumMap<DatabasePointer,DataSource>( DatabasePointer.class );
  
  static
  {
    upgradeSchemaFiles.put(
      DatabasePointer.ProcessServerDatabase, "wle_upgradeSchema_ProcessServer.sql" );
    upgradeSchemaFiles.put(
      DatabasePointer.PerfServerDatabase, "wle_upgradeSchema_PerformanceDW.sql" );
  }

  public UpgradeContext()
  {
    // Read before any step changes lsw_system_schema, so getSourceSchemaVersion keeps the
    // Performance database's starting version for the whole run.
    sourceSchemaVersion = getCurrentSchemaVersion( DatabasePointer.PerfServerDatabase );
  }

  public SimpleJdbcTemplate getJdbcTemplate( DatabasePointer whichDatabase )
  {
    return new SimpleJdbcTemplate( getDataSource( whichDatabase ) );
  }

  public Connection getConnection( DatabasePointer whichDatabase )
  throws SQLException
  {
    // SingleConnectionDataSource returns its one shared connection here, the same one the
    // templates use.
    Connection connection = getDataSource( whichDatabase ).getConnection();
    connection.setAutoCommit( false );
    return connection;
  }

  public synchronized DataSource getDataSource( DatabasePointer whichDatabase )
  {
    DataSource dataSource = datasourcesByDatabase.get( whichDatabase );
    if ( dataSource == null )
    {
      // For a pointer whose key is K, settings come from K.db.driver, K.db.url, K.db.username and
      // K.db.password.
      String driverClassName = System.getProperty( whichDatabase.getKey() + ".db.driver" );
      String url = System.getProperty( whichDatabase.getKey() + ".db.url" );
      String username = System.getProperty( whichDatabase.getKey() + ".db.username" );
      String password = System.getProperty( whichDatabase.getKey() + ".db.password" );
      boolean suppressClose = false;
      SingleConnectionDataSource singleDataSource = new SingleConnectionDataSource(
        driverClassName, url, username, password, suppressClose );
      // Statements stay uncommitted until a commit is issued on this connection.
      singleDataSource.setAutoCommit( false );
      dataSource = singleDataSource;

      datasourcesByDatabase.put( whichDatabase, dataSource );
    }
    return dataSource;
  }

  public DatabaseType getDatabaseType( DatabasePointer whichDatabase )
  {
    String type = System.getProperty( whichDatabase.getKey() + ".db.type" );
    // The value is lowercased before lookup, so 'ORACLE' is looked up as 'oracle'; an unset
    // property throws NullPointerException and an unmatched name IllegalArgumentException.
    return DatabaseType.valueOf( type.toLowerCase() );
  }

  public String getDatabaseSchema( DatabasePointer whichDatabase )
  {
    return System.getProperty( whichDatabase.getKey() + ".db.schemaName" );
  }

  /**
   * get the current schema version for a given datasource
   */
  public String getCurrentSchemaVersion( DatabasePointer whichDatabase  )
  {
    return getCurrentSchemaVersion( getJdbcTemplate( whichDatabase ) );
  }

  /**
   * get the source schema version, read before the upgrade so we can use this for the upgrade
   */

  public String getSourceSchemaVersion(){
    return sourceSchemaVersion;
  }
  
  /**
   * get the current schema version for a given datasource
   */
  public String getCurrentSchemaVersion( SimpleJdbcTemplate jdbc )
  {
    // Expects exactly one row; queryForObject throws if the version row is missing or duplicated.
    return jdbc.queryForObject( "select propvalue from lsw_system_schema where propname=?", String.class,
      SCHEMA_VERSION_KEY );
  }
  
  
  public boolean isRepository()
  {
    SimpleJdbcTemplate jdbc = getJdbcTemplate( DatabasePointer.ProcessServerDatabase );
    String isRepository = jdbc.queryForObject( "select \"VALUE\" from LSW_SYSTEM where \"KEY\"=?", String.class,
      IS_REPOSITORY_KEY );
    // True only for 'true' in any case; any other value, including null, gives false.
    return Boolean.parseBoolean( isRepository );
  }
  
  /**
   * update the current schema version to the newVersionName for a given datasource
   */
  public void updateSchemaVersion( DatabasePointer whichDatabase, String newVersionName  )
  {
    updateSchemaVersion( getJdbcTemplate( whichDatabase ), newVersionName );
  }

  /**
   * update the current schema version to the newVersionName
   */
  public void updateSchemaVersion( SimpleJdbcTemplate jdbc, String newVersionName )
  {
    int affected =
      jdbc.update( "update lsw_system_schema set propvalue=? where propname=?", newVersionName,
                SCHEMA_VERSION_KEY );
    // Checked only when assertions are enabled; one matching row is expected.
    assert ( affected == 1 );
  }

  public void commitTransaction( DatabasePointer dp ) throws SQLException {
    // Commits that database's shared connection, covering work done through any template or
    // connection obtained for it.
    commitTransaction( getConnection( dp ) );
  }

  public void commitTransaction( Connection c ) throws SQLException {
    c.commit();
  }

  public String getUpgradeSchemaFile( DatabasePointer whichDatabase )
  {
    // A missing resource raises NullPointerException, and a URL that is not a file: URI, such as a
    // jar entry, is rejected by new File.
    return new File( URI.create( this.getClass().getClassLoader()
      .getResource( upgradeSchemaFiles.get( whichDatabase ) )
      .toString() ) ).getPath();
  }
  
  public String getAdministrativeUsername()
  {
    return System.getProperty( "administrative.username", "" );
  }
  
  public String getAdministrativePassword()
  {
    return System.getProperty( "administrative.password", "" );
  }
  
  public String getIFixNumber()
  {
    return System.getProperty( "ifix.to.install");
  }
  
  public boolean isIFixInstallation() {
    // True only when ifix.to.install is set and non-empty.
    if ( getIFixNumber() == null || "".equals( getIFixNumber() ) ) {
      return false;
    }
    else {
      return true;
    }
  }
}
