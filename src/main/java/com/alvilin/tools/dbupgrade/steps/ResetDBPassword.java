/*
 * An upgrade step for the Process Server database that sets the administrative user's LSW_USR
 * password to a new digest of the administrative password and then commits. shouldExecute gates
 * it: the schema must be at the version given to the constructor, and both the administrative
 * username and password must be non-empty. execute itself repeats none of these checks.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;
import com.alvilin.utility.crypto.DigestConfiguration;
import com.alvilin.utility.crypto.PasswordService;

/**
 * Sets the LSW_USR password of the administrative user to the administrative password, when one is given.
 */
public class ResetDBPassword implements DatabaseUpgradeStep {

  private final String version;

  public ResetDBPassword(String version) {
    this.version = version;
  }

  @Override
  public void execute(UpgradeContext ctx) throws Exception {
    // The row is matched by user_name, so an unknown name updates nothing and raises no error.
    // PasswordService draws a new random salt on each call, so every run stores a different value
    // for the same password.
    ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase).update("update lsw_usr set passwd = ? where user_name = ?",
        PasswordService.encryptNewPassword(new DigestConfiguration(), ctx.getAdministrativePassword()),
        ctx.getAdministrativeUsername());
    // The update only becomes permanent once this commit on the same database pointer runs.
    ctx.commitTransaction(DatabasePointer.ProcessServerDatabase);
  }

  @Override
  public String getDescription() {
    return "Reset the password of the administrative user";
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    // The constructor's version sits on the left of equals, so a null current schema version just
    // yields false.
    return version.equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase))
        && !ctx.getAdministrativeUsername().isEmpty() && !ctx.getAdministrativePassword().isEmpty();
  }
}
