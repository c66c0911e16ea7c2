package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * Adds bar-specific styling to the common chart configuration.
 */
public interface BarConfig
    extends ChartConfig
{
////////////////////////////////////////////////////////////////
// Chart Element Colors
////////////////////////////////////////////////////////////////
	
  /**
   * Color of the outline drawn around the bars.
   * Return null for no border.
   */
  public Color getBorderColor();
}
