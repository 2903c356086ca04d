/*
 * Tests FixPOReference, which closes open references. Within each branch and reference id, a row
 * with no end sequence number gets the start of the next row. For b1/r1, starts 1, 4 and 9 get
 * ends 4, 9 and null. In b1/r2 the row at 6 keeps its own end of 7, and b2/r1 stays open as the
 * only row of its pair.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixPOReferenceTest extends StepTest {

    @Test
    public void endsEachOpenReferenceAtTheNextStartWithinItsBranchAndReference() throws Exception {
        FixPOReference step = new FixPOReference();
        assertFalse(step.shouldExecute(ctx));
        version(ps, "7.0.1");
        assertTrue(step.shouldExecute(ctx));
        ps.sql("insert into lsw_po_reference (branch_id, reference_id, start_seq_num, end_seq_num) values"
                + " ('b1', 'r1', 1, null), ('b1', 'r1', 4, null), ('b1', 'r1', 9, null),"
                + " ('b1', 'r2', 2, null), ('b1', 'r2', 6, 7), ('b1', 'r2', 8, null), ('b2', 'r1', 3, null)");
        step.execute(ctx);
        assertEquals("4,9,null", ends("b1", "r1"));
        assertEquals("6,7,null", ends("b1", "r2"));
        assertEquals("null", ends("b2", "r1"));
    }

    private String ends(String branch, String reference) throws Exception {
        return ps.text("select listagg(coalesce(cast(end_seq_num as varchar), 'null'), ',') within group (order by start_seq_num)"
                + " from lsw_po_reference where branch_id = '" + branch + "' and reference_id = '" + reference + "'");
    }
}
