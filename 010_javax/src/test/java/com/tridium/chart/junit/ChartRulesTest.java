package com.tridium.chart.junit;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The rules the charts rest on.
 */
public class ChartRulesTest
{
  @Test public void numericAxesScaleToTheirValuesWithRoundTicks() throws Throwable
  {
    // Each test runs its ChartRules method through the module loader; a failed assertion in that
    // method fails the test.
    ModuleTestHome.run("chart", "com.tridium.chart.junit.ChartRules", "axisScaling");
  }

  @Test public void timeAxesStepTheirTicksByARoundIncrementForTheSpan() throws Throwable
  {
    ModuleTestHome.run("chart", "com.tridium.chart.junit.ChartRules", "timeAxisScaling");
  }

  @Test public void areaChartPaintsWithASeriesThatHasNoRows() throws Throwable
  {
    ModuleTestHome.run("chart", "com.tridium.chart.junit.ChartRules", "areaChartSkipsAnEmptySeries");
  }

  @Test public void exportJoinsTheSeriesOnTheirXValues() throws Throwable
  {
    ModuleTestHome.run("chart", "com.tridium.chart.junit.ChartRules", "exportJoinsSeriesOnX");
  }
}
