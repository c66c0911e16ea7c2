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
    assertEquals(report, 6, report.split("\n").length);
  }
}
