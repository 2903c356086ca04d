package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the given section of the upgrade schema file on the Process Server database at 7.1.0, then moves it to 7.2.0.
 */
public class ProcessServerSchemaUpgrade710to720 extends SchemaUpgradeStep {

  public ProcessServerSchemaUpgrade710to720(String section) {
    // This is the one 7.1.0 Process Server step that moves the version on, so the other 7.1.0
    // steps must come before it.
    super(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.1.0"), "7.2.0", section);
  }

  @Override
  public String getDescription() {
    return "Upgrade 7.1.0 schema to 7.2.0 for " + getWhichDatabase();
  }
}
