package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Gives projects that share a short name short names of their own: the first
 * project keeps it, each other one gets the first free numbered name (ABC1, ABC2, ...).
 */
public class ReplaceDuplicateShortNames750 implements DatabaseUpgradeStep {

  @Override
  public void execute(UpgradeContext ctx) throws Exception {
    SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
    // Every existing name counts as taken from the start, so a numbered name never clashes with a
    // project that already uses it, e.g. ABC1.
    Set<String> taken = shortNames(jdbc);
    Set<String> kept = new HashSet<String>();
    // Ordering by project_id lets the lowest id keep the shared name; empty short names are left
    // alone.
    for (Map<String, Object> project : jdbc.queryForList(
        "select project_id, short_name from lsw_project where short_name <> '' order by project_id")) {
      String shortName = (String) project.get("SHORT_NAME");
      // add returns false from the second project with this name on.
      if (!kept.add(shortName)) {
        setShortName(jdbc, project, freeShortName(taken, shortName));
      }
    }
    ctx.commitTransaction(DatabasePointer.ProcessServerDatabase);
  }

  /** the short names of all projects */
  static Set<String> shortNames(SimpleJdbcTemplate jdbc) {
    Set<String> names = new HashSet<String>();
    for (Map<String, Object> project : jdbc.queryForList("select short_name from lsw_project where short_name <> ''")) {
      names.add((String) project.get("SHORT_NAME"));
    }
    return names;
  }

  /** the name itself when free, else the first free numbered one; it is then taken */
  static String freeShortName(Set<String> taken, String name) {
    String free = name;
    // taken.add both tests and reserves the name. For ABC with ABC and ABC1 taken, it tries ABC1,
    // then ABC2, and returns ABC2.
    for (int n = 1; !taken.add(free); n++) {
      free = name + n;
    }
    return free;
  }

  static void setShortName(SimpleJdbcTemplate jdbc, Map<String, Object> project, String shortName) {
    jdbc.update("update lsw_project set short_name = ? where project_id = ?", shortName, project.get("PROJECT_ID"));
  }

  @Override
  public String getDescription() {
    return "Replace duplicate project short names";
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    return "7.2.0".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
  }
}
