/*
 * Tests UpgradeTrackingGroupColumns on the performance database. Tracking group tables listed in
 * lsw_table, with their tracked fields, have string columns widened to 512 characters. The second
 * test adds a field with no matching column and expects the step to throw while still applying the
 * other statements.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.core.TeamWorksRuntimeException;

import org.junit.Test;

public class UpgradeTrackingGroupColumnsTest extends StepTest {

    private void trackingGroups() throws Exception {
        pdw.sql("create table TG_ORDERS (CUSTOMER varchar(64), REGION varchar(64), AMOUNT decimal(10, 2))");
        pdw.sql("create table TG_FLOWS (STEP varchar(64))");
        // One table name carries a dbo. prefix and one does not. The tracked field names also
        // differ in case from the column names.
        pdw.sql("insert into lsw_table values (1, 'dbo.TG_ORDERS'), (2, 'TG_FLOWS')");
        pdw.sql("insert into lsw_tracking_group values (1, 'Orders', 1), (2, 'ProcessFlows', 2)");
        pdw.sql("insert into lsw_tracked_field values (1, 'customer', 0), (1, 'Region', 0), (1, 'amount', 1), (2, 'step', 0)");
    }

    private String length(String table, String column) throws Exception {
        return pdw.text("select character_maximum_length from information_schema.columns where table_name = '"
                + table + "' and column_name = '" + column + "'");
    }

    @Test
    public void widensTheStringColumnsOfTrackingGroupTablesAt710() throws Exception {
        trackingGroups();
        UpgradeTrackingGroupColumns step = new UpgradeTrackingGroupColumns("UpgradeTGColumns");
        assertFalse(step.shouldExecute(ctx));
        version(pdw, "7.1.0");
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        // Only the Orders group's string columns are widened. AMOUNT keeps precision 10, and
        // TG_FLOWS.STEP stays at 64.
        assertEquals("512", length("TG_ORDERS", "CUSTOMER"));
        assertEquals("512", length("TG_ORDERS", "REGION"));
        assertEquals("10", pdw.text("select numeric_precision from information_schema.columns where column_name = 'AMOUNT'"));
        assertEquals("64", length("TG_FLOWS", "STEP"));
    }

    @Test
    public void failsWhenAStatementFails() throws Exception {
        trackingGroups();
        pdw.sql("insert into lsw_tracked_field values (1, 'missing', 0)");
        try {
            new UpgradeTrackingGroupColumns("UpgradeTGColumns").execute(ctx);
            fail();
        } catch (TeamWorksRuntimeException e) {
            // The failure is reported as one TeamWorksRuntimeException after the run, not from the
            // first bad statement.
            assertTrue(e.getMessage().startsWith("Errors occurred while running the schema upgrade."));
        }
        // CUSTOMER is still widened, so the failing statement did not stop the others.
        assertEquals("512", length("TG_ORDERS", "CUSTOMER"));
    }
}
