/*
 * Tests Add750Users on StepTest's Process Server database, driven by the administrative.username
 * and administrative.password system properties. The step adds bpmAuthor, and also the
 * administrative user when a username is given, each with group memberships. A rerun adds nothing.
 * A username without a password throws before that user is written, and a later run with a
 * password succeeds.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.core.TeamWorksRuntimeException;

import org.junit.Test;

public class Add750UsersTest extends StepTest {

    /**
     * Joins memberships to users through lsw_usr_xref by user_id and lists the group ids in
     * ascending order, for example "4,16".
     */
    private String groups(String user) throws Exception {
        return ps.text("select listagg(group_id, ',') within group (order by group_id) from lsw_usr_grp_mem_xref m"
                + " join lsw_usr_xref x on m.user_id = x.user_id where x.user_name = '" + user + "'");
    }

    @Test
    public void addsBpmAuthorAndTheAdministrativeUserWithTheirGroups() throws Exception {
        // tw_admin already holds id 7 in lsw_usr and id 9 in lsw_usr_xref. The assertions below
        // expect bpmAuthor to get 8 and bpmadmin 9 in lsw_usr.
        ps.sql("insert into lsw_usr (user_id, user_name) values (7, 'tw_admin')");
        ps.sql("insert into lsw_usr_xref (user_id, user_name) values (9, 'tw_admin')");
        System.setProperty("administrative.username", "bpmadmin");
        System.setProperty("administrative.password", "s3cret");
        new Add750Users().execute(ctx);

        assertEquals("8", ps.text("select user_id from lsw_usr where user_name = 'bpmAuthor'"));
        assertEquals("9", ps.text("select user_id from lsw_usr where user_name = 'bpmadmin'"));
        assertEquals("Administrator", ps.text("select full_name from lsw_usr where user_name = 'bpmadmin'"));
        assertTrue(isPassword("bpmadmin", "s3cret"));
        // bpmAuthor's password is checked not to be its own name.
        assertFalse(isPassword("bpmAuthor", "bpmAuthor"));
        assertEquals("4,16", groups("bpmAuthor"));
        assertEquals("2,3,4,11,15,16", groups("bpmadmin"));
        // After the run, both tables' high_key in lsw_pri_key reads 150.
        assertEquals("150", ps.text("select high_key from lsw_pri_key where table_id = 'LSW_USR'"));
        assertEquals("150", ps.text("select high_key from lsw_pri_key where table_id = 'LSW_USR_XREF'"));

        // A rerun must leave the user count at 4 and the high key at 150, so nothing is added
        // twice.
        new Add750Users().execute(ctx);
        assertEquals("4", ps.text("select count(*) from lsw_usr"));
        assertEquals("150", ps.text("select high_key from lsw_pri_key where table_id = 'LSW_USR'"));
    }

    @Test
    public void addsBpmAuthorAloneWithoutAnAdministrativeUsername() throws Exception {
        new Add750Users().execute(ctx);
        // Rows with user_id 1 or below are filtered out, leaving bpmAuthor as the only row the
        // step added.
        assertEquals("bpmAuthor", ps.text("select listagg(user_name) from lsw_usr where user_id > 1"));
        assertEquals("bpmAuthor", ps.text("select listagg(user_name) from lsw_usr_xref where user_id > 1"));
    }

    @Test
    public void refusesAnAdministrativeUserWithoutPasswordThenAddsItWhenStartedAgainWithOne() throws Exception {
        Update720InitialData initialData = new Update720InitialData();
        // The 7.2.0 initial data section runs before each Add750Users attempt.
        initialData.execute(ctx);
        System.setProperty("administrative.username", "bpmadmin");
        try {
            new Add750Users().execute(ctx);
            fail();
        } catch (TeamWorksRuntimeException e) {
            assertEquals("No password is given for the administrative user bpmadmin", e.getMessage());
        }
        // The failure happens before any bpmadmin row is written, so the retry starts clean.
        assertEquals("0", ps.text("select count(*) from lsw_usr where user_name = 'bpmadmin'"));
        initialData.execute(ctx);
        // With the password now set, the same run adds the administrative user.
        System.setProperty("administrative.password", "s3cret");
        new Add750Users().execute(ctx);
        assertTrue(isPassword("bpmadmin", "s3cret"));
    }
}
