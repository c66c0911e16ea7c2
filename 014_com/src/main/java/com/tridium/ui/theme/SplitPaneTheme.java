/*
 * Adds split-pane hooks that paint a divider within given bounds, using its orientation and
 * selection state, and that paint a focus indicator.
 */
package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.pane.BSplitPane;

public interface SplitPaneTheme
    extends
    PaneTheme
{
  void paintDivider(Graphics g, BSplitPane parent, RectGeom bounds, boolean isVertical, boolean selected);
  
  void paintFocus(Graphics g, RectGeom bounds);
}
