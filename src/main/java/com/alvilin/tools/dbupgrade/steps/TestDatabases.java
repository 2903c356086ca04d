package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.util.logging.Logger;

/**
 * Reads and logs the schema version of each database; a database that cannot be
 * reached fails the run.
 */
public class TestDatabases implements DatabaseUpgradeStep {
  private final static Logger logger = Logger.getLogger(TestDatabases.class.getName());

  @Override
  public void execute(UpgradeContext ctx) throws Exception {
    for (DatabasePointer whichDatabase : DatabasePointer.values()) {
      // Any exception from reading a version propagates, so a database that cannot be read fails
      // the run here.
      logger.info(whichDatabase + " is at version " + ctx.getCurrentSchemaVersion(whichDatabase));
    }
  }

  @Override
  public String getDescription() {
    return "Test the database connections";
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    return true;
  }
}
