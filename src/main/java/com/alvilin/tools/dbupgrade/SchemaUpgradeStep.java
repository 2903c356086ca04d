/*
 * Base for upgrade steps that run one named section of a database's upgrade SQL file.
 * shouldExecute checks that the database's current schema version is one of fromVersions. execute
 * runs the section through SQLFileExec and throws if a statement or the section lookup failed,
 * unless continueOnError is set. It then records toVersion when given and commits. Subclasses
 * supply only constructor arguments and getDescription.
 */
package com.alvilin.tools.dbupgrade;

import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.tools.SQLFileExec;

import java.util.Set;

/**
 * Runs one section of the database's upgrade schema file when the database is at one of
 * the given versions, then moves it to the new version (none when null).
 */
public abstract class SchemaUpgradeStep implements DatabaseUpgradeStep
{
  private final DatabasePointer whichDatabase;
  private final Set<String> fromVersions;
  private final String toVersion;
  private final String section;
  private final boolean continueOnError;

  public SchemaUpgradeStep( DatabasePointer whichDatabase, Set<String> fromVersions, String toVersion, String section )
  {
    // Defaults continueOnError to false, so any SQL error stops the step.
    this( whichDatabase, fromVersions, toVersion, section, false );
  }

  public SchemaUpgradeStep( DatabasePointer whichDatabase, Set<String> fromVersions, String toVersion, String section,
                            boolean continueOnError )
  {
    this.whichDatabase = whichDatabase;
    this.fromVersions = fromVersions;
    this.toVersion = toVersion;
    this.section = section;
    this.continueOnError = continueOnError;
  }

  public DatabasePointer getWhichDatabase()
  {
    return whichDatabase;
  }

  public boolean shouldExecute( UpgradeContext ctx )
  {
    return fromVersions.contains( ctx.getCurrentSchemaVersion( whichDatabase ) );
  }

  public void execute( UpgradeContext ctx ) throws Exception
  {
    // A null or empty section skips the SQL, so a step can move only the version; when the step
    // throws, SQLFileExec has already committed the statements that succeeded.
    if ( section != null && section.length() > 0 )
    {
      SQLFileExec sqlExec = new SQLFileExec( ctx.getConnection( whichDatabase ), ctx.getUpgradeSchemaFile( whichDatabase ),
        section );
      sqlExec.start();
      if ( sqlExec.isErrorsOccurred() && !continueOnError )
      {
        throw new TeamWorksRuntimeException(
          "Errors occurred while running the schema upgrade.  Check the log files for details." );
      }
    }
    if ( toVersion != null )
    {
      ctx.updateSchemaVersion( whichDatabase, toVersion );
    }
    ctx.commitTransaction( whichDatabase );
  }
}
