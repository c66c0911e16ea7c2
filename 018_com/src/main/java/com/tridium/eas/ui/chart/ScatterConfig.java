package com.tridium.eas.ui.chart;

/**
  * ScatterConfig is marker class.
  *
  */
public interface ScatterConfig extends ChartConfig
{
}
