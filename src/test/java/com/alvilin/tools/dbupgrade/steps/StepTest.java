package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.StandInDatabase;
import com.alvilin.tools.dbupgrade.UpgradeContext;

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

    protected static void version(StandInDatabase db, String version) throws Exception {
        db.sql("update lsw_system_schema set propvalue = '" + version + "'");
    }
}
