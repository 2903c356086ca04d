/*
 * Tests two steps that read toolkit.twx from the imports folder under was.install.root.
 * UpdateManagedAsset writes one file of the package into the managed asset version current at the
 * package's snapshot. UpdatePO writes data taken by XPath from one package object into a report
 * row. The before method builds both the zip and the database rows these steps resolve through:
 * snapshot snap-tk maps to branch-tk at sequence 10.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.client.persistence.common.POType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportPackageStepsTest extends StepTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /**
     * The XPath picks the page by its name attribute, so the Overview page must be passed over.
     */
    private static final String REPORT = "<teamworks><report name=\"PM Process Analysis\">"
            + "<ReportPage name=\"Overview\"><reportPageId>15.page-overview</reportPageId><data>other</data></ReportPage>"
            + "<ReportPage name=\"My Team Performance\"><reportPageId>15.page-team</reportPageId><data>team chart</data></ReportPage>"
            + "</report></teamworks>";

    @Before
    public void packageAndRows() throws Exception {
        // The steps find the imports folder from this property, so it points at the temporary
        // folder.
        System.setProperty("was.install.root", root.getRoot().getPath());
        File imports = new File(root.getRoot(), "BPM/Lombardi/imports");
        imports.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(imports, "toolkit.twx")))) {
            // The manifest maps object ids to names and types, and file ids to paths in the zip.
            // CoachDesigner.xsl is found through the file entry that shares its object's id.
            entry(zip, "META-INF/package.xml", "<package><target><snapshot id=\"2064.snap-tk\"/></target><objects>"
                    + "<object id=\"61.asset-xsl\" name=\"CoachDesigner.xsl\" type=\"managedAsset\"/>"
                    + "<object id=\"15.report-pm\" name=\"PM Process Analysis\" type=\"report\"/>"
                    + "</objects><files><file id=\"61.asset-xsl\" path=\"files/CoachDesigner.xsl\"/></files></package>");
            entry(zip, "files/CoachDesigner.xsl", "<xsl:stylesheet/>");
            entry(zip, "objects/15.report-pm.xml", REPORT);
        }
        ps.sql("insert into lsw_snapshot (snapshot_id, branch_id, seq_num) values ('snap-tk', 'branch-tk', 10)");
        // asset-v1 covers sequences 1 to 5 and asset-v2 is open from 5. At the snapshot's sequence
        // 10, only asset-v2 and page-v2 are current.
        ps.sql("insert into lsw_po_versions values ('asset-v1', 'asset-xsl', 61, 'branch-tk', 1, 5),"
                + " ('asset-v2', 'asset-xsl', 61, 'branch-tk', 5, null), ('page-v2', 'page-team', 15, 'branch-tk', 5, null)");
        ps.sql("insert into lsw_managed_asset values ('asset-xsl', 'asset-v1', 'data-v1', 0), ('asset-xsl', 'asset-v2', 'data-v2', 0)");
        ps.sql("insert into lsw_report values ('page-team', 'page-v2', null)");
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Returns asset-v2's length and data as "length:text". The inner join yields null when no data
     * row is linked.
     */
    private String asset() throws Exception {
        return ps.text("select length || ':' || utf8tostring(asset_data) from lsw_managed_asset a"
                + " join lsw_managed_asset_data d on a.asset_uuid = d.asset_data_id where a.version_id = 'asset-v2'");
    }

    @Test
    public void writesTheAssetOfThePackagesSnapshotInsertingOrUpdatingItsData() throws Exception {
        new UpdateManagedAsset("toolkit.twx", "CoachDesigner.xsl").execute(ctx);
        // 17 is the UTF-8 byte length of "<xsl:stylesheet/>".
        assertEquals("17:<xsl:stylesheet/>", asset());
        ps.sql("update lsw_managed_asset_data set asset_data = 'old'");
        // The second run must overwrite the existing data row rather than add one, and asset-v1
        // keeps length 0.
        new UpdateManagedAsset("toolkit.twx", "CoachDesigner.xsl").execute(ctx);
        assertEquals("17:<xsl:stylesheet/>", asset());
        assertEquals("1", ps.text("select count(*) from lsw_managed_asset_data"));
        assertEquals("0", ps.text("select length from lsw_managed_asset where version_id = 'asset-v1'"));
    }

    @Test
    public void changesNothingWithoutThePackageOrTheAsset() throws Exception {
        // An asset name absent from the package and a missing package both return quietly and
        // leave no data row.
        new UpdateManagedAsset("toolkit.twx", "integration.jar").execute(ctx);
        new UpdateManagedAsset("no-such.twx", "CoachDesigner.xsl").execute(ctx);
        assertNull(asset());
    }

    @Test
    public void writesTheReportPageDataTakenByXPath() throws Exception {
        UpdatePO step = new UpdatePO("toolkit.twx", POType.Report, "PM Process Analysis", new XPathDataExtractor(
                "REPORT_PAGE_ID", "DATA", "/teamworks/report/ReportPage[@name='My Team Performance']/reportPageId",
                "/teamworks/report/ReportPage[@name='My Team Performance']/data"));
        // With page-v2 gone the step finds no current row to write, so data stays null.
        // Reinserting it lets the next run store the extracted text.
        ps.sql("delete from lsw_po_versions where po_version_id = 'page-v2'");
        step.execute(ctx);
        assertNull(ps.text("select data from lsw_report"));
        ps.sql("insert into lsw_po_versions values ('page-v2', 'page-team', 15, 'branch-tk', 5, null)");
        step.execute(ctx);
        assertEquals("team chart", ps.text("select utf8tostring(data) from lsw_report"));
    }
}
