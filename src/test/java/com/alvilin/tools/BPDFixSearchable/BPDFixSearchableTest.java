/*
 * Tests BPDFixSearchable.main against in-memory databases loaded with the Process Server schema
 * and example data. Each test captures what main prints and reads the BPD XML back from lsw_bpd.
 * The cases check that searchable field types are rewritten from the variables their expressions
 * name, and that a second run changes nothing. They also check that an unknown property path, or a
 * snapshot or dependency that cannot be resolved, leaves type 1 with a printed warning. The last
 * test has main take its connection settings from a resource bundle instead of arguments.
 */
package com.alvilin.tools.BPDFixSearchable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.StandInDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;

import org.junit.Test;

public class BPDFixSearchableTest {

    private static final String SCHEMA = "stubs/bpmdb/ProcessServer.sql";

    /**
     * System.out is swapped for a UTF-8 buffer only while main runs and is restored in finally, so
     * a failing main cannot leave later output captured.
     */
    private String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            BPDFixSearchable.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    private String run(StandInDatabase db) throws Exception {
        // Arguments go to main in this order: driver class, JDBC url, user, password.
        return run("org.h2.Driver", db.url, "sa", "");
    }

    private String bpd(StandInDatabase db) throws Exception {
        // utf8tostring turns the stored bytes into text for substring checks. The example data
        // holds one BPD, which is consistent with the "1 BPDs parsed" message.
        return db.text("select utf8tostring(data) from lsw_bpd");
    }

    /**
     * Builds the whole XML fragment of one field, so an assertion checks the type and the
     * expression together. For example, field("2", "tw.local.customer") must appear as a single
     * unit.
     */
    private String field(String type, String expression) {
        return "<searchableField><type>" + type + "</type><expression><expression>" + expression
                + "</expression></expression></searchableField>";
    }

    @Test
    public void fixesTheTypesOfSearchableFieldsThenFindsNothingToFix() throws Exception {
        StandInDatabase db = new StandInDatabase(SCHEMA, "examples/ProcessServer-data.sql");
        String printed = run(db);
        assertTrue(printed, printed.contains("1 BPDs parsed"));
        assertTrue(printed, printed.contains("1 BPDs fixed"));
        String xml = bpd(db);
        assertTrue(xml, xml.contains(field("2", "tw.local.customer")));
        assertTrue(xml, xml.contains(field("3", "tw.local.amount")));
        assertTrue(xml, xml.contains(field("5", "tw.local.claim.priority")));
        assertTrue(xml, xml.contains(field("6", "tw.local.address.city")));
        assertTrue(printed, printed.contains("--Couldn't find matching variable for tw.local.region"));
        assertTrue(xml, xml.contains(field("1", "tw.local.region")));

        // A second run on the same database must find nothing to do and leave the XML
        // byte-for-byte equal to the first result.
        assertTrue(run(db).contains("No BPDs need to be fixed"));
        assertEquals(xml, bpd(db));
    }

    @Test
    public void warnsOfAPropertyPathThatTheClassLacks() throws Exception {
        StandInDatabase db = new StandInDatabase(SCHEMA, "examples/ProcessServer-data.sql");
        // Renaming the path in the stored XML to one the class lacks makes the type lookup fail,
        // so the field is left at type 1.
        db.sql("update lsw_bpd set data = replace(utf8tostring(data), 'tw.local.claim.priority', 'tw.local.claim.owner')");
        String printed = run(db);
        assertTrue(printed, printed.contains("NON-FATAL WARNING: missing type for expression: tw.local.claim.owner"));
        assertTrue(bpd(db).contains(field("1", "tw.local.claim.owner")));
    }

    @Test
    public void skipsWhatNoSnapshotOrDependencyHolds() throws Exception {
        StandInDatabase db = new StandInDatabase(SCHEMA, "examples/ProcessServer-data.sql");
        // These two edits stop the lookups for the class: the version's start sequence moves to
        // 20, and its reference gains a dependency prefix. The result is a warning for
        // claim.priority and no match for amount, while customer still gets type 2.
        db.sql("update lsw_po_versions set start_seq_num = 20 where po_version_id = 'bpd-claim-v1'");
        db.sql("update lsw_bpd set data = replace(utf8tostring(data), '/12.class-claim', 'dep-gone/12.class-claim')");
        String printed = run(db);
        assertTrue(printed, printed.contains("NON-FATAL WARNING: missing type for expression: tw.local.claim.priority"));
        assertTrue(printed, printed.contains("--Couldn't find matching variable for tw.local.amount"));
        assertTrue(bpd(db).contains(field("2", "tw.local.customer")));
    }

    @Test
    public void readsTheDBLoadBundleAndDecryptsItsPassword() throws Exception {
        // The database is created with password bpmSecret, so main can connect only if it gets
        // that password from the bundle. The connection is left open, and DB_CLOSE_DELAY keeps the
        // database alive for main.
        DriverManager.getConnection("jdbc:h2:mem:dbload;DB_CLOSE_DELAY=-1", "sa", "bpmSecret")
                .createStatement().execute("create table lsw_bpd (version_id varchar, name varchar, data blob)");
        // Cleared in finally so that other tests, which pass arguments, are not steered to the
        // bundle.
        System.setProperty("resourceBundleName", "TestDBLoad.properties");
        try {
            // main is called with no arguments, so every connection setting must come from the
            // bundle.
            String printed = run();
            assertTrue(printed, printed.contains("Using JDBC URL: jdbc:h2:mem:dbload;DB_CLOSE_DELAY=-1"));
            assertTrue(printed, printed.contains("No BPDs need to be fixed"));
        } finally {
            System.clearProperty("resourceBundleName");
        }
    }
}
