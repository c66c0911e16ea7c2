package com.tridium.history.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The history views (issue 7), through the part's own code as the runtime loads it.
 */
public class HistoryViewJobTest
{
  @Test public void tableAndChartViewsShowTheValuesAnExtensionRecorded() throws Throwable
  {
    String report = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryViewJobs", "viewsShowRecordedValues");
    System.out.print(report);
    assertTrue(report, report.contains("table: 4 rows"));
    assertTrue(report, report.contains("chart: LineChart"));
  }

  @Test public void extensionManagerAndDeviceHistoriesOpenInTheShell() throws Throwable
  {
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String report = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryViewJobs", "managerViews");
    assertTrue(report, report.contains("extensions: 1\n"));
    assertTrue(report, report.contains("tags: zone\n"));
    assertTrue(report, report.matches("(?s).*device history:DeviceHistoriesView:[^\n]* /demo/fanCoil.*"));
  }
}
