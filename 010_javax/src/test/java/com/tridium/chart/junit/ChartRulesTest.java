package com.tridium.chart.junit;

import org.junit.Test;

/**
 * The rules the charts rest on.
 */
public class ChartRulesTest
{
  @Test public void numericAxesScaleToTheirValuesWithRoundTicks() throws Throwable
  {
    TestHome.run("chart", "ChartRules", "axisScaling");
  }
}
