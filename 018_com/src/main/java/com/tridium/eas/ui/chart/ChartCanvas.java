package com.tridium.eas.ui.chart;

import javax.swing.JComponent;

/**
 * The drawing of one series of a chart: the chart area lays its canvases over each other, and
 * each paints its series (from the chart's model, by its id) with its config's colors, scaled by
 * the axes the chart gave it.
 */
public abstract class ChartCanvas extends JComponent
{
  /**
   * Holds only the chart and the series id. The series and config are looked up through the model
   * on each call, never stored here.
   */
  public ChartCanvas(Chart chart, Id seriesId)
  {
    this.chart = chart;
    this.seriesId = seriesId;
  }

  public Chart getChart() { return chart; }

  public Id getSeriesId() { return seriesId; }

  public Series getSeries()
  {
    // Fetched from the model on each call, so a series replaced in the model under the same id is
    // picked up.
    return chart.getModel().getSeries(seriesId);
  }

  public ChartConfig getConfig()
  {
    return chart.getModel().getChartConfig(seriesId);
  }

  public Axis getXAxis() { return xAxis; }

  public void setXAxis(Axis xAxis) { this.xAxis = xAxis; }

  public Axis getYAxis() { return yAxis; }

  public void setYAxis(Axis yAxis) { this.yAxis = yAxis; }

  /**
   * Whether the canvas is drawn against axes (a pie is not).
   */
  public boolean requiresAxes()
  {
    return true;
  }

  /**
   * Whether the values of a row stack, so that the value axis spans the row totals.
   */
  public boolean useRowTotals()
  {
    return false;
  }

  private final Chart chart;
  private final Id seriesId;
  /**
   * Both axes stay null until the chart calls setXAxis and setYAxis.
   */
  private Axis xAxis;
  private Axis yAxis;
}
