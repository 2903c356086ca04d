/*
 * Base for the step tests. Before each test it builds the process server and performance databases
 * from their SQL scripts and creates a new UpgradeContext; after each test it clears the two
 * administrative system properties that ResetDBPassword reads. Helpers set the schema version the
 * steps compare against and verify a stored password digest.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.StandInDatabase;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.After;
import org.junit.Before;

/** Steps run through an UpgradeContext set to fresh stand-in databases. */
public abstract class StepTest {
    protected StandInDatabase ps;
    protected StandInDatabase pdw;
    protected UpgradeContext ctx;

    @Before
    public void standIn() throws Exception {
        ps = new StandInDatabase("stubs/bpmdb/ProcessServer.sql").pointAs("ProcessServer");
        pdw = new StandInDatabase("stubs/bpmdb/PerformanceDW.sql").pointAs("PerformanceServer");
        ctx = new UpgradeContext();
    }

    @After
    public void clearSettings() {
        System.clearProperty("administrative.username");
        System.clearProperty("administrative.password");
    }

    /**
     * Sets the version in every row of lsw_system_schema. shouldExecute in the step tests turns
     * true only after this call.
     */
    protected static void version(StandInDatabase db, String version) throws Exception {
        db.sql("update lsw_system_schema set propvalue = '" + version + "'");
    }

    /** whether the user's stored password is the key derived from this password and its salt */
    protected boolean isPassword(String user, String password) throws Exception {
        // The stored value is Base64 of a 16-byte salt followed by the key. The key is recomputed
        // with PBKDF2 using HMAC-SHA256, 65536 iterations and a 256-bit length, then compared byte
        // for byte.
        byte[] stored = Base64.getDecoder().decode(ps.text("select passwd from lsw_usr where user_name = '" + user + "'"));
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                password.toCharArray(), Arrays.copyOf(stored, 16), 65536, 256)).getEncoded();
        return Arrays.equals(key, Arrays.copyOfRange(stored, 16, stored.length));
    }
}
