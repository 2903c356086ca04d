package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the section UpgradeInitialDataToTeamworks720 of the upgrade schema file on the Process Server database at 7.2.0.
 */
public class Update720InitialData extends SchemaUpgradeStep {

  public Update720InitialData() {
    // Matches only after ProcessServerSchemaUpgrade710to720 has moved the Process Server schema to
    // 7.2.0.
    super(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.2.0"), null, "UpgradeInitialDataToTeamworks720");
  }

  @Override
  public String getDescription() {
    return "Add the initial data of 7.2.0";
  }
}
