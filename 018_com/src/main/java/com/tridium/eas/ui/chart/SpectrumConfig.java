package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * The colors of a spectrum chart: values at the low value or below take the low color, at the high
 * value or above the high color, and those between blend through the middle color.
 */
public interface SpectrumConfig
    extends ChartConfig
{
  public Color getHighColor();
  /**
   * Float values, widened to double in SpectrumCanvas.colorOf. When low equals high there is no
   * blend, only the low or high color.
   */
  public float getHighValue();
  public Color getMiddleColor();
  public Color getLowColor();
  public float getLowValue();
}
