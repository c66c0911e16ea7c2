/*
 * Supplies grid panes with their band brush, using the pane's own brush when it has one.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.GridPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.pane.BGridPane;

/**
 * CuriumGridPaneTheme is used by all grid panes in the Curium Theme.
 */
public class CuriumGridPaneTheme extends CuriumWidgetTheme implements GridPaneTheme
{
  public CuriumGridPaneTheme()
  {
  }

//////////////////////////////////////////////////////////////////////////
// BGridPane Theme
//////////////////////////////////////////////////////////////////////////

  public BBrush getBandBrush(BGridPane gp)
  {
    BBrush bandBrush = gp.getBandBrush();
    // Both a missing brush and a null brush fall back to a mid-grey of 190, 190, 190.
    if (bandBrush == null || bandBrush.isNull()) return DEFAULT_BAND_BRUSH;
    return bandBrush;
  }

  private static final BBrush DEFAULT_BAND_BRUSH = BColor.make(190, 190, 190).toBrush();
}
