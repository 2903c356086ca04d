/*
 * Replaces the stored bytes and length of one managed asset in the process server database with
 * the copy carried in an export package on disk. execute resolves the package file, then
 * readManagedAsset scans the package descriptor for an object of managed-asset type with the
 * configured name, reads its file into memory and wraps it in a ManagedAssetInfo along with the
 * descriptor's target snapshot id and the file size. A JDBC callback then finds the asset's
 * version visible in that snapshot, sets its length, and inserts or updates the data row keyed by
 * the asset UUID, all in one transaction. A missing file, asset or database row ends the step with
 * a log message and no change.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;
import com.alvilin.expimp.pack.ExportImportPackage;
import com.alvilin.expimp.pack.ExportImportPackageReader;
import com.alvilin.schema.teamworks.x700.xpackage.PackageFile;
import com.alvilin.schema.teamworks.x700.xpackage.PackageObject;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class UpdateManagedAsset  implements DatabaseUpgradeStep {

    private static final Logger logger = Logger.getLogger(UpdateManagedAsset.class.getName());

    /**
     * A version is visible in the snapshot when it is on the snapshot's branch, starts at or
     * before the snapshot's SEQ_NUM, and is open-ended or ends after it; with SEQ_NUM 10, a
     * version spanning 5 to 12 matches and one spanning 3 to 5 does not. The UUID returned keys
     * the data table, and the version id scopes the length update.
     */
    private static final String SELECT_ASSET_UUID_AND_VERSION_ID_SQL = 
            "SELECT ASSET_UUID, VERSION_ID FROM LSW_MANAGED_ASSET, LSW_PO_VERSIONS, LSW_SNAPSHOT WHERE LSW_MANAGED_ASSET.MANAGED_ASSET_ID = LSW_PO_VERSIONS.PO_ID AND LSW_MANAGED_ASSET.VERSION_ID = LSW_PO_VERSIONS.PO_VERSION_ID AND LSW_PO_VERSIONS.BRANCH_ID = LSW_SNAPSHOT.BRANCH_ID AND LSW_SNAPSHOT.SNAPSHOT_ID = ? AND LSW_MANAGED_ASSET.MANAGED_ASSET_ID = ? AND LSW_PO_VERSIONS.START_SEQ_NUM <= LSW_SNAPSHOT.SEQ_NUM AND (LSW_PO_VERSIONS.END_SEQ_NUM IS NULL OR LSW_PO_VERSIONS.END_SEQ_NUM > LSW_SNAPSHOT.SEQ_NUM)";
    private static final String UPDATE_ASSET_SQL = "UPDATE LSW_MANAGED_ASSET SET LENGTH = ? WHERE MANAGED_ASSET_ID = ? AND VERSION_ID = ?";
    private static final String UPDATE_ASSET_DATA_SQL = "UPDATE LSW_MANAGED_ASSET_DATA SET ASSET_DATA = ? WHERE ASSET_DATA_ID = ?";
    /**
     * Counts rows instead of fetching them so execute can pick update or insert; both of those
     * statements bind data first and UUID second, so one binding sequence serves either.
     */
    private static final String SELECT_ASSET_DATA_SQL = "SELECT COUNT(*) FROM LSW_MANAGED_ASSET_DATA WHERE ASSET_DATA_ID = ?";
    private static final String INSERT_ASSET_DATA_SQL = "INSERT INTO LSW_MANAGED_ASSET_DATA (ASSET_DATA, ASSET_DATA_ID) VALUES (?, ?)";

    /**
     * Built once in the constructor, so later changes to the system property do not affect a step
     * already created.
     */
    private String baseImportPath;
    private String sourceImportFileName;
    private String managedAssetName;

    /**
     * Creates the step with the given parameters.
     * 
     * The import file is looked up in <was.install.root>/BPM/Lombardi/imports/
     *
     * @param sourceImportFileName the name of the export package through
     *      which the managed asset will be updated.
     * @param managedAssetName the name of the managed asset to extract from
     *      the export package and import into the process server.
     */
    public UpdateManagedAsset(String sourceImportFileName, String managedAssetName) {
        this.sourceImportFileName = sourceImportFileName;
        this.managedAssetName = managedAssetName;
        this.baseImportPath = System.getProperty("was.install.root") + File.separator +
                "BPM" + File.separator + "Lombardi" + File.separator + "imports";
    }

    @Override
    public String getDescription() {
        return "Update " + managedAssetName + " from " + sourceImportFileName;
    }

    /**
     * Runs unconditionally; a missing package, asset or row is handled inside execute as a logged
     * no-op.
     */
    @Override
    public boolean shouldExecute(UpgradeContext ctx) {
        return true;
    }

    @Override
    public void execute(UpgradeContext ctx) throws Exception {
        // parse out the import package
        File importFile = new File(baseImportPath, sourceImportFileName);
        // A directory with that name is treated the same as a missing file.
        if (!importFile.exists() || !importFile.isFile()) {
            logger.info("Import file " + sourceImportFileName + " does not exist");
            return;
        }
        final ManagedAssetInfo managedAsset = readManagedAsset(importFile, managedAssetName);
        if (managedAsset == null) {
            logger.info("Managed asset " + managedAssetName + " does not exist in import file " + sourceImportFileName);
            return;
        }
        SimpleJdbcTemplate jdbcTemplate = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
        jdbcTemplate.getJdbcOperations().execute(new ConnectionCallback() {

            public Object doInConnection(Connection con) throws SQLException, DataAccessException {
                // Auto-commit is turned off so the length update and the data write commit or roll
                // back together; finally restores the previous mode so the connection is handed
                // back as it arrived.
                boolean oldAutoCommit = con.getAutoCommit();
                con.setAutoCommit(false);
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    // make sure the asset exists
                    ps = con.prepareStatement(SELECT_ASSET_UUID_AND_VERSION_ID_SQL);
                    ps.setString(1, (String) ID.getDBValue(managedAsset.getSnapshotId()));
                    ps.setString(2, (String) ID.getDBValue(managedAsset.getId()));
                    rs = ps.executeQuery();
                    // No visible version in the target snapshot: return before any write, so there
                    // is nothing to commit or roll back.
                    if (!rs.next()) {
                        logger.warning("Managed asset " + managedAsset + " does not exist in the database");
                        return null;
                    }
                    String assetUUID = rs.getString(1);
                    String versionId = rs.getString(2);
                    // update the length in the table LSW_MANAGED_ASSET
                    rs.close();
                    ps.close();
                    ps = con.prepareStatement(UPDATE_ASSET_SQL);
                    // The length stored is the package's reported file size, not the length of the
                    // byte array that was read.
                    ps.setLong(1, managedAsset.getLength());
                    ps.setString(2, (String) ID.getDBValue(managedAsset.getId()));
                    ps.setString(3, versionId);
                    ps.executeUpdate();
                    // if data doesn't exist insert otherwise update
                    ps.close();
                    ps = con.prepareStatement(SELECT_ASSET_DATA_SQL);
                    ps.setString(1, assetUUID);
                    rs = ps.executeQuery();
                    int numDataRows = 0;
                    if (rs.next()) {
                        numDataRows = rs.getInt(1);
                    }
                    rs.close();
                    ps.close();
                    // A count of 0, including when the count query returns no row, inserts a new
                    // data row for the UUID; a count of 1 or more overwrites ASSET_DATA in place.
                    String sql = numDataRows > 0 ? UPDATE_ASSET_DATA_SQL : INSERT_ASSET_DATA_SQL;
                    ps = con.prepareStatement(sql);
                    ps.setBytes(1, managedAsset.getData());
                    ps.setString(2, assetUUID);
                    ps.executeUpdate();
                    ps.close();
                    // Reached only after both writes succeed; an SQLException on the way rolls
                    // both back and is rethrown to the template.
                    con.commit();
                }
                catch (SQLException e) {
                    con.rollback();
                    throw e;
                }
                finally {
                    con.setAutoCommit(oldAutoCommit);
                    // On the normal path rs is already closed, hence the isClosed check; closing
                    // an already closed statement is a no-op in JDBC.
                    if (rs != null && !rs.isClosed()) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns null when no managed-asset object has this name, or when the first one that does has
     * no file entry with the same id; later objects with the name are not examined. The stream is
     * read fully into a byte array before returning, so closing it in finally loses no data.
     */
    private ManagedAssetInfo readManagedAsset(File importFile, String managedAssetName)
            throws TeamWorksException, IOException {
        ExportImportPackage pack = new ExportImportPackage(importFile);
        ExportImportPackageReader reader = null;
        InputStream fin = null;
        try {
            reader = pack.createReader();
            for (PackageObject obj : reader.getDescriptor().getObjects().getObjectList()) {
                if (POType.ManagedAsset.getExportName().equals(obj.getType()) && managedAssetName.equals(obj.getName())) {
                    for (PackageFile f : reader.getDescriptor().getFiles().getFileList()) {
                        if (obj.getId().equals(f.getId())) {
                            // The file entry's id equals the object's id and is parsed into a
                            // typed asset id that both opens the file and queries its size.
                            ID<POType.ManagedAsset> assetId = ID.fromExternalString(f.getId());
                            fin = reader.getObjectFileInputStream(assetId, f.getPath());
                            return new ManagedAssetInfo(assetId,
                                    ID.fromExternalString(reader.getDescriptor().getTarget().getSnapshot().getId()), managedAssetName,
                                    DAOHelper.streamToBytes(fin, 4096),
                                    reader.getObjectFileSize(assetId, f.getPath()));
                        }
                    }
                    return null;
                }
            }
        }
        finally {
            if (fin != null) {
                fin.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

    /**
     * Value holder set once in the constructor that carries the asset from readManagedAsset into
     * the JDBC callback; data and length are kept separately and not checked against each other.
     */
    private class ManagedAssetInfo {

        private ID<POType.ManagedAsset> id;
        private ID<POType.Snapshot> snapshotId;
        private String name;
        private byte[] data;
        private long length;

        private ManagedAssetInfo(ID<POType.ManagedAsset> id, ID<POType.Snapshot> snapshotId, String name, byte[] data, long length) {
            this.id = id;
            this.snapshotId = snapshotId;
            this.name = name;
            this.data = data;
            this.length = length;
        }

        public ID<POType.ManagedAsset> getId() {
            return id;
        }

        public ID<POType.Snapshot> getSnapshotId() {
            return snapshotId;
        }

        public String getName() {
            return name;
        }

        public byte[] getData() {
            return data;
        }

        public long getLength() {
            return length;
        }

        @Override
        public String toString() {
            return name + " " + id;
        }
    }
}
