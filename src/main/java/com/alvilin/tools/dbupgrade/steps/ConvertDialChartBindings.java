/*
 * Rewrites dial chart series types in every stored report chart so they use line and bar types,
 * and runs only on a 7.5.0 process server schema. Each DATA blob is read as text, and any chart
 * whose text contains a dial type is queued into one JDBC batch update. The batch runs once after
 * all rows are scanned. A failure while converting any chart throws before that call, so no chart
 * is written.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class ConvertDialChartBindings implements DatabaseUpgradeStep {
    private static final Logger logger = Logger.getLogger(ConvertDialChartBindings.class.getName());

    private static final String CLASS_NAME = ConvertDialChartBindings.class.getName();

    /**
     * Reads every report chart with no filter; rows with no layout or no id are skipped inside the
     * loop.
     */
    private static final String SELECT_REPORT_CHART_DATA_QUERY = "SELECT REPORT_CHART_ID, DATA FROM LSW_REPORT_CHART";

    /**
     * Bound in the loop with the rewritten DATA bytes and the chart id, then queued with addBatch
     * instead of being run for each row.
     */
    private static final String UPDATE_REPORT_CHART_DATA_QUERY = "UPDATE LSW_REPORT_CHART SET DATA=? WHERE REPORT_CHART_ID=?";

    @Override
    public String getDescription() {
        return "Convert DialChart bindings from dialHand to line and dialSector to bar";
    }

    @Override
    public boolean shouldExecute(UpgradeContext ctx) {
        // Only an exact 7.5.0 version string matches; any other version, or null, returns false.
        return "7.5.0".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
    }

    @Override
    public void execute(UpgradeContext ctx) throws Exception {
        SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
        jdbc.getJdbcOperations().execute(new ConnectionCallback() {

            public Object doInConnection(Connection connection) throws SQLException, DataAccessException {
                if (logger.isLoggable(Level.FINE)) {
                    logger.entering(CLASS_NAME, "execute");
                }

                // No row changes until executeBatch runs, because addBatch only queues the update.
                connection.setAutoCommit(true);
                int updatedCharts = 0;
                // Set only when a conversion throws, so the finally block can report that the
                // batch never ran.
                boolean terminated = false;
                try {
                    Statement selectStatement = connection.createStatement();
                    PreparedStatement updateStatement = connection.prepareStatement(UPDATE_REPORT_CHART_DATA_QUERY);
                    try {
                        ResultSet rs = selectStatement.executeQuery(SELECT_REPORT_CHART_DATA_QUERY);
                        while (rs.next()) {
                            String reportChartId = null;
                            String data = null;

                            try {
                                reportChartId = rs.getString(1);

                                logger.info("Analyzing report chart " + reportChartId + " ...");
                                Blob blob = rs.getBlob(2);
                                if (blob != null) {
                                    InputStream is = blob.getBinaryStream();
                                    Scanner scanner = new Scanner(is);
                                    try {
                                        // The \\A delimiter matches only at the start of input, so
                                        // next() returns the whole blob as one string, decoded in
                                        // the platform default charset. An empty blob makes next()
                                        // throw, and the catch below turns that into a skipped
                                        // row.
                                        data = scanner.useDelimiter("\\A").next();
                                    } finally {
                                        scanner.close();
                                    }
                                }

                            } catch (final Throwable t) {
                                // A read failure is only logged; data or the id stays null, and
                                // the check below skips the row instead of stopping the step.
                                logger.info("Report chart cannot be analyzed. " + t.toString());
                            }

                            // Skips rows that failed to read or that have no blob, an empty layout
                            // or no id.
                            if (data == null || data.length() == 0 || reportChartId == null) {
                                logger.info("Report chart does not contain layout data or does not have an id.");
                                continue;
                            } else if (data.contains("type=\"dialHand\"") || 
                                       data.contains("type=\"dialSector\"")) {
                                try {
                                    // Only the exact double-quoted forms are rewritten, every
                                    // occurrence of each; for example type="dialSector" becomes
                                    // type="bar", while type='dialHand' is left unchanged.
                                    String dataContent = data.replace("type=\"dialHand\"",
                                                                       "type=\"line\"");
                                    dataContent = dataContent.replace("type=\"dialSector\"",
                                                                       "type=\"bar\"");
                                    
                                    // getBytes uses the platform default charset, the same one the
                                    // Scanner used to read the blob.
                                    updateStatement.setBytes(1, dataContent.getBytes());
                                    updateStatement.setString(2, reportChartId);
                                    updateStatement.addBatch();
                                    updatedCharts++;
                                    logger.info("Completed conversion of report chart " + reportChartId + ".");
                                } catch (final Throwable t) {
                                    logger.severe("Conversion failed for report chart " + reportChartId + ": " +
                                                  t.toString());
                                    // Throwing out of the loop skips executeBatch, so updates
                                    // already queued for earlier charts are never sent.
                                    terminated = true;
                                    // Abort before the batch update is executed.
                                    throw new SQLException(t);
                                }
                            } else {
                                // Charts with neither dial type need no change and stay out of the
                                // batch.
                                continue;
                            }
                            // Only charts that were queued reach this line, because every other
                            // branch continues.
                            logger.info("Completed Analysis of report chart " + reportChartId + ".");
                        }
                        logger.fine("Number of report charts that will be updated = " + updatedCharts);
                        logger.info("Start batch update of the report charts ");
                        // Sends every queued update in one call.
                        updateStatement.executeBatch();
                        logger.info("End batch update of the report charts ");
                    } finally {
                        // Both statements are closed on success and on failure; closing the select
                        // statement also closes its ResultSet.
                        if (selectStatement != null) {
                            selectStatement.close();
                        }
                        if (updateStatement != null) {
                            updateStatement.close();
                        }
                        if (terminated) {
                            logger.info("No report charts are updated due to errors.");
                        }
                    }
                } finally {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.exiting(CLASS_NAME, "execute");
                    }
                }
                return null;
            }
        });
    }
}
