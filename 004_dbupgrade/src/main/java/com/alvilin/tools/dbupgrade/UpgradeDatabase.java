package com.alvilin.tools.dbupgrade;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.core.BuildIdentifier;
import com.alvilin.tools.dbupgrade.steps.Add701InitialData;
import com.alvilin.tools.dbupgrade.steps.Add750Users;
import com.alvilin.tools.dbupgrade.steps.AddMissingAcronyms750;
import com.alvilin.tools.dbupgrade.steps.CoachHTMLTransformer;
import com.alvilin.tools.dbupgrade.steps.DeactivatePortalSnapshot;
import com.alvilin.tools.dbupgrade.steps.FixPOReference;
import com.alvilin.tools.dbupgrade.steps.PerformanceServerSchemaUpgrade710to720;
import com.alvilin.tools.dbupgrade.steps.ProcessServerSchemaUpgrade700to701;
import com.alvilin.tools.dbupgrade.steps.ProcessServerSchemaUpgrade710to7101;
import com.alvilin.tools.dbupgrade.steps.ProcessServerSchemaUpgrade710to720;
import com.alvilin.tools.dbupgrade.steps.ReencryptBlowfishPasswords;
import com.alvilin.tools.dbupgrade.steps.ReplaceDuplicateShortNames750;
import com.alvilin.tools.dbupgrade.steps.TestDatabases;
import com.alvilin.tools.dbupgrade.steps.Update720InitialData;
import com.alvilin.tools.dbupgrade.steps.UpdateTaskStartTime;
import com.alvilin.tools.dbupgrade.steps.UpgradeEnvVarValues;
import com.alvilin.tools.dbupgrade.steps.UpgradeJcryptClasspath;
import com.alvilin.tools.dbupgrade.steps.UpgradeProjectDefaults;
import com.alvilin.tools.dbupgrade.steps.UpgradeTrackingGroupColumns;
import com.alvilin.tools.dbupgrade.steps.UpgradeTrackingGroupIndices;
import com.alvilin.tools.dbupgrade.steps.WSConnectorEndpoint;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeDatabase
{
    private static final Logger logger = Logger.getLogger(UpgradeDatabase.class.getName());

    private static List<DatabaseUpgradeStep> upgradeSteps = CollectionsFactory.newArrayList();

    static
    {
        upgradeSteps.add(new UpgradeJcryptClasspath());
        
        upgradeSteps.add(new TestDatabases());

        upgradeSteps.add(new ProcessServerSchemaUpgrade700to701("UpgradeProcSchemaToTeamworks7SP1"));
        upgradeSteps.add(new Add701InitialData());
        upgradeSteps.add(new DeactivatePortalSnapshot("7.0.0 GA"));
        upgradeSteps.add(new UpgradeDatabaseClosure(DatabasePointer.PerfServerDatabase,
                CollectionsFactory.buildSmallSet(new String[]{"7.0.0"}), "7.0.1", ""));
        upgradeSteps.add(new ReencryptBlowfishPasswords(CollectionsFactory.buildSmallSet(new String[]{"7.0.1"})));
        upgradeSteps.add(new UpgradeDatabaseClosure2(DatabasePointer.ProcessServerDatabase,
                CollectionsFactory.buildSmallSet(new String[]{"7.0.1"}), null, "UpdateTwRuntimeServerPassword"));
        upgradeSteps.add(new UpgradeDatabaseClosure3(DatabasePointer.ProcessServerDatabase,
                CollectionsFactory.buildSmallSet(new String[]{"7.0.1"}), "7.1.0", "ProcUpgradeTo710"));
        upgradeSteps.add(new UpgradeDatabaseClosure4(DatabasePointer.PerfServerDatabase,
                CollectionsFactory.buildSmallSet(new String[]{"7.0.1"}), "7.1.0", "PerfUpgradeTo710"));
        upgradeSteps.add(new DeactivatePortalSnapshot("7.0.1"));
        upgradeSteps.add(new CoachHTMLTransformer());
        upgradeSteps.add(new FixPOReference());

        upgradeSteps.add(new UpdateTaskStartTime());

        upgradeSteps.add(new WSConnectorEndpoint());
        upgradeSteps.add(new ProcessServerSchemaUpgrade710to7101("ProcUpgradeTo7101"));
        upgradeSteps.add(new UpgradeTrackingGroupIndices());

        upgradeSteps.add(new ProcessServerSchemaUpgrade710to720("ProcUpgradeTo720"));

        upgradeSteps.add(new PerformanceServerSchemaUpgrade710to720("PerfUpgradeTo720"));
        upgradeSteps.add(new UpgradeDatabaseClosure5(DatabasePointer.ProcessServerDatabase,
                "UpgradeProjectOwnerToTeamworks720"));
        upgradeSteps.add(new Update720InitialData());

        upgradeSteps.add(new DeactivatePortalSnapshot("7.1.0"));
        upgradeSteps.add(new UpgradeProjectDefaults());
        upgradeSteps.add(new UpgradeEnvVarValues());
        upgradeSteps.add(new UpgradeTrackingGroupColumns("UpgradeTGColumns"));
        
        upgradeSteps.add(new UpgradeDatabaseClosure6(DatabasePointer.ProcessServerDatabase,
                CollectionsFactory.buildSmallSet(new String[]{"7.2.0"}), null, "ProcUpgradeTo750", true));
        upgradeSteps.add(new ReplaceDuplicateShortNames750());
        upgradeSteps.add(new AddMissingAcronyms750());
        upgradeSteps.add(new Add750Users());
        upgradeSteps.add(new UpgradeDatabaseClosure7(DatabasePointer.ProcessServerDatabase,
                CollectionsFactory.buildSmallSet(new String[]{"7.2.0"}), "7.5.0", "ProcUpgradeTo750Phase2", true));
        upgradeSteps.add(new UpgradeDatabaseClosure8(DatabasePointer.PerfServerDatabase,
                CollectionsFactory.buildSmallSet(new String[]{"7.2.0"}), "7.5.0", "PerfUpgradeTo750", true));
    }

    public static void main(String[] args)
    {
        UpgradeContext context = new UpgradeContext();

        String versionNumber = BuildIdentifier.getVersion();
        logger.info("IBM Business Process Manager V" + versionNumber + " Enterprise database upgrade program started.");

        Throwable exception = null;
        try
        {

            int stepsExecuted = 0;
            for (DatabaseUpgradeStep step : upgradeSteps)
            {
                logger.fine("Determining if upgrade step should execute: " + step.getDescription());
                if (step.shouldExecute(context))
                {
                    ++stepsExecuted;

                    logger.info("Executing upgrade step: " + step.getDescription());
                    step.execute(context);
                }
            }

            if (stepsExecuted == 0)
            {
                logger.info("No upgrade steps were necessary.");
                logger.info("Process Server database is now version " + context.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase) + ".");
                logger.info("Performance Data Warehouse database is now version " + context.getCurrentSchemaVersion(DatabasePointer.PerfServerDatabase) + ".");
            }
            else
            {
                logger.info("Successfully executed " + stepsExecuted + " upgrade steps.");
                logger.info("Process Server database is now version " + context.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase) + ".");
                logger.info("Performance Data Warehouse database is now version " + context.getCurrentSchemaVersion(DatabasePointer.PerfServerDatabase) + ".");
            }

            logger.info("Database upgrade completed successfully.");
        }
        catch (Throwable e)
        {
            exception = e;
            logger.severe("Exception while upgrading your Teamworks installation");
            logger.severe("Check the log files for details");
            logger.log(Level.FINE, e.getMessage(), e);
        }
        finally
        {
            logger.info("IBM Business Process Manager V" + versionNumber + " Enterprise database upgrade program finished.");
        }

        if (exception != null)
            System.exit(1);
    }
}
