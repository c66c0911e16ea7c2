/*
 * Wraps one final reference to a LiveChartSeries, set once at construction.
 */
package com.tridium.history.ui.chart;

final class LiveChartSeriesClosure
{
  LiveChartSeriesClosure(LiveChartSeries owner)
  {
    this.owner = owner;
  }
  
  final LiveChartSeries owner;
}
