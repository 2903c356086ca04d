package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the section UpdateTaskStartTime of the upgrade schema file on the Process Server database at 7.1.0.
 */
public class UpdateTaskStartTime extends SchemaUpgradeStep {

  public UpdateTaskStartTime() {
    // Must run while the schema is still at 7.1.0, before ProcessServerSchemaUpgrade710to720 moves
    // it on.
    super(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.1.0"), null, "UpdateTaskStartTime");
  }

  @Override
  public String getDescription() {
    return "Set the start time of tasks";
  }
}
