/*
 * Fills empty project short names with the initials of each project's name. It uses the
 * ReplaceDuplicateShortNames750 helpers to collect the names in use and pick a free one, and runs
 * only while the Process Server schema is at 7.2.0.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Gives each project without a short name the initials of its name, numbered when taken.
 */
public class AddMissingAcronyms750 implements DatabaseUpgradeStep {

  @Override
  public void execute(UpgradeContext ctx) throws Exception {
    SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
    Set<String> taken = ReplaceDuplicateShortNames750.shortNames(jdbc);
    for (Map<String, Object> project : jdbc.queryForList(
        "select project_id, name from lsw_project where short_name is null or short_name = '' order by project_id")) {
      StringBuilder initials = new StringBuilder();
      // Splits on runs of characters that are not letters or digits and takes each word's first
      // character upper-cased; "my new_app 2" gives MNA2, which becomes MNA21 if taken. The length
      // check drops the empty word a leading separator leaves.
      for (String word : ((String) project.get("NAME")).split("[^\\p{L}\\p{N}]+")) {
        if (word.length() > 0) {
          initials.append(Character.toUpperCase(word.charAt(0)));
        }
      }
      ReplaceDuplicateShortNames750.setShortName(jdbc, project,
          ReplaceDuplicateShortNames750.freeShortName(taken, initials.toString()));
    }
    ctx.commitTransaction(DatabasePointer.ProcessServerDatabase);
  }

  @Override
  public String getDescription() {
    return "Add missing project acronyms";
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    return "7.2.0".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
  }
}
