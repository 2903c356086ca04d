/*
 * Checks SchemaUtils lookups of tables, columns and indexes in the process server schema, each
 * answering true or false. The index is looked up in lower case before it is dropped and in upper
 * case after, when the lookup must report it gone.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvilin.tools.dbupgrade.DatabasePointer;

import org.junit.Test;

public class SchemaUtilsTest extends StepTest {

    @Test
    public void answersFromTheStandInCatalog() throws Exception {
        DatabasePointer db = DatabasePointer.ProcessServerDatabase;
        assertTrue(SchemaUtils.tableExists(ctx, db, "lsw_usr"));
        assertFalse(SchemaUtils.tableExists(ctx, db, "lsw_timing_interval"));
        assertTrue(SchemaUtils.columnExists(ctx, db, "lsw_usr", "passwd"));
        assertFalse(SchemaUtils.columnExists(ctx, db, "lsw_usr", "is_auto"));
        assertTrue(SchemaUtils.indexExists(ctx, db, "lswc_ic_nuq3"));
        ps.sql("drop index LSWC_IC_NUQ3");
        assertFalse(SchemaUtils.indexExists(ctx, db, "LSWC_IC_NUQ3"));
    }
}
