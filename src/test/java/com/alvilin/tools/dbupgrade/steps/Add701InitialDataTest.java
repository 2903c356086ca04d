/*
 * Tests Add701InitialData on StepTest's Process Server database. On a fresh database the step
 * applies: it adds the deployment lock, the tw_runtime_server user and its cross-reference row,
 * then moves the version to 7.0.1 and no longer applies. A pre-existing lsw_usr_xref row for that
 * user is, on its own, enough to make it decline.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvilin.tools.dbupgrade.DatabasePointer;

import org.junit.Test;

public class Add701InitialDataTest extends StepTest {

    @Test
    public void addsTheInitialDataOnceAndMovesTheProcessServerTo701() throws Exception {
        Add701InitialData step = new Add701InitialData();
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        assertEquals("1", ps.text("select count(*) from lsw_lock where lock_id = 'DEPLOYMENT_PKG_LOCK_KEY'"));
        assertEquals("1", ps.text("select count(*) from lsw_usr where user_name = 'tw_runtime_server'"));
        assertEquals("1", ps.text("select count(*) from lsw_usr_xref where user_name = 'tw_runtime_server'"));
        assertEquals("7.0.1", ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
        // The version is now 7.0.1, so asking again returns false.
        assertFalse(step.shouldExecute(ctx));
    }

    @Test
    public void skipsADatabaseThatHasAnyOfItsRows() throws Exception {
        // Only the cross-reference row is inserted, which shows that one of the step's rows
        // suffices to skip it.
        ps.sql("insert into lsw_usr_xref values (2, 'tw_runtime_server', 'Runtime Server')");
        assertFalse(new Add701InitialData().shouldExecute(ctx));
    }
}
