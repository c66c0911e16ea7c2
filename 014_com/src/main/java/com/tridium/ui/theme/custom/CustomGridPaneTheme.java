/*
 * Supplies a grid pane's band brush by trying three sources in order: the pane's own brush, then
 * the "band-color" style value, then a fixed gray of (190,190,190). A null or null-valued brush at
 * any step falls through to the next.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.GridPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.pane.BGridPane;

/**
 * Custom implementation of GridPaneTheme.
 */
public class CustomGridPaneTheme
    extends CustomWidgetTheme implements GridPaneTheme
{
  public String getNSSSelector() { return "pane grid-pane"; }

  /**
   * Get the grid band Brush.
   */
  public BBrush getBandBrush(BGridPane pane)
  {
    BBrush brush = pane.getBandBrush();
    if (brush == null || brush.isNull())
    {
      brush = (BBrush)select(pane, "band-color");
      if (brush == null || brush.isNull())
        brush = DEFAULT_BAND_BRUSH;
    }
    return brush;
  }

  private static final BBrush DEFAULT_BAND_BRUSH =
    BColor.make(190,190,190).toBrush();
}
