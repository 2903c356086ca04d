package com.alvilin.tools.dbupgrade.steps;

/**
 * Runs the section UpgradeTGIndices of the performance server upgrade schema file,
 * once per string tracked field column of the tracking group tables.
 */
public class UpgradeTrackingGroupIndices extends UpgradeTrackingGroupColumns {

  public UpgradeTrackingGroupIndices() {
    // The same tracked field expansion and 7.1.0 check, applied to the UpgradeTGIndices section.
    super("UpgradeTGIndices");
  }

  @Override
  public String getDescription() {
    return "Create tracking groups table indices";
  }
}
