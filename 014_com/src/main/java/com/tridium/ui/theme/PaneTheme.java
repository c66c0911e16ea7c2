package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BPane;

/**
 * Paint hooks for Pane widgets; each theme (curium, custom, palladium) implements them.
 */
public interface PaneTheme
    extends WidgetTheme
{
  /**
   * Fills the pane behind its children.
   */
  void paintBackground(Graphics g, BPane pane);
}
