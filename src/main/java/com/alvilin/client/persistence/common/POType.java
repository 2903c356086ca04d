package com.alvilin.client.persistence.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A type of persistent object: its type id (the prefix of its IDs' external form),
 * its name in export packages and its table. Each type is a member class with a
 * constant of the same name, so that ID&lt;POType.Report&gt; and POType.Report both read.
 */
public abstract class POType {
    /**
     * This must stay above the constants. Static initializers run in text order, so the
     * constructors would otherwise register into a map that is still null.
     */
    private static final Map<Integer, POType> byTypeId = new HashMap<Integer, POType>();

    public static final Report Report = new Report();
    public static final ManagedAsset ManagedAsset = new ManagedAsset();
    public static final Snapshot Snapshot = new Snapshot();

    private final int typeId;
    private final String exportName;
    private final String tableName;

    /**
     * Every instance registers itself under its typeId. A repeated typeId replaces the earlier
     * entry.
     */
    private POType(int typeId, String exportName, String tableName) {
        this.typeId = typeId;
        this.exportName = exportName;
        this.tableName = tableName;
        byTypeId.put(typeId, this);
    }

    /**
     * Null for a typeId that no type registered.
     */
    public static POType fromTypeId(int typeId) {
        return byTypeId.get(typeId);
    }

    public String getExportName() {
        return exportName;
    }

    public String getTableName() {
        return tableName;
    }

    public static final class Report extends POType {
        private Report() {
            super(15, "report", "LSW_REPORT");
        }
    }

    public static final class ManagedAsset extends POType {
        private ManagedAsset() {
            super(61, "managedAsset", "LSW_MANAGED_ASSET");
        }
    }

    public static final class Snapshot extends POType {
        private Snapshot() {
            super(2064, "snapshot", "LSW_SNAPSHOT");
        }
    }
}
