package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the section RemoveEMInstance of the upgrade schema file on the Process Server database at 7.5.0.
 */
public class RemoveEMInstance extends SchemaUpgradeStep {

  public RemoveEMInstance() {
    // Applies only at 7.5.0; the section name must match a section of the upgrade schema file.
    super(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.5.0"), null, "RemoveEMInstance");
  }

  @Override
  public String getDescription() {
    return "Remove the Event Manager instance";
  }
}
