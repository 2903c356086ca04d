package com.alvilin.client.persistence.common;

/**
 * The id of a persistent object. Its external form is TYPEID.UUID, for example
 * 61.3ea2b3c8-...; the database holds the UUID.
 */
public final class ID<T extends POType> {
    private final int typeId;
    private final String uuid;

    private ID(int typeId, String uuid) {
        this.typeId = typeId;
        this.uuid = uuid;
    }

    /**
     * The id of the external form TYPEID.UUID, or null for null.
     */
    public static <T extends POType> ID<T> fromExternalString(String external) {
        if (external == null) {
            return null;
        }
        // Splits at the first dot, so "61.3ea2..." gives typeId 61 and the rest as the UUID. Input
        // without a dot throws StringIndexOutOfBoundsException, and a non-numeric prefix throws
        // NumberFormatException.
        int dot = external.indexOf('.');
        return new ID<T>(Integer.parseInt(external.substring(0, dot)), external.substring(dot + 1));
    }

    /**
     * The value the database holds for the id: its UUID, or null for null.
     */
    public static Object getDBValue(ID<?> id) {
        return getUUID(id);
    }

    public static String getUUID(ID<?> id) {
        return id == null ? null : id.uuid;
    }

    @SuppressWarnings("unchecked")
    public T getType() {
        // The cast is unchecked: the type comes from the stored typeId, not from T. The result is
        // null for a typeId with no registered type.
        return (T) POType.fromTypeId(typeId);
    }

    @Override
    public String toString() {
        return typeId + "." + uuid;
    }
}
