package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * PieConfig supports border color of pie slices.
 *
 */
public interface PieConfig extends ChartConfig {
  /**
   * Color drawn around each slice. Returning null means slices are drawn without borders.
   */
  public Color getBorderColor();
}
