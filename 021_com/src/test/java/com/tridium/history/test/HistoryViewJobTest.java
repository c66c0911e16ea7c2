package com.tridium.history.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The history views, through the part's own code as the runtime loads it.
 */
public class HistoryViewJobTest
{
  @Test public void tableAndChartViewsShowTheValuesAnExtensionRecorded() throws Throwable
  {
    String report = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryViewJobs", "viewsShowRecordedValues");
    // Printed so the report shows in the test output even when the test passes.
    System.out.print(report);
    assertTrue(report, report.contains("table: 4 rows"));
    assertTrue(report, report.contains("chart: LineChart"));
  }

  @Test public void extensionManagerAndDeviceHistoriesOpenInTheShell() throws Throwable
  {
    // The test is skipped, not failed, where there is no display.
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String report = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryViewJobs", "managerViews");
    assertTrue(report, report.contains("extensions: 1\n"));
    assertTrue(report, report.contains("tags: zone\n"));
    // (?s) lets .* cross lines. The device histories view must name the device /demo/fanCoil.
    assertTrue(report, report.matches("(?s).*device history:DeviceHistoriesView:[^\n]* /demo/fanCoil.*"));
  }

  @Test public void menuAgentAndPathBarAgentServeARecordedHistory() throws Throwable
  {
    String r = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryViewJobs", "menuAndPathBarOfARecordedHistory");
    // the history's own menu: its views, copy and export (no display name command: the history is
    // local, not in a fox session)
    assertTrue(r, r.startsWith("menu history:HistoryMenuAgent: [Views > History Chart; History Table; "));
    assertTrue(r, r.contains("History Editor;") && r.contains("] [Copy] [Export...]\n"));
    // one path bar segment for the space, the device and the history
    assertTrue(r, r.contains("\npath bar history:HistoryPA: [history local:|history:] [demo local:|history:/demo] [zoneTemp local:|history:/demo/zoneTemp]\n"));
  }

  @Test public void webViewsDrawTheTableAndChartOfARecordedHistory() throws Throwable
  {
    String r = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryHxJobs", "hxViewsOfARecordedHistory");
    // The report is split at its section headers in the order table, chart, chart builder. A
    // missing header makes substring throw.
    String table = r.substring(0, r.indexOf("== history:HxHistoryChart "));
    String chart = r.substring(r.indexOf("== history:HxHistoryChart "), r.indexOf("== history:HxHistoryChartBuilder"));
    String builder = r.substring(r.indexOf("== history:HxHistoryChartBuilder"));
    // the table's rows are drawn into its canvas: the start record and the three values
    assertTrue(table, table.startsWith("== history:HxHistoryTable 200\n<!DOCTYPE html>"));
    // The values appear with two decimals: the table holds the start record and the three values.
    assertTrue(table, table.contains("\"4 records\"") && table.contains("\"21.50\"") && table.contains("\"23.25\"") && table.contains("\"19.75\""));
    // the chart pane is drawn into a canvas of its own by the chart's px agent
    assertTrue(chart, chart.contains("<canvas") && chart.contains("g.fillRect(") && chart.contains("DynamicTimeRangeFE"));
    // the chart builder's page asks for jQuery (shipped in the hx module) and edits a time range
    assertTrue(builder, builder.contains("/module/hx/jquery/jquery.min.js") && builder.contains("name='timeRange.timeRangeEdito"));
  }
}
