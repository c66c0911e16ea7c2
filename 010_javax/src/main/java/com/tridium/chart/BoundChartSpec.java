/*
 * ChartSpec that also carries a BChartBinding alongside the series and the optional axes it passes
 * to the ChartSpec constructors. getBinding returns the binding given at construction.
 */
package com.tridium.chart;

import javax.baja.chart.BAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.Series;
import javax.baja.chart.binding.BChartBinding;

/**
 * ChartSpec for binding.
 */

public class BoundChartSpec extends ChartSpec
{
  public BChartBinding getBinding()
  {
    return binding;
  }

  public BoundChartSpec(BChartBinding binding, Series series)
  {
    super(series);
    this.binding = binding;
  }

  /**
   * The x and y axes go straight to ChartSpec; the binding is stored here either way.
   */
  public BoundChartSpec(BChartBinding binding, Series series, BAxis xAxis, BAxis yAxis)
  {
    super(series, xAxis, yAxis);
    this.binding = binding;
  }

  //////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////

  private BChartBinding binding;
}
