/*
 * Line-chart settings: the stroke to draw with and whether lines step.
 */
package com.tridium.eas.ui.chart;

import java.awt.Stroke;

public
    interface LineConfig
  extends
    ChartConfig
{
  public Stroke getStroke();

  public boolean isDiscrete();
}
