/*
 * Tests the project and password steps against ps. The steps cover deactivating the active portal
 * snapshot of one name, re-encrypting a stored password, making project short names unique,
 * filling missing ones with initials, and resetting the administrative user's password. Each test
 * checks shouldExecute around the rows, version or properties it depends on, then checks the rows
 * the step leaves.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvilin.utility.CipherHelper;
import com.lombardi.langutil.collections.CollectionsFactory;

import org.junit.Test;

public class ProjectAndPasswordStepsTest extends StepTest {

    @Test
    public void deactivatesTheActivePortalSnapshotOfItsName() throws Exception {
        // Only the project with short name TWP is treated as the portal. p1 matches name 7.0.1 and
        // is turned off, p2 has another name, and o1 belongs to another project. Afterwards no
        // active match is left, so shouldExecute turns false.
        ps.sql("insert into lsw_project (project_id, short_name) values ('portal', 'TWP'), ('other', 'OTH')");
        ps.sql("insert into lsw_snapshot (snapshot_id, project_id, name, is_active) values"
                + " ('p1', 'portal', '7.0.1', 'T'), ('p2', 'portal', '7.1.0', 'T'), ('o1', 'other', '7.0.1', 'T')");
        DeactivatePortalSnapshot step = new DeactivatePortalSnapshot("7.0.1");
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        assertEquals("p1:F,p2:T,o1:T", ps.text("select listagg(snapshot_id || ':' || is_active) from lsw_snapshot"));
        assertFalse(step.shouldExecute(ctx));
    }

    @Test
    public void reencryptsBlowfishPasswordsWithTheTeamworksCipher() throws Exception {
        // Only the SmtpPassword value is re-encrypted; the SmtpUser value stays as plain text.
        ps.sql("insert into lsw_system values ('SmtpPassword', 'xzRSX4OsarsHm+K1POpYog=='), ('SmtpUser', 'mailer')");
        // The step gets the set of versions it applies to. With no version set it is not due; at
        // 7.0.1 it is.
        ReencryptBlowfishPasswords step = new ReencryptBlowfishPasswords(CollectionsFactory.buildSmallSet("7.0.1"));
        assertFalse(step.shouldExecute(ctx));
        version(ps, "7.0.1");
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        assertEquals("smtpSecret", CipherHelper.getTeamworksInstance().decrypt(
                ps.text("select \"VALUE\" from lsw_system where \"KEY\" = 'SmtpPassword'")));
        assertEquals("mailer", ps.text("select \"VALUE\" from lsw_system where \"KEY\" = 'SmtpUser'"));
    }

    @Test
    public void numbersDuplicateShortNamesAndGivesInitialsToProjectsWithout() throws Exception {
        ps.sql("insert into lsw_project (project_id, short_name, name) values ('p1', 'HR', 'Hiring'),"
                + " ('p2', 'HR', 'Human Resources'), ('p3', 'HR1', 'Payroll'), ('p4', 'HR', 'Holidays'),"
                + " ('p5', null, 'customer onboarding'), ('p6', '', 'Claims Overview'), ('p8', '', 'Campaign Operations'), ('p7', null, 'Cost Office')");
        version(ps, "7.2.0");
        ReplaceDuplicateShortNames750 replace = new ReplaceDuplicateShortNames750();
        AddMissingAcronyms750 acronyms = new AddMissingAcronyms750();
        assertTrue(replace.shouldExecute(ctx) && acronyms.shouldExecute(ctx));
        replace.execute(ctx);
        // p1 keeps HR and p3 keeps HR1. The other two HR duplicates get HR2 and HR3, skipping the
        // HR1 already taken.
        assertEquals("HR,HR2,HR1,HR3", ps.text("select listagg(short_name) from lsw_project where project_id < 'p5'"));
        acronyms.execute(ctx);
        // All four names have the initials CO, the lower-case one included. So one row keeps CO
        // and the other three get CO1 to CO3, whether their short name was null or empty.
        assertEquals("CO,CO1,CO2,CO3", ps.text("select listagg(short_name) from lsw_project where project_id > 'p4'"));
    }

    @Test
    public void resetsTheAdministrativeUsersPasswordToItsDigest() throws Exception {
        ps.sql("insert into lsw_usr (user_id, user_name, passwd) values (5, 'bpmadmin', 'old')");
        ResetDBPassword step = new ResetDBPassword("7.5.0");
        version(ps, "7.5.0");
        // The step is due only with both administrative properties set and the version at 7.5.0.
        // Each missing piece, and the version 7.2.0, makes it false.
        assertFalse(step.shouldExecute(ctx));
        System.setProperty("administrative.username", "bpmadmin");
        assertFalse(step.shouldExecute(ctx));
        System.setProperty("administrative.password", "n3wSecret");
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        // The new password must be stored as the salted digest that isPassword recomputes.
        assertTrue(isPassword("bpmadmin", "n3wSecret"));
        version(ps, "7.2.0");
        assertFalse(step.shouldExecute(ctx));
    }
}
