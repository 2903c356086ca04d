/*
 * Converts stored chart layouts to the newer chart format on a 7.5.0 process server schema. For
 * each chart layout, a layout that holds NetCharts CDL is passed through the converter tool. A
 * layout that only names the old chart package has that package string replaced. Both kinds of
 * rewrite are queued into one batch, which runs after the scan. Any conversion error throws before
 * the batch runs, so no layout is changed.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.ibm.bpm.chart.converter.NetChartsConverterTool;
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

public class ConvertNetChartsToJViews implements DatabaseUpgradeStep {
    private static final Logger logger = Logger.getLogger(ConvertNetChartsToJViews.class.getName());

    /**
     * Only layouts whose DOCUMENT_TYPE is 'chart' are read; the loop reads LAYOUT_ID, NAME and
     * LAYOUT_DATA by positions 1 to 3.
     */
    private static final String SELECT_CHARTS_QUERY = "SELECT LSW_LAYOUT.LAYOUT_ID, "
			+ "LSW_LAYOUT.NAME, LSW_LAYOUT.LAYOUT_DATA FROM LSW_LAYOUT WHERE DOCUMENT_TYPE='chart'";

	private static final String UPDATE_CHARTS_QUERY = "UPDATE LSW_LAYOUT SET "
			+ "LSW_LAYOUT.LAYOUT_DATA=? WHERE LAYOUT_ID=?";

	/**
	 * A layout that contains this string anywhere, but no CDL, has every occurrence replaced by
	 * NEW_FORMAT_PACKAGE.
	 */
	private static final String OLD_FORMAT_PACKAGE = "com.alvilin.core.chart.converters";
	private static final String NEW_FORMAT_PACKAGE = "com.alvilin.core.chart.jviews";

	private static final String CLASS_NAME = ConvertNetChartsToJViews.class.getName();

    @Override
    public void execute(UpgradeContext ctx) throws Exception {
        SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
        jdbc.getJdbcOperations().execute(new ConnectionCallback() {

            public Object doInConnection(Connection connection) throws SQLException, DataAccessException {
    			if (logger.isLoggable(Level.FINE)) {
    	    		logger.entering(CLASS_NAME, "execute");
    	    	}

            	// No update runs until executeBatch, so a conversion error that is thrown leaves
            	// every chart unchanged.
            	connection.setAutoCommit(true);
        		int updatedCharts = 0;
        		boolean terminated = false;
        		try {
        			Statement selectStatement = connection.createStatement();
        			PreparedStatement updateStatement = connection.prepareStatement(UPDATE_CHARTS_QUERY);
        			try {
        				ResultSet rs = selectStatement.executeQuery(SELECT_CHARTS_QUERY);
        				while (rs.next()) {
        					String chartId = null;
        					String name = null;
        					String layoutData = null;

        					try
			        		{
	        					chartId = rs.getString(1);
	        					name = rs.getString(2);

	        					logger.info("Analyzing chart " + name + " ...");
	        					Blob blob = rs.getBlob(3);
	        					if (blob != null)
	        					{
	        						InputStream is = blob.getBinaryStream();
	        						Scanner scanner = new Scanner(is);
	        						try {
	        							// The \\A delimiter returns the whole blob as one string
	        							// in the platform default charset; an empty blob throws,
	        							// and the catch below handles it.
	        							layoutData = scanner.useDelimiter("\\A").next();
	        						} finally {
	        							scanner.close();
	        						}
	        					}

			        		} catch (final Throwable t) {
			        			// A read failure leaves layoutData or chartId null, so the next
			        			// check skips the row instead of ending the step.
			        			logger.info("Chart cannot be analyzed. " + t.toString());
			        		}

        					if (layoutData == null || layoutData.length() == 0 || chartId == null) {
        						// name is null here when reading the id failed, because the id is
        						// read first.
        						logger.info("Chart " + name + " does not contain layout data or does not have an id.");
        						continue;
        					} else if (NetChartsConverterTool.hasCDL(layoutData)) {
    							try {
    								logger.info("CDL Detected. Start conversion of " + name + "...");
    								// The converter output replaces the whole LAYOUT_DATA and is
    								// written back as bytes in the default charset.
    								String css = NetChartsConverterTool.convert(layoutData, false, false);
    								updateStatement.setBytes(1, css.getBytes());
    								updateStatement.setString(2, chartId);
    								updateStatement.addBatch();
    								updatedCharts++;
    								logger.info("Completed conversion of chart " + name + ".");
    							} catch (final Throwable t) {
    								logger.severe("Conversion failed for report chart " + name + ": " +
                                              t.toString());
    								// Throwing leaves the loop before executeBatch, so charts
    								// queued earlier are not written either.
    								terminated = true;
    								// Abort before the batch update is executed.
    								throw new SQLException(t);
    							}
        					} else if (layoutData != null &&
        							layoutData.contains(OLD_FORMAT_PACKAGE)) {
    							try {
    								logger.info("Replacing " + OLD_FORMAT_PACKAGE + " with " + NEW_FORMAT_PACKAGE +
    										" for " + name + "...");
    								// For example, the text com.alvilin.core.chart.converters.X
    								// becomes com.alvilin.core.chart.jviews.X.
    								String css = layoutData.replace(OLD_FORMAT_PACKAGE, NEW_FORMAT_PACKAGE);
    								updateStatement.setBytes(1, css.getBytes());
    								updateStatement.setString(2, chartId);
    								updateStatement.addBatch();
    								updatedCharts++;
    								logger.info("Replaced " + OLD_FORMAT_PACKAGE + " with " + NEW_FORMAT_PACKAGE +
    										" for " + name + ".");
    							} catch (final Throwable t) {
    								logger.severe("Replacement failed for " + name +
    										": " + t.toString());
    								terminated = true;
    								// Abort before the batch update is executed.
    								throw new SQLException(t);
    							}
        					}
        					// Also logged for charts that need neither change; those are not added
        					// to the batch.
        					logger.info("Completed Analysis of chart " + name + ".");
        				}
        				logger.fine("Number of charts that will be updated = " + updatedCharts);
    					logger.info("Start batch update of the charts ");
    					// Every queued update is sent in this one call.
    					updateStatement.executeBatch();
    					logger.info("End batch update of the charts ");
        			} finally {
        				if (selectStatement != null) {
        					selectStatement.close();
        				}
        				if (updateStatement != null) {
        					updateStatement.close();
        				}
        				if (terminated) {
        					logger.info("No Charts are updated due to errors.");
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

    @Override
    public String getDescription()
    {
		return "Convert NetChart CDLs to JViews CSS";
    }

	@Override
	public boolean shouldExecute(UpgradeContext ctx) {
		// Runs only when the process server schema version is exactly 7.5.0.
		return "7.5.0".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
	}

}
