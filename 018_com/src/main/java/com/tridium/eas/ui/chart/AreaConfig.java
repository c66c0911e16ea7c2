package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * AreaConfig returns the per-area line drawing configuration.
 */
public interface AreaConfig extends LineConfig
{
  /**
   * Return the line color for the specified index.
   */
  public Color getLineColor(int i);
}
