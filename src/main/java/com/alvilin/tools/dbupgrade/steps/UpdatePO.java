/*
 * Overwrites one data column of a persistent object's current version in the process server
 * database with a value taken from an export package. readData finds the first package object
 * whose type and name match, lets the DataExtractor read the object id and data value from its
 * XML, and adds the package's target snapshot id to the same map. execute builds the UPDATE
 * statement from the id's table name and the extractor's column names, then in one transaction
 * looks up the version visible in that snapshot and writes the value to it. A missing file, object
 * or version ends the step with a log message and no change.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.expimp.pack.ExportImportPackage;
import com.alvilin.expimp.pack.ExportImportPackageReader;
import com.alvilin.schema.teamworks.x700.xpackage.PackageObject;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom.Element;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class UpdatePO implements DatabaseUpgradeStep {

    private static final Logger logger = Logger.getLogger(UpdatePO.class.getName());

    /**
     * Selects the version on the snapshot's branch whose sequence range covers the snapshot:
     * START_SEQ_NUM at or below SEQ_NUM and END_SEQ_NUM null or above it; with SEQ_NUM 10, a
     * version spanning 5 to 12 qualifies and one spanning 3 to 5 does not.
     */
    private static final String SELECT_VERSION_ID_SQL =
            "SELECT PO_VERSION_ID FROM LSW_PO_VERSIONS, LSW_SNAPSHOT WHERE LSW_PO_VERSIONS.BRANCH_ID = LSW_SNAPSHOT.BRANCH_ID AND LSW_PO_VERSIONS.PO_ID = ? AND LSW_SNAPSHOT.SNAPSHOT_ID = ? AND LSW_PO_VERSIONS.START_SEQ_NUM <= LSW_SNAPSHOT.SEQ_NUM AND (LSW_PO_VERSIONS.END_SEQ_NUM IS NULL OR LSW_PO_VERSIONS.END_SEQ_NUM > LSW_SNAPSHOT.SEQ_NUM)";
    /**
     * MessageFormat fills {0} with the table, {1} with the data column and {2} with the
     * primary-key column, because table and column names cannot be bound as JDBC parameters; the
     * three values stay as parameters.
     */
    private static final String UPDATE_DATA_SQL =
            "UPDATE {0} SET {1} = ? WHERE {2} = ? AND VERSION_ID = ?";

    /**
     * Keys of the map that readData returns and execute unpacks.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_DATA = "data";
    private static final String KEY_SNAPSHOT_ID = "snapshotId";

    private String baseImportPath;
    private String sourceImportFileName;
    private POType poType;
    private String poName;
    /**
     * Supplies the column names and decides how the id and data are read from the object's XML.
     */
    private DataExtractor extractor;

    /**
     * Creates the step with the given parameters.
     * 
     * The import file is looked up in <was.install.root>/BPM/Lombardi/imports/
     *
     * @param sourceImportFileName the name of the export package through
     *      which the persistent object will be updated.
     * @param poType the type of persistent object the data is being read from
     * @param poName the name of the persistent object the data is being read from
     * @param extractor the DataExtractor instance that retrieves the data from the import file
     */
    public UpdatePO(String sourceImportFileName, POType poType, String poName, DataExtractor extractor) {
        this.sourceImportFileName = sourceImportFileName;
        this.poType = poType;
        this.poName = poName;
        this.extractor = extractor;
        this.baseImportPath = System.getProperty("was.install.root") + File.separator +
                "BPM" + File.separator + "Lombardi" + File.separator + "imports";
    }

    @Override
    public String getDescription() {
        return "Update " + poName + " from " + sourceImportFileName;
    }

    @Override
    public boolean shouldExecute(UpgradeContext ctx) {
        return true;
    }

    @Override
    public void execute(UpgradeContext ctx) throws Exception {
        // parse out the import package
        File importFile = new File(baseImportPath, sourceImportFileName);
        if (!importFile.exists() || !importFile.isFile()) {
            logger.info("Import file " + sourceImportFileName + " does not exist");
            return;
        }
        Map<String, Object> poMap = readData(importFile);
        if (poMap == null) {
            logger.warning("Persistent object " + poName + " does not exist in import file " + sourceImportFileName);
            return;
        }

        final ID id = (ID) poMap.get(KEY_ID);
        final Map<String, Object> data = poMap;
        // For example, with an extractor whose data column is C_DATA and key column is C_ID, this
        // yields UPDATE <table of the id's type> SET C_DATA = ? WHERE C_ID = ? AND VERSION_ID = ?.
        final String sql = MessageFormat.format(UPDATE_DATA_SQL, id.getType().getTableName(),
                extractor.getDataColumnName(), extractor.getPrimaryKeyColumnName());

        SimpleJdbcTemplate jdbcTemplate = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
        jdbcTemplate.getJdbcOperations().execute(new ConnectionCallback() {

            public Object doInConnection(Connection con) throws SQLException, DataAccessException {
                // Auto-commit is turned off so the lookup and the update form one transaction;
                // finally restores the prior mode.
                boolean oldAutoCommit = con.getAutoCommit();
                con.setAutoCommit(false);
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    // make sure the persistent object exists in the snapshot
                    ps = con.prepareStatement(SELECT_VERSION_ID_SQL);
                    ps.setString(1, (String) ID.getDBValue(id));
                    ps.setString(2, (String) ID.getDBValue((ID) data.get(KEY_SNAPSHOT_ID)));
                    rs = ps.executeQuery();
                    // Return before writing, so there is nothing to commit or roll back.
                    if (!rs.next()) {
                        logger.warning("Persistent object " + poName + " does not exist in the database");
                        return void.class;
                    }
                    String versionId = rs.getString(1);
                    // update the data column of the persistent object's version
                    rs.close();
                    ps.close();
                    ps = con.prepareStatement(sql);
                    // setObject lets the driver choose the SQL type from the value's runtime
                    // class, so the extractor's return type decides what is written.
                    ps.setObject(1, data.get(KEY_DATA));
                    ps.setString(2, (String) ID.getDBValue(id));
                    ps.setString(3, versionId);
                    ps.executeUpdate();
                    ps.close();
                    // Committed only after the update succeeds; an SQLException rolls back and is
                    // rethrown.
                    con.commit();
                }
                catch (SQLException e) {
                    con.rollback();
                    throw e;
                }
                finally {
                    con.setAutoCommit(oldAutoCommit);
                    // rs is already closed on the normal path; closing ps again is a no-op for a
                    // closed statement in JDBC.
                    if (rs != null && !rs.isClosed()) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                }
                return void.class;
            }
        });
    }

    /**
     * Returns null when no object matches both type and name; only the first match is used. The
     * reader is closed in finally in both cases, after getObjectXml has already produced the XML.
     */
    private Map<String, Object> readData(File importFile) throws Exception {
        ExportImportPackage pack = new ExportImportPackage(importFile);
        ExportImportPackageReader reader = null;
        try {
            reader = pack.createReader();
            for (PackageObject obj : reader.getDescriptor().getObjects().getObjectList()) {
                if (poType.getExportName().equals(obj.getType()) && poName.equals(obj.getName())) {
                    Element xml = reader.getObjectXml(obj.getId());
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(KEY_ID, extractor.getPoId(xml));
                    map.put(KEY_DATA, extractor.getData(xml));
                    map.put(KEY_SNAPSHOT_ID, ID.fromExternalString(reader.getDescriptor().getTarget().getSnapshot().getId()));
                    return map;
                }
            }
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }
}
