package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * ValueColors interface provides a way for clients to retrieve Colors based
 * on position in a Series of values.
 */
public interface ValueColors
{

  /**
   * Returns the color to use when drawing a value from its position in the series.
   */
  public Color getValueColor(int index);

}
