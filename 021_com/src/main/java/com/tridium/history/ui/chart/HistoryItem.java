/*
 * Holds the display settings for one charted history series: the history it refers to, the brush
 * to draw it with and the chart type. A new item starts as a red line chart, and list models
 * usually replace that brush with a default color. getHistory looks the series up again by id in
 * the space the caller passes in. copy gives an independent item that shares the same history,
 * brush and chart type values.
 */
package com.tridium.history.ui.chart;

import com.tridium.history.BHistory;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.util.BTypeSpec;

/**
 * HistoryItem holds the display settings for one charted history series.
 */
public class HistoryItem {


////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public HistoryItem(BIHistory history)
  {
    this.history = history;
    this.brush = BColor.red.toBrush();
    this.chartType = LineChart;
  }
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  public BIHistory getHistory(BHistorySpace historySpace)
  {
    // Only the id of the stored history is used, so the result comes from whatever space is passed
    // in.
    return historySpace.getHistory(history.getId());
  }
  
  public BBrush getBrush() { return brush; }
  public void setBrush(BBrush brush) { this.brush = brush; }
  
  public BTypeSpec getChartType() { return chartType; }
  public void setChartType(BTypeSpec chartType) { this.chartType = chartType; }
  
  public HistoryItem copy()
  {
    // The copy shares the history, brush and chart type objects, but later setter calls on one
    // item do not affect the other.
    HistoryItem copy = new HistoryItem(history);
    copy.brush = brush;
    copy.chartType = chartType;
    return copy;
  }
  
  public String toString()
  {
    // Uses the full display name context, so the label can hold more than the plain history name.
    return history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX);
  }

////////////////////////////////////////////////////////////////
// Static Utilities
////////////////////////////////////////////////////////////////

  static BTypeSpec ts(String n) 
  { 
    // Each constant below names a chart type in the chart module.
    return BTypeSpec.make("chart", n); 
  }
  
  public static final BTypeSpec LineChart = ts("LineChart");
  public static final BTypeSpec AreaChart = ts("AreaChart");
  public static final BTypeSpec BarChart = ts("BarChart");
  public static final BTypeSpec PieChart = ts("PieChart");
  public static final BTypeSpec StackedBarChart = ts("StackedBarChart");
  public static final BTypeSpec DiscreteLineChart = ts("DiscreteLineChart");
  public static final BTypeSpec DiscreteAreaChart = ts("DiscreteAreaChart");
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BIHistory history; 
  private BBrush brush;
  private BTypeSpec chartType;
  
}
