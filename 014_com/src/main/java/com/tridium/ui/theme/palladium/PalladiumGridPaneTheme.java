/*
 * Supplies the band brush for grid panes and falls back to a fixed default brush when the pane has
 * none.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.GridPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.pane.BGridPane;

/**
 * PalladiumGridPaneTheme.
 */
public class PalladiumGridPaneTheme
  extends PalladiumWidgetTheme
    implements GridPaneTheme

{
  public BBrush getBandBrush (BGridPane pane)
  {
    BBrush brush = pane.getBandBrush();
    // Both a missing brush and a null brush select the default.
    if (brush == null || brush.isNull()) return DEFAULT_BAND_BRUSH;
    return brush;
  }

  private static final BBrush DEFAULT_BAND_BRUSH = BColor.make(190, 190, 190).toBrush();
}
