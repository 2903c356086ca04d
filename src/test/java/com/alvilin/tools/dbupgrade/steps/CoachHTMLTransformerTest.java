/*
 * Tests CoachHTMLTransformer, which regenerates each CoachDesignerHTML coach resource from the
 * CoachDesignerXML resource of the same coach. Each resource is a lsw_po_versions row with a start
 * and end sequence number plus a lsw_coach_resource row. The tests check three things: each HTML
 * version is paired with the XML version valid at the same time, the XML is left unchanged, and
 * XML that does not parse leaves the HTML untouched.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoachHTMLTransformerTest extends StepTest {

    /**
     * Inserts a version row in branch b1 and its resource under the same id. A null end is
     * concatenated as the literal null, which leaves the version open.
     */
    private void resource(String versionId, String name, long start, Long end, String data) throws Exception {
        ps.sql("insert into lsw_po_versions values ('" + versionId + "', 'coach', 7, 'b1', " + start + ", " + end + ")");
        ps.sql("insert into lsw_coach_resource values ('" + versionId + "', 'coach', '" + name + "', '" + data + "')");
    }

    /**
     * The section title shows up as the legend of the generated HTML, so each test can tell which
     * XML version produced it.
     */
    private String coach(String title) {
        return "<coach name=\"Review\"><section title=\"" + title + "\"><field label=\"Amount\" binding=\"tw.local.amount\"/></section></coach>";
    }

    @Test
    public void rewritesEachHtmlVersionFromItsXmlVersion() throws Exception {
        version(ps, "7.0.1");
        resource("xml-1", "CoachDesignerXML", 1, 5L, coach("First"));
        resource("html-1", "CoachDesignerHTML", 1, 5L, "<html>old</html>");
        resource("xml-2", "CoachDesignerXML", 5, null, coach("Second"));
        resource("html-2", "CoachDesignerHTML", 5, null, "<html>old</html>");
        CoachHTMLTransformer step = new CoachHTMLTransformer();
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        String first = ps.text("select utf8tostring(resource_data) from lsw_coach_resource where version_id = 'html-1'");
        assertTrue(first, first.contains("<legend>First</legend>"));
        assertTrue(first, first.contains("<input name=\"tw.local.amount\""));
        String second = ps.text("select utf8tostring(resource_data) from lsw_coach_resource where version_id = 'html-2'");
        assertTrue(second, second.contains("<legend>Second</legend>"));
        assertEquals(coach("First"), ps.text("select utf8tostring(resource_data) from lsw_coach_resource where version_id = 'xml-1'"));
    }

    @Test
    public void rewritesAnHtmlVersionFromTheXmlVersionOfItsTime() throws Exception {
        // Only xml-2 starts at 5 like html-2, so the legend must read Second even though xml-1
        // also exists. No version is set, so execute runs without shouldExecute being consulted.
        resource("xml-1", "CoachDesignerXML", 1, 5L, coach("First"));
        resource("xml-2", "CoachDesignerXML", 5, null, coach("Second"));
        resource("html-2", "CoachDesignerHTML", 5, null, "<html>old</html>");
        new CoachHTMLTransformer().execute(ctx);
        String html = ps.text("select utf8tostring(resource_data) from lsw_coach_resource where version_id = 'html-2'");
        assertTrue(html, html.contains("<legend>Second</legend>"));
    }

    @Test
    public void skipsACoachWhoseXmlDoesNotParse() throws Exception {
        resource("xml-1", "CoachDesignerXML", 1, null, "<coach");
        resource("html-1", "CoachDesignerHTML", 1, null, "<html>old</html>");
        new CoachHTMLTransformer().execute(ctx);
        assertEquals("<html>old</html>", ps.text("select utf8tostring(resource_data) from lsw_coach_resource where version_id = 'html-1'"));
    }
}
