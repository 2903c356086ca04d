package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the section UpgradeViewTasksColumns of the upgrade schema file on the Performance Data Warehouse database at 7.1.0, then moves it to 7.2.0.
 */
public class UpgradeViewTasksColumns extends SchemaUpgradeStep {

  public UpgradeViewTasksColumns() {
    // Moves the Performance Data Warehouse to 7.2.0, so the steps that check it for 7.1.0 must run
    // before this one.
    super(DatabasePointer.PerfServerDatabase, CollectionsFactory.buildSmallSet("7.1.0"), "7.2.0", "UpgradeViewTasksColumns");
  }

  @Override
  public String getDescription() {
    return "Add the new columns to the tasks view";
  }
}
