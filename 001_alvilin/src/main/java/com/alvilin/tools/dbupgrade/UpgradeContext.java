package com.alvilin.tools.dbupgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class UpgradeContext {

  public static final String SCHEMA_VERSION_KEY = "DatabaseSchemaVersion";
  public static final String IS_REPOSITORY_KEY = "IsRepository";
  
  private String source_schema_version = "";
  
  private static final Map<DatabasePointer,String>
      upgradeSchemaFiles = new EnumMap<DatabasePointer, String>(DatabasePointer.class);
  static {
    upgradeSchemaFiles.put(DatabasePointer.ProcessServerDatabase, "wle_upgradeSchema_ProcessServer.sql");
    upgradeSchemaFiles.put(DatabasePointer.PerfServerDatabase, "wle_upgradeSchema_PerformanceDW.sql");
  }
  private EnumMap<DatabasePointer,DataSource> datasourcesByDatabase
      = new EnumMap<DatabasePointer, DataSource>(DatabasePointer.class);

  public UpgradeContext() {
    // read from the perf server
    source_schema_version = getCurrentSchemaVersion(DatabasePointer.PerfServerDatabase);
  }

  public SimpleJdbcTemplate getJdbcTemplate(DatabasePointer whichDatabase) {
    return new SimpleJdbcTemplate(getDataSource(whichDatabase));
  }

  public Connection getConnection(DatabasePointer whichDatabase) throws SQLException {
    Connection c = getDataSource(whichDatabase).getConnection();
    c.setAutoCommit(false);
    return c;
  }

  public synchronized DataSource getDataSource(DatabasePointer whichDatabase) {
    DataSource o = datasourcesByDatabase.get(whichDatabase);
    if (o == null) {
      String driverClassName = System.getProperty(whichDatabase.getKey() + ".db.driver");
      String url = System.getProperty(whichDatabase.getKey() + ".db.url");
      String username = System.getProperty(whichDatabase.getKey() + ".db.username");
      String password = System.getProperty(whichDatabase.getKey() + ".db.password");
      boolean suppressClose = false;
      SingleConnectionDataSource scds = new SingleConnectionDataSource(driverClassName, url, username, password, suppressClose);
      scds.setAutoCommit(false);
      o = scds;
      datasourcesByDatabase.put(whichDatabase, o);
    }
    return o;
  }

  public DatabaseType getDatabaseType(DatabasePointer whichDatabase) {
    String type = System.getProperty(whichDatabase.getKey() + ".db.type");
    return DatabaseType.valueOf(type.toLowerCase());
  }

  public String getDatabaseSchema(DatabasePointer whichDatabase) {
    return System.getProperty(whichDatabase.getKey() + ".db.schemaName");
  }

  public String getCurrentSchemaVersion(DatabasePointer whichDatabase) {
    return getCurrentSchemaVersion(getJdbcTemplate(whichDatabase));
  }

  
  /*
   * This is populated on creation, so it reflects the version the Performance
   * server had at that time.
   */
  public String getSourceSchemaVersion()
  {
    return source_schema_version;
  }

  public String getCurrentSchemaVersion(SimpleJdbcTemplate jdbc) {
    return jdbc.queryForObject("select propvalue from lsw_system_schema where propname=?", String.class, SCHEMA_VERSION_KEY);
  }

  public boolean isRepository() {
    SimpleJdbcTemplate jdbc = getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
    String isRepository = jdbc.queryForObject("select \"VALUE\" from LSW_SYSTEM where \"KEY\"=?", String.class, IS_REPOSITORY_KEY);
    return Boolean.parseBoolean(isRepository);
  }
  
  public void updateSchemaVersion(DatabasePointer whichDatabase, String newVersionName) {
    updateSchemaVersion(getJdbcTemplate(whichDatabase), newVersionName);
  }


  public void updateSchemaVersion(SimpleJdbcTemplate jdbc, String newVersionName) {
    int affected = jdbc.update("update lsw_system_schema set propvalue=? where propname=?", newVersionName, SCHEMA_VERSION_KEY);
    assert affected == 1;
  }

  public void commitTransaction(DatabasePointer whichDatabase) throws SQLException {
    commitTransaction(getConnection(whichDatabase));
  }

  public void commitTransaction(Connection c) throws SQLException {
    c.commit();
  }

  public String getUpgradeSchemaFile(DatabasePointer whichDatabase) {
    return getClass().getClassLoader().getResource(upgradeSchemaFiles.get(whichDatabase)).getPath();
  }

  public String getAdministrativeUsername() {
    return System.getProperty("administrative.username", "");
  }

  public String getAdministrativePassword() {
    return System.getProperty("administrative.password", "");
  }
}
