/*
 * Runs the database upgrade as an ordered sequence of steps held in two static lists built at
 * class load. main creates an UpgradeContext and picks the full upgrade list or, when an ifix
 * number is set, the short ifix list. Each step is asked shouldExecute against the context and
 * runs only if it agrees, so a step sees whatever versions and schema changes earlier steps left
 * behind; list order is therefore part of the upgrade logic. Any Throwable stops the loop, is
 * logged, and ends the process with exit code 1.
 */
package com.alvilin.tools.dbupgrade;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.BuildIdentifier;
import com.alvilin.tools.dbupgrade.steps.Add701InitialData;
import com.alvilin.tools.dbupgrade.steps.Add750Users;
import com.alvilin.tools.dbupgrade.steps.AddMissingAcronyms750;
import com.alvilin.tools.dbupgrade.steps.CoachHTMLTransformer;
import com.alvilin.tools.dbupgrade.steps.ConvertDialChartBindings;
import com.alvilin.tools.dbupgrade.steps.ConvertNetChartsToJViews;
import com.alvilin.tools.dbupgrade.steps.DeactivatePortalSnapshot;
import com.alvilin.tools.dbupgrade.steps.FixCorrelationInfo;
import com.alvilin.tools.dbupgrade.steps.FixPOReference;
import com.alvilin.tools.dbupgrade.steps.PerformanceServerSchemaUpgrade710to720;
import com.alvilin.tools.dbupgrade.steps.ProcessServerSchemaUpgrade700to701;
import com.alvilin.tools.dbupgrade.steps.ProcessServerSchemaUpgrade710to7101;
import com.alvilin.tools.dbupgrade.steps.ProcessServerSchemaUpgrade710to720;
import com.alvilin.tools.dbupgrade.steps.ReencryptBlowfishPasswords;
import com.alvilin.tools.dbupgrade.steps.RemoveEMInstance;
import com.alvilin.tools.dbupgrade.steps.ReplaceDuplicateShortNames750;
import com.alvilin.tools.dbupgrade.steps.ResetDBPassword;
import com.alvilin.tools.dbupgrade.steps.SchemaUtils;
import com.alvilin.tools.dbupgrade.steps.TestDatabases;
import com.alvilin.tools.dbupgrade.steps.Update720InitialData;
import com.alvilin.tools.dbupgrade.steps.UpdateManagedAsset;
import com.alvilin.tools.dbupgrade.steps.UpdatePO;
import com.alvilin.tools.dbupgrade.steps.UpdateTaskStartTime;
import com.alvilin.tools.dbupgrade.steps.UpgradeEnvVarValues;
import com.alvilin.tools.dbupgrade.steps.UpgradeJcryptClasspath;
import com.alvilin.tools.dbupgrade.steps.UpgradeProjectDefaults;
import com.alvilin.tools.dbupgrade.steps.UpgradeTrackingGroupColumns;
import com.alvilin.tools.dbupgrade.steps.UpgradeTrackingGroupIndices;
import com.alvilin.tools.dbupgrade.steps.UpgradeViewTasksColumns;
import com.alvilin.tools.dbupgrade.steps.WSConnectorEndpoint;
import com.alvilin.tools.dbupgrade.steps.XPathDataExtractor;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeDatabase
{
  private static final Logger logger = Logger.getLogger( UpgradeDatabase.class.getName() );
  
  /**
   * Run in insertion order by upgradeDatabase and filled only in the static block below, so
   * reordering the adds changes which steps find their conditions met.
   */
  private static List<DatabaseUpgradeStep> upgradeSteps = CollectionsFactory.newArrayList();
  /**
   * Used instead of upgradeSteps when ifix.to.install is set; holds its own instances, separate
   * from those in the full list.
   */
  private static List<DatabaseUpgradeStep> ifixSteps = CollectionsFactory.newArrayList();

  static
  {
    upgradeSteps.add( new UpgradeJcryptClasspath() );
    upgradeSteps.add( new TestDatabases() );
    upgradeSteps.add( new ProcessServerSchemaUpgrade700to701( "UpgradeProcSchemaToTeamworks7SP1" ) );
    upgradeSteps.add( new Add701InitialData() );
    upgradeSteps.add( new DeactivatePortalSnapshot( "7.0.0 GA" ) );
    // These anonymous SchemaUpgradeStep subclasses supply a description; constructor arguments
    // are, in order, the target database, a set of version strings, a version string or null, a
    // script name (null or empty in some entries) and, in later entries, a boolean flag.
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.PerfServerDatabase, CollectionsFactory.buildSmallSet( "7.0.0" ), "7.0.1", "" ) {
    public String getDescription()
      {
        return "Upgrading 7.0.0 schema to 7.0.1 for " + getWhichDatabase();
      }
    });
    upgradeSteps.add( new ReencryptBlowfishPasswords( CollectionsFactory.buildSmallSet( "7.0.1" ) ) );    
    // Passes null as the version string, unlike the neighbouring entries that pass 7.1.0.
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet( "7.0.1" ), null, "UpdateTwRuntimeServerPassword" ) {
    public String getDescription()
      {
        return "Upgrade tw_runtime_server password for " + getWhichDatabase();
      }    
    });
    
    
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet( "7.0.1" ), "7.1.0", "ProcUpgradeTo710" ) {
    public String getDescription()
      {
        return "Upgrade 7.0.1 schema to 7.1.0 for " + getWhichDatabase();
      }
      // Adds a condition to the inherited check: the step runs only when both hold, here that
      // index LSWC_IC_NUQ3 exists in this database.
      public boolean shouldExecute( UpgradeContext ctx )
      {
        if ( super.shouldExecute( ctx ) && SchemaUtils.indexExists( ctx, this.getWhichDatabase(), "LSWC_IC_NUQ3" ) )
        {
          return true;
        }
        return false;
      }
    });
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.PerfServerDatabase, CollectionsFactory.buildSmallSet( "7.0.1" ), "7.1.0", "PerfUpgradeTo710" ) {
    public String getDescription()
      {
        return "Upgrading 7.0.1 schema to 7.1.0 for " + getWhichDatabase();
      }
      // Runs only while LSW_TIMING_INTERVAL lacks the IS_AUTO column, so once that column exists
      // the step is skipped even if the inherited check passes.
      public boolean shouldExecute( UpgradeContext ctx )
      {
        if ( super.shouldExecute( ctx ) && !SchemaUtils.columnExists( ctx, this.getWhichDatabase(), "LSW_TIMING_INTERVAL", "IS_AUTO" ) )
        {
          return true;
        }
        return false;
      }
    });
    upgradeSteps.add( new DeactivatePortalSnapshot( "7.0.1" ) );
    upgradeSteps.add( new CoachHTMLTransformer() );
    upgradeSteps.add( new FixPOReference() );
    upgradeSteps.add( new UpdateTaskStartTime() );
    upgradeSteps.add( new WSConnectorEndpoint() );
    upgradeSteps.add( new ProcessServerSchemaUpgrade710to7101( "ProcUpgradeTo7101" ) );    
    upgradeSteps.add( new UpgradeTrackingGroupIndices() );
    upgradeSteps.add( new ProcessServerSchemaUpgrade710to720( "ProcUpgradeTo720" ) );
    upgradeSteps.add( new PerformanceServerSchemaUpgrade710to720( "PerfUpgradeTo720" ) );
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet( "7.2.0" ), null, "UpgradeProjectOwnerToTeamworks720" ) {
    public String getDescription()
      {
        return "Change owner of TWP and TWQST to tw_author";
      }
      // Skipped whenever LSW_SYSTEM marks the installation as a repository, re-read through
      // isRepository on each call.
      public boolean shouldExecute( UpgradeContext ctx )
      {
        if ( super.shouldExecute( ctx ) && !ctx.isRepository() )
        {
          return true;
        }
        return false;
      }  
    } );
    upgradeSteps.add( new Update720InitialData() );
    upgradeSteps.add( new DeactivatePortalSnapshot( "7.1.0" ) );
    upgradeSteps.add( new UpgradeProjectDefaults() );
    upgradeSteps.add( new UpgradeEnvVarValues() );
    upgradeSteps.add( new UpgradeTrackingGroupColumns( "UpgradeTGColumns" ) );
    upgradeSteps.add( new UpgradeViewTasksColumns() );
    // Phase one passes null as its version string; the four steps after it run before phase two,
    // which passes 7.5.0, with both phases taking {7.2.0}, so moving those steps changes which
    // phase precedes them.
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet( "7.2.0" ), null, "ProcUpgradeTo750", true ) {
    public String getDescription()
      {
        return "Upgrade 7.2.0 schema to 7.5.0 for " + getWhichDatabase();
      }  
    } );
    upgradeSteps.add( new ReplaceDuplicateShortNames750() );
    upgradeSteps.add( new AddMissingAcronyms750() );
    upgradeSteps.add( new Add750Users() );
    upgradeSteps.add( new FixCorrelationInfo() );
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet( "7.2.0" ), "7.5.0", "ProcUpgradeTo750Phase2", true ) {
    public String getDescription()
      {
        return "Upgrade 7.2.0 schema to 7.5.0 for " + getWhichDatabase() + " (phase 2)";
      }  
    } );
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.PerfServerDatabase, CollectionsFactory.buildSmallSet( "7.2.0" ), "7.5.0", "PerfUpgradeTo750", true ) {
      public String getDescription()
      {
        return "Upgrade 7.2.0 schema to 7.5.0 for " + getWhichDatabase();
      }
    } );
    upgradeSteps.add( new DeactivatePortalSnapshot( "7.2.0" ) );
    
    upgradeSteps.add( new ConvertNetChartsToJViews() );
    upgradeSteps.add( new ConvertDialChartBindings() );
    upgradeSteps.add( new ResetDBPassword( "7.5.0" ) );
    upgradeSteps.add( new RemoveEMInstance() );
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet( "7.5.0" ), "7.5.1", "ProcUpgradeTo751", true ) {
    public String getDescription()
      {
        return "Upgrade 7.5.0 schema to 7.5.1 for " + getWhichDatabase();
      }  
    } );
    // Passes null as the script name, unlike the Process Server 7.5.1 entry above.
    upgradeSteps.add( new SchemaUpgradeStep( DatabasePointer.PerfServerDatabase, CollectionsFactory.buildSmallSet( "7.5.0" ), "7.5.1", null, true ) {
    public String getDescription()
      {
        return "Upgrade 7.5.0 schema to 7.5.1 for " + getWhichDatabase();
      }  
    } );
    
    // Asset updates come last, after both 7.5.1 entries; each pairs a .twx name with a file name.
    upgradeSteps.add( new UpdateManagedAsset( "system-toolkit.twx", "CoachDesigner.xsl" ) );
    upgradeSteps.add( new UpdateManagedAsset( "process-portal.twx", "portal-integration.jar" ) );
    // The extractor gets two column names and, in matching order, XPath expressions for the
    // reportPageId and data of the 'My Team Performance' report page.
    upgradeSteps.add( new UpdatePO( "process-portal.twx", POType.Report, "PM Process Analysis",
            new XPathDataExtractor( "REPORT_PAGE_ID", "DATA"
            ,"/teamworks/report/ReportPage[@name='My Team Performance']/reportPageId"
            ,"/teamworks/report/ReportPage[@name='My Team Performance']/data")
    ) );
    upgradeSteps.add( new UpdateManagedAsset( "system-toolkit.twx", "integration.jar" ) );
    
    
    // The ifix path runs just these two steps, as fresh instances.
    ifixSteps.add( new TestDatabases() );
    ifixSteps.add( new FixCorrelationInfo() );
  }

  public static void main( String[] args )
  {
    // Construction already reads the Performance database version, so a connection failure here
    // escapes main before the start message and outside the handlers below.
    UpgradeContext ctx = new UpgradeContext();
    String versionNumber = BuildIdentifier.getVersion();
    logger.info( "IBM Business Process Manager V" + versionNumber + " Enterprise database upgrade program started." );

    // Any non-empty ifix.to.install selects the ifix path and skips the full upgrade entirely.
    if ( !ctx.isIFixInstallation() ) {
      upgradeDatabase( versionNumber, ctx );
    }
    else {
      installDatabaseIFix( versionNumber, ctx );
    }
  }

  private static void upgradeDatabase( String versionNumber, UpgradeContext ctx )
  {
    // Kept so the exit happens only after the finally block has logged the finish message.
    Throwable exception = null;
    try
    {
      int stepsExecuted = 0;
      // Each shouldExecute is evaluated only after all earlier steps have executed, so it observes
      // their changes.
      for ( DatabaseUpgradeStep step : upgradeSteps )
      {
        logger.fine( "Determining if upgrade step should execute: " + step.getDescription() );
        if ( step.shouldExecute( ctx ) )
        {
          stepsExecuted++;
          logger.info( "Executing upgrade step: " + step.getDescription() );
          step.execute( ctx );
        }
      }

      // Both branches re-read each database's current version; for example, with every step
      // skipped, the logged versions equal those at start.
      if ( stepsExecuted == 0 )
      {
        logger.info( "No upgrade steps were necessary." );
        logger.info( "Process Server database is now version " +
                     ctx.getCurrentSchemaVersion( DatabasePointer.ProcessServerDatabase ) + "." );
        logger.info( "Performance Data Warehouse database is now version " +
                     ctx.getCurrentSchemaVersion( DatabasePointer.PerfServerDatabase ) + "." );
      }
      else
      {
        logger.info( "Successfully executed " + stepsExecuted + " upgrade steps." );
        logger.info( "Process Server database is now version " +
                     ctx.getCurrentSchemaVersion( DatabasePointer.ProcessServerDatabase ) + "." );
        logger.info( "Performance Data Warehouse database is now version " +
                     ctx.getCurrentSchemaVersion( DatabasePointer.PerfServerDatabase ) + "." );

      }
      logger.info( "Database upgrade completed successfully." );

    }
    catch ( Throwable e )
    {
      // Catching Throwable means Errors as well as exceptions end the loop; remaining steps are
      // not attempted and the stack trace is logged only at FINE.
      exception = e;
      logger.severe( "Exception while upgrading your BPM installation" );
      logger.severe( "Check the log files for details" );
      logger.log( Level.FINE, e.getMessage(), e );
    }
    finally
    {
      logger.info( "IBM Business Process Manager V" + versionNumber +
                   " Enterprise database upgrade program finished." );
    }
    if ( exception != null )
    {
      // A non-zero status signals failure to the caller; on success main simply returns.
      System.exit( 1 );
    }
  }
  
  private static void installDatabaseIFix( String versionNumber, UpgradeContext ctx )
  {
    Throwable exception = null;

    try {
      int stepsExecuted = 0;
      // Same evaluate-then-execute loop as the full upgrade, over the ifix list.
      for ( DatabaseUpgradeStep step : ifixSteps )
      {
        logger.fine( "Determining if ifix step should execute: " + step.getDescription() );
        if ( step.shouldExecute( ctx ) ) {
          stepsExecuted++;
          logger.info( "Executing ifix step: " + step.getDescription() );
          step.execute( ctx );
        }
      }
      // Unlike the full upgrade, schema versions are not reported afterwards.
      if ( stepsExecuted == 0  ) {
        logger.info( "No ifix steps were necessary." );
      }
    }
    catch ( Throwable e ) {
      exception = e;
      logger.severe( "Exception while upgrading your BPM installation" );
      logger.severe( "Check the log files for details" );
      logger.log( Level.FINE, e.getMessage(), e );
    }
    finally {
      logger.info( "IBM Business Process Manager V" + versionNumber +
         " Enterprise database upgrade program finished." );
    }
    // Same exit convention as upgradeDatabase.
    if ( exception != null ) {
      System.exit( 1 );
    }
  }
}
