/*
 * Tests two chart upgrade steps against the ps database. Each test inserts layout or report chart
 * rows, checks that shouldExecute is false until the schema version is set to 7.5.0, runs execute,
 * and reads the rows back as text. The first test covers NetCharts CDL text, the old converters
 * renderer package and a row of another layout type. The second covers dial series types inside
 * report chart XML.
 */
package com.alvilin.tools.dbupgrade.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChartConversionTest extends StepTest {

    /**
     * Reads one layout's data back as text through utf8tostring. The id is pasted into the SQL, so
     * it must hold no quote.
     */
    private String layout(String id) throws Exception {
        return ps.text("select utf8tostring(layout_data) from lsw_layout where layout_id = '" + id + "'");
    }

    @Test
    public void convertsNetChartsCdlAndTheOldPackageToJViewsAt750() throws Exception {
        ps.sql("insert into lsw_layout values ('cdl', 'Sales', 'chart', 'Header = (\"Sales\", black);\nChartType = BAR;')");
        ps.sql("insert into lsw_layout values ('old', 'Costs', 'chart', 'chart { renderer: com.alvilin.core.chart.converters.Bar; }')");
        ps.sql("insert into lsw_layout values ('css', 'Trend', 'chart', 'chart { renderer: com.alvilin.core.chart.jviews.Line; }')");
        ps.sql("insert into lsw_layout values ('form', 'Form', 'coach', 'Header = x;')");
        ConvertNetChartsToJViews step = new ConvertNetChartsToJViews();
        assertFalse(step.shouldExecute(ctx));
        version(ps, "7.5.0");
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        // Each CDL "Name = value;" line becomes a "Name: value;" declaration inside one chart
        // rule, with no comment lines and no indent. The coach row below keeps its CDL-looking
        // text because its type is not chart.
        assertEquals("chart {\nHeader: (\"Sales\", black);\nChartType: BAR;\n}\n", layout("cdl"));
        assertEquals("chart { renderer: com.alvilin.core.chart.jviews.Bar; }", layout("old"));
        assertEquals("chart { renderer: com.alvilin.core.chart.jviews.Line; }", layout("css"));
        assertEquals("Header = x;", layout("form"));
    }

    @Test
    public void rebindsDialChartsToLinesAndBarsAt750() throws Exception {
        ps.sql("insert into lsw_report_chart values ('dial', '<chart><series type=\"dialHand\"/><series type=\"dialSector\"/></chart>')");
        ps.sql("insert into lsw_report_chart values ('pie', '<chart><series type=\"pie\"/></chart>')");
        ConvertDialChartBindings step = new ConvertDialChartBindings();
        assertFalse(step.shouldExecute(ctx));
        version(ps, "7.5.0");
        assertTrue(step.shouldExecute(ctx));
        step.execute(ctx);
        // Both dial types are renamed: dialHand becomes line and dialSector becomes bar. The pie
        // chart is left as it was.
        assertEquals("<chart><series type=\"line\"/><series type=\"bar\"/></chart>",
                ps.text("select utf8tostring(data) from lsw_report_chart where report_chart_id = 'dial'"));
        assertEquals("<chart><series type=\"pie\"/></chart>",
                ps.text("select utf8tostring(data) from lsw_report_chart where report_chart_id = 'pie'"));
    }
}
