package com.tridium.chart.junit;

import static org.junit.Assert.*;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the chart part, each through the part's own code as the runtime loads it.
 */
public class ChartJobTest
{
  @Test public void chartTestMainsOpenTheirCharts() throws Throwable
  {
    String report = (String)ModuleTestHome.run("chart", "com.tridium.chart.junit.ChartJobs", "openCharts");
    System.out.print(report);
    // Six mains run, so the report has exactly one line per main.
    assertEquals(report, 6, report.split("\n").length);
  }

  @Test public void resourceManagerShowsTheReportOfAStationOverItsSession() throws Throwable
  {
    String report = (String)ModuleTestHome.run("chart", "com.tridium.chart.junit.ChartJobs", "resourceManagerOnASession");
    // The text before the marker is the first report; the text after it is the report read after
    // the view polled again.
    String[] polls = report.split("after polling:\n");
    assertTrue(report, polls[0].startsWith("chart:ResourceManager\ncpu.usage = ") && polls[0].contains("\nengine.scan.peak = "));
    // the station's uptime as its first report gave it, then as the view's thread polled it again
    String first = polls[0].substring(polls[0].indexOf("time.uptime = ")), later = polls[1].substring(polls[1].indexOf("time.uptime = "));
    // A changed uptime shows the view's thread fetched a new report from the station.
    assertNotEquals(report, first, later);
  }
}
