/*
 * Tests FixCorrelationInfo on correlation rows stored as XML strings. A row whose cpi names a
 * non-array String parameter but whose type is Integer gets type String. Rows for an array
 * parameter, an Integer parameter or a Decimal type keep their type. After the step, each of the
 * four rows has a correlation_key equal to the Java hashCode of its correlation_string.
 * shouldExecute is false before the version is set and true at 7.2.0.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixCorrelationInfoTest extends StepTest {

    /**
     * Links parameter id to a class of the given name through three rows: the parameter points at
     * ref-id, the b1 reference row targets class-id, and the class row carries the name. The step
     * reads the parameter's type along this chain.
     */
    private void parameter(String id, String isArray, String className) throws Exception {
        ps.sql("insert into lsw_process_parameter values ('" + id + "', 'ref-" + id + "', '" + isArray + "', current_timestamp)");
        ps.sql("insert into lsw_po_reference (branch_id, reference_id, start_seq_num, target_type, target_id) values"
                + " ('b1', 'ref-" + id + "', 1, 12, 'class-" + id + "')");
        ps.sql("insert into lsw_class (version_id, class_id, name) values ('v-" + id + "', 'class-" + id + "', '" + className + "')");
    }

    private void correlation(int id, String cpi, String type) throws Exception {
        ps.sql("insert into lsw_inst_msg_incl values (" + id + ", 0, '<correlation cpi=\"" + cpi + "\" type=\"" + type + "\" value=\"42\" />')");
    }

    private String string(int id) throws Exception {
        return ps.text("select correlation_string from lsw_inst_msg_incl where id = " + id);
    }

    @Test
    public void retypesIntegerCorrelationsOfStringParametersAndKeysThemByHash() throws Exception {
        parameter("text", "F", "String");
        parameter("texts", "T", "String");
        parameter("number", "F", "Integer");
        correlation(1, "30.text", "Integer");
        correlation(2, "30.texts", "Integer");
        correlation(3, "30.number", "Integer");
        correlation(4, "30.text", "Decimal");
        // A row with null correlation text must not stop the step.
        ps.sql("insert into lsw_inst_msg_incl values (5, 0, null)");
        FixCorrelationInfo step = new FixCorrelationInfo();
        assertFalse(step.shouldExecute(ctx));
        version(ps, "7.2.0");
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);

        assertEquals("<correlation cpi=\"30.text\" type=\"String\" value=\"42\" />", string(1));
        assertTrue(string(2).contains("type=\"Integer\""));
        assertTrue(string(3).contains("type=\"Integer\""));
        assertTrue(string(4).contains("type=\"Decimal\""));
        for (int id = 1; id <= 4; id++) {
            assertEquals(String.valueOf(string(id).hashCode()),
                    ps.text("select correlation_key from lsw_inst_msg_incl where id = " + id));
        }
    }
}
