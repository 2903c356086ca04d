package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.Pair;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.tools.SQLFileExec;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseType;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Runs the given phase of the performance server upgrade schema file,
 * expanding each statement once per tracked field column of the tracking group tables,
 * with the column length taken from the max-length-of-string-columns tw config property.
 */
public class UpgradeTrackingGroupColumns implements DatabaseUpgradeStep {
  private final static Logger logger = Logger.getLogger(UpgradeTrackingGroupColumns.class.getName());
  
  protected String phase;
  
  public UpgradeTrackingGroupColumns(String phase) {
    this.phase = phase;
  }

  @Override
  public String getDescription() {
    return "Alter tracking groups table columns";
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    // Keyed to the Performance Data Warehouse at 7.1.0, so it must run before
    // UpgradeViewTasksColumns moves that schema to 7.2.0.
    return "7.1.0".equals(ctx.getCurrentSchemaVersion(DatabasePointer.PerfServerDatabase));
  }

  @Override
  public void execute(UpgradeContext ctx) throws Exception {
    TGSQLFileExec sqlExec = new TGSQLFileExec(ctx, phase);
    sqlExec.start();
    // Failed statements are reported through isErrorsOccurred, not thrown. Checking it here turns
    // them into a failed step.
    if (sqlExec.isErrorsOccurred()) {
      throw new TeamWorksRuntimeException(
          "Errors occurred while running the schema upgrade.  Check the log files for details."
      );
    }

  }

  private class TGSQLFileExec extends SQLFileExec {

    /**
     * Tracked fields of one field_type on tables that have a name, leaving out three groups by
     * name. distinct drops repeated table and field pairs.
     */
    private static final String HELPER_SQL = "select distinct t.table_name, f.name\n" +
        "from LSW_TRACKING_GROUP g, LSW_TRACKED_FIELD f, LSW_TABLE t\n" +
        "where g.tracking_group_id=f.tracking_group_id and f.field_type=? \n" +
        "and t.table_id=g.table_id\n" +
        "and t.table_name is not null\n" +
        "and upper(g.name) not in ('PROCESSFLOWS','SLASTATUS','SLATHRESHOLDTRAVERSALS')";

    private UpgradeContext ctx = null;

    public TGSQLFileExec(UpgradeContext ctx, String phaseName) throws SQLException {
      super(
          ctx.getConnection(DatabasePointer.PerfServerDatabase),
          ctx.getUpgradeSchemaFile(DatabasePointer.PerfServerDatabase),
          phaseName
      );
      this.ctx = ctx;
    }

    /**
     * Supports %TRACKING_GROUP_NAME%, %COLUMN_NAME%, and %COLUMN_LENGTH% in
     * the given SQL, replacing them with the tracking group's table name,
     * the upper-cased tracked field name, and the max-length-of-string-columns setting respectively
     */
    @Override
    public void doSQL(String strToExecute) {

      try {
        // When no tracked field matches, the list is empty and the template statement is not run
        // at all.
        List<String> queries = prepareQueries(strToExecute);

        for (String query : queries) {
          super.doSQL(query);
        }
      }
      catch (TeamWorksException e1) {
        // doSQL overrides a method without the checked exception, so it is rethrown as a runtime
        // one.
        throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e1);
      }

    }

    private List<Pair<String, String>> getTableColumns() throws TeamWorksException {
      SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.PerfServerDatabase);
      // This queries again on each call, so every template statement sees the tracked fields as
      // they are at that point.
      return jdbc.query(
          HELPER_SQL,
          new ParameterizedRowMapper<Pair<String, String>>() {
            public Pair<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
              // Table name, field name
              return Pair.create(rs.getString(1), rs.getString(2));
            }
          },
          0);
    }

    /**
     * Generates one statement from the template per table and column
     * returned by the tracked field query.
     */
    private List<String> prepareQueries(String templateSql) throws TeamWorksException {
      List<String> rc = new ArrayList<String>();

      for (Pair<String, String> entry : getTableColumns()) {
        String tableName = entry.getFirst();
        // For example, PDW.TG_ORDERS becomes TG_ORDERS; only the part after the first dot is kept.
        if (tableName.indexOf(".") > -1) {  // It is possible to prepend schema name - remove that
          tableName = tableName.substring(tableName.indexOf(".") + 1);
        }

        String columnName = entry.getSecond().toUpperCase();
        int maxStringLength = TWConfiguration.getInstance().getPerformanceServer().getMaxLengthOfStringColumns();
        // A value of 0 or below stops the whole step rather than producing columns of no length.
        if (maxStringLength <= 0) {
          throw new TeamWorksRuntimeException("TW config <Max-Length-Of-String-Columns> property is <= 0, shouldn't be");
        }

        // For example, a setting of 64 becomes 256 on db2 and stays 64 on other databases.
        if (DatabaseType.db2 == ctx.getDatabaseType(DatabasePointer.PerfServerDatabase)) {
          // on db2 the length is multiplied by 4
          maxStringLength *= 4;
        }


        String sql = templateSql.replaceAll("%TRACKING_GROUP_NAME%", tableName)
            .replaceAll("%COLUMN_NAME%", columnName)
            .replaceAll("%COLUMN_LENGTH%", Integer.toString(maxStringLength));

        rc.add(sql);
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("Generated sql: " + sql);
        }
      }

      return rc;
    }
  }

}
