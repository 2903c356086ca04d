/*
 * Sets is_active to 'F' on active snapshots with the given name in projects whose short name is
 * TWP; shouldExecute counts the same rows, so the step runs only while one remains to change.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

/**
 * Marks the active snapshot of the given name in the portal project (TWP) inactive.
 */
public class DeactivatePortalSnapshot implements DatabaseUpgradeStep {

  /**
   * Shared by the count and the update so both match the same rows; it begins with a space so it
   * can follow either select list, and the snapshot name binds to its one placeholder.
   */
  private static final String PORTAL_SNAPSHOTS = " from lsw_snapshot where name = ? and is_active = 'T'"
      + " and project_id in (select project_id from lsw_project where short_name = 'TWP')";

  private final String snapshotName;

  public DeactivatePortalSnapshot(String snapshotName) {
    this.snapshotName = snapshotName;
  }

  @Override
  public void execute(UpgradeContext ctx) throws Exception {
    ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase).update(
        "update lsw_snapshot set is_active = 'F' where snapshot_id in (select snapshot_id" + PORTAL_SNAPSHOTS + ")", snapshotName);
    ctx.commitTransaction(DatabasePointer.ProcessServerDatabase);
  }

  @Override
  public String getDescription() {
    return "Deactivate the portal snapshot " + snapshotName;
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    return ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase).queryForInt("select count(*)" + PORTAL_SNAPSHOTS, snapshotName) > 0;
  }
}
