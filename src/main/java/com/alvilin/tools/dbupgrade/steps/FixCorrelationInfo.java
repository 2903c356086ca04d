/*
 * Repairs stored correlation records, either when a specific iFix is installed or on a 7.2.0
 * schema. Each record's correlation XML is checked: an Integer type is changed to String when the
 * linked process parameter's class is String. The correlation key is then recomputed as the hash
 * of the string. Every row whose stored key differs from that hash is updated, all within one
 * transaction on a single connection.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.XMLUtilities;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class FixCorrelationInfo implements DatabaseUpgradeStep {

	private static final Logger logger = Logger.getLogger(FixCorrelationInfo.class.getName());
	/**
	 * When the context reports this iFix number, shouldExecute returns true whatever the schema
	 * version is.
	 */
	private static final String IFIX_NUMBER = "JR43096";
	private static final String getCorrelationInfoQuery = "select id, correlation_key, correlation_string from lsw_inst_msg_incl";
	private static final String updateCorrelationInfoQuery = "update lsw_inst_msg_incl set correlation_key=?, correlation_string=? where id=?";
	/**
	 * With several matching rows, only the first is read, which is the one with the latest
	 * last_modified.
	 */
	private static final String getTargetClassForProcessParameter = "select lpp.is_array_of, lc.name from lsw_process_parameter lpp, lsw_po_reference lpo, lsw_class lc where lpp.process_parameter_id=? and lpp.class_id = lpo.reference_id and lpo.target_id = lc.class_id order by lpp.last_modified desc";

	/**
	 * Maps a stored type to the only class name it may become; a type is rewritten only when the
	 * parameter's class name equals the mapped value.
	 */
	private static final Map<String, String> correlationTypesToFix = new HashMap<String, String>();
	static {
		correlationTypesToFix.put("Integer", "String");
	}

	@Override
	public String getDescription() {
		return "Fix incorrect correlation data";
	}

	@Override
	public boolean shouldExecute(UpgradeContext ctx) {
		boolean isIFix = IFIX_NUMBER.equals(ctx.getIFixNumber());
		if (!isIFix && !"7.2.0".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase))) {
			return false;
		}
		return true;
	}

	@Override
	public void execute(UpgradeContext ctx) throws Exception
	{
		SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
		// The callback returns the number of updated rows, unboxed here for logging.
		final int updatedRecords = (Integer) jdbc.getJdbcOperations().execute(new ConnectionCallback()
		{
			public Object doInConnection(Connection connection) throws SQLException, DataAccessException
			{
				boolean autoCommit = connection.getAutoCommit();
				// Auto-commit is turned off so all updates form one transaction; the saved setting
				// is restored in finally.
				connection.setAutoCommit(false);
				PreparedStatement updateStatement = connection.prepareStatement(updateCorrelationInfoQuery);
				PreparedStatement selectStatement = connection.prepareStatement(getCorrelationInfoQuery);
				PreparedStatement getTargetClassStatement = connection.prepareStatement(getTargetClassForProcessParameter);
				int updatedRows = 0;
				ResultSet rs = null;
				try
				{
					rs = selectStatement.executeQuery();
					while (rs.next()) {
						long id = rs.getLong(1);
						long correlationKey = rs.getLong(2);
						String correlationString = rs.getString(3);
						correlationString = fixCorrelationStringIfNecessary(getTargetClassStatement, correlationString);
						long newKey;
						// The key is String.hashCode of the possibly rewritten string, widened to
						// long. A row is updated whenever this differs from the stored key, even
						// if the string itself is unchanged. newKey is assigned only for a
						// non-null string.
						if (correlationString != null && correlationKey != (newKey = correlationString.hashCode())) {
							updateStatement.setLong(1, newKey);
							updateStatement.setString(2, correlationString);
							updateStatement.setLong(3, id);
							updatedRows += updateStatement.executeUpdate();
						}
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.toString(), e);
					connection.rollback();
					throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
				} finally {
					// On success this commit makes all updates durable together.
					connection.commit();
					connection.setAutoCommit(autoCommit);
					if (rs != null) {
						rs.close();
					}
					updateStatement.close();
					selectStatement.close();
					getTargetClassStatement.close();
				}
				return updatedRows;
			}
		});

		logger.info(updatedRecords + " rows fixed.");
		if (ctx.isIFixInstallation()) {
			logger.info(IFIX_NUMBER + " installed successfully.");
		}
	}

	/**
	 * Returns the input unchanged unless its type is a key of correlationTypesToFix and the
	 * parameter's class equals the mapped type. For example, type Integer with class String and
	 * is_array_of not T gives String, and the XML is reserialized. With is_array_of T the
	 * candidate is String[], which does not match, so the string is returned as is.
	 */
	private String fixCorrelationStringIfNecessary(PreparedStatement getTargetClassStatement, String correlationString) throws Exception
	{
		if (correlationString == null) {
			return null;
		}
		ResultSet rs = null;
		boolean isChanged = false;
		Element xml = XMLUtilities.stringToElement(correlationString);
		// The cpi attribute identifies the process parameter whose class is looked up.
		String cpi = xml.getAttributeValue("cpi");
		String type = xml.getAttributeValue("type");
		String processParameterId = ID.getUUID(ID.fromExternalString(cpi));
		if (processParameterId != null &&
				!"".equals(processParameterId) &&
				correlationTypesToFix.containsKey(type)) {
			try {
				// The statement is shared across rows and rebound for each one; its ResultSet is
				// closed in finally before the next row.
				getTargetClassStatement.setString(1, processParameterId);
				rs = getTargetClassStatement.executeQuery();
				if (rs.next()) {
					String isArray = rs.getString(1);
					String newType = rs.getString(2);
					if ("T".equals(isArray)) {
						newType += "[]";
					}
					if (newType != null &&
							!newType.equals(type) &&
							newType.equals(correlationTypesToFix.get(type))) {
						xml.setAttribute("type", newType);
						isChanged = true;
						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST, "oldType: (" + type + ")" + " --- newType: [" + newType + "]");
						}
					}
				}
			}
			catch (Exception e)
			{
				throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
			}
			finally
			{
				if (rs != null) rs.close();
			}
		}
		if (isChanged) {
			return XMLUtilities.getXMLAsString(xml, false, false, false);
		} else {
			return correlationString;
		}
	}

}
