/*
 * Reads each LSW_SYSTEM row whose key ends in Password, decrypts its value with CipherHelper's
 * Blowfish instance, writes it back encrypted with the Teamworks instance, and then commits. It
 * runs when the Process Server schema version is in the given set.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;
import com.alvilin.utility.CipherHelper;

import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Re-encrypts the passwords kept in LSW_SYSTEM (keys ending in Password) from Blowfish
 * to the Teamworks cipher.
 */
public class ReencryptBlowfishPasswords implements DatabaseUpgradeStep {

  private final Set<String> versions;

  public ReencryptBlowfishPasswords(Set<String> versions) {
    this.versions = versions;
  }

  @Override
  public void execute(UpgradeContext ctx) throws Exception {
    SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
    // KEY and VALUE are quoted as identifiers and read back from the row maps by their upper-case
    // names; rows are updated one at a time by key, all in one transaction committed at the end.
    for (Map<String, Object> row : jdbc.queryForList("select \"KEY\", \"VALUE\" from LSW_SYSTEM where \"KEY\" like '%Password'")) {
      String password = CipherHelper.getBlowfishInstance().decrypt((String) row.get("VALUE"));
      jdbc.update("update LSW_SYSTEM set \"VALUE\" = ? where \"KEY\" = ?",
          CipherHelper.getTeamworksInstance().encrypt(password), row.get("KEY"));
    }
    ctx.commitTransaction(DatabasePointer.ProcessServerDatabase);
  }

  @Override
  public String getDescription() {
    return "Re-encrypt Blowfish passwords";
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    return versions.contains(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
  }
}
