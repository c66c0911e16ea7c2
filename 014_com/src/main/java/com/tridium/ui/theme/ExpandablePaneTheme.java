package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

/**
 * Paint hooks for ExpandablePane widgets; each theme (curium, custom, palladium) implements them.
 */
public interface ExpandablePaneTheme
    extends PaneTheme
{
  /**
   * opened and pressed pick the look for the expanded and the held states.
   */
  void paintButton(Graphics g, BWidget button, RectGeom geom, boolean opened, boolean pressed);

  double getExpanderWidth();
}
