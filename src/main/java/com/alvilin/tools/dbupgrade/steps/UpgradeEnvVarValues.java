package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the section UpgradeEnvVarValues of the upgrade schema file on the Process Server database at 7.2.0.
 */
public class UpgradeEnvVarValues extends SchemaUpgradeStep {

  public UpgradeEnvVarValues() {
    // Matches only at 7.2.0. The null target keeps the version, so later 7.2.0 steps still apply.
    super(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.2.0"), null, "UpgradeEnvVarValues");
  }

  @Override
  public String getDescription() {
    return "Set the values of environment variables";
  }
}
