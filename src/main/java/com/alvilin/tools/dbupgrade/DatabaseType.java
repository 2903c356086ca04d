package com.alvilin.tools.dbupgrade;

/**
 * Values are looked up by name from the lower-cased database type property.
 */
public enum DatabaseType {
    /**
     * Constant names must stay lower case to match the lookup.
     */
    mssql,
    oracle,
    db2,
    db2zos,
    postgres,
    derby;
}
