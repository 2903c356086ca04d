/*
 * Runs UpgradeDatabase.main end to end against two in-memory databases loaded with example data.
 * One is pointed as ProcessServer and the other as PerformanceServer through system properties.
 * Messages logged under com.alvilin are recorded, and the names of executed steps are taken from
 * those starting "Executing ". The cases are a full upgrade to 7.5.1 with data checks and then a
 * second run, a 7.0.1 database lacking index LSWC_IC_NUQ3, and an interim fix installed alone.
 */
package com.alvilin.tools.dbupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.StandInDatabase;
import com.alvilin.utility.CipherHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpgradeDatabaseTest {
    private final List<String> logged = new ArrayList<String>();
    /**
     * Stores only getMessage, so any message with parameters is kept unformatted.
     */
    private final Handler recorder = new Handler() {
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private StandInDatabase ps;
    private StandInDatabase pdw;

    @Before
    public void standIn() throws Exception {
        // New databases for each test keep the tests independent. pointAs replaces the connection
        // properties left by the previous test.
        ps = new StandInDatabase("stubs/bpmdb/ProcessServer.sql", "examples/ProcessServer-data.sql").pointAs("ProcessServer");
        pdw = new StandInDatabase("stubs/bpmdb/PerformanceDW.sql", "examples/PerformanceDW-data.sql").pointAs("PerformanceServer");
        // Attached to the parent logger, this handler also receives records from child loggers
        // such as TestDatabases', through java.util.logging's propagation to parent handlers.
        Logger.getLogger("com.alvilin").addHandler(recorder);
    }

    @After
    public void clear() {
        Logger.getLogger("com.alvilin").removeHandler(recorder);
        // These properties steer main's choices, so they are cleared to keep them from leaking
        // into later tests.
        System.clearProperty("administrative.username");
        System.clearProperty("administrative.password");
        System.clearProperty("ifix.to.install");
    }

    private List<String> run() {
        // Cleared first so that a second run in the same test returns only its own steps.
        logged.clear();
        UpgradeDatabase.main(new String[0]);
        List<String> executed = new ArrayList<String>();
        for (String message : logged) {
            if (message.startsWith("Executing ")) {
                // Keeps the text after the first ": ". For a message "Executing ...: Test the
                // database connections", the entry is "Test the database connections".
                executed.add(message.substring(message.indexOf(": ") + 2));
            }
        }
        return executed;
    }

    private void assertAt(String version) throws Exception {
        assertEquals(version, ps.text("select propvalue from lsw_system_schema"));
        assertEquals(version, pdw.text("select propvalue from lsw_system_schema"));
    }

    @Test
    public void upgradesBothDatabasesTo751ThenFindsLittleToDo() throws Exception {
        System.setProperty("administrative.username", "bpmadmin");
        System.setProperty("administrative.password", "admin");
        List<String> executed = run();
        // The first pass over the example data runs 42 steps.
        assertEquals(42, executed.size());
        assertTrue(logged.contains("Database upgrade completed successfully."));
        assertAt("7.5.1");
        assertEquals("lib/teamworks.jar;lib/jcrypt-2.0.jar", ps.text("select \"VALUE\" from lsw_system where \"KEY\" = 'Classpath'"));
        assertEquals("0", ps.text("select count(*) from lsw_snapshot where project_id = 'proj-portal' and is_active = 'T'"));
        assertEquals("0", ps.text("select count(*) from sysindexes where name = 'LSWC_IC_NUQ3'"));
        assertEquals("1", ps.text("select count(*) from lsw_task where start_time is not null"));
        assertEquals("http://localhost:9080/credit/CreditCheck", ps.text("select endpoint from lsw_ws_connector"));
        assertEquals("CLM,TWP,TWQST,HR,HR1,CO", ps.text("select listagg(short_name) from lsw_project"));
        assertEquals("1,1", ps.text("select listagg(owner_id) from lsw_project where short_name like 'TW%'"));
        assertEquals("F", ps.text("select distinct is_toolkit from lsw_project"));
        assertEquals("localhost", ps.text("select \"VALUE\" from lsw_env_var"));
        assertEquals("ProcessOwners,AllUsers", ps.text("select listagg(group_name) from lsw_usr_grp_xref where group_id > 11"));
        // The SMTP password is stored encrypted with CipherHelper's AES instance, and decrypting
        // it must give back smtpSecret.
        assertEquals("smtpSecret", CipherHelper.getTeamworksInstance().decrypt(
                ps.text("select \"VALUE\" from lsw_system where \"KEY\" = 'SmtpPassword'")));
        assertEquals("0", ps.text("select count(*) from lsw_em_instance"));
        assertEquals("1", pdw.text("select count(*) from information_schema.columns where column_name = 'IS_AUTO'"));
        assertEquals("2", pdw.text("select count(*) from information_schema.indexes where table_name = 'TRACKING_CLAIMS'"));
        assertEquals("1", pdw.text("select count(*) from information_schema.columns where table_name = 'TASKS' and column_name = 'DUE_DATE'"));

        // On already upgraded databases, only 6 steps run, starting with the connection test and a
        // step whose description begins with "Add bpmAuthor".
        executed = run();
        assertEquals("Test the database connections", executed.get(0));
        assertTrue(executed.get(1).startsWith("Add bpmAuthor"));
        assertEquals(6, executed.size());
        assertAt("7.5.1");
    }

    @Test
    public void fixesThePortalCoachesAndReferencesOf701WithoutTheIndex() throws Exception {
        // Removing the index and starting at 7.0.1 makes the run include the coach re-transform
        // and the reference end_seq_num update.
        ps.sql("drop index LSWC_IC_NUQ3");
        ps.sql("update lsw_system_schema set propvalue = '7.0.1'");
        List<String> executed = run();
        assertTrue(executed.contains("re-transforming 7.0.X coach html"));
        assertTrue(executed.contains("update LSW_PO_REFERENCE's end_seq_num"));
        assertTrue(ps.text("select utf8tostring(resource_data) from lsw_coach_resource where version_id = 'coach-html-2'")
                .contains("<legend>Claim</legend>"));
        // The reference row that starts at sequence 1 must end up with end_seq_num 3.
        assertEquals("3", ps.text("select end_seq_num from lsw_po_reference where reference_id = 'ref-amount' and start_seq_num = 1"));
    }

    @Test
    public void installsTheInterimFixAlone() throws Exception {
        // With an interim fix named, main runs only the connection test and that fix, and both
        // schema versions stay at 7.0.0.
        System.setProperty("ifix.to.install", "JR43096");
        List<String> executed = run();
        assertEquals("[Test the database connections, Fix incorrect correlation data]", executed.toString());
        assertTrue(logged.contains("JR43096 installed successfully."));
        assertTrue(ps.text("select correlation_string from lsw_inst_msg_incl").contains("type=\"String\""));
        assertAt("7.0.0");
    }
}
