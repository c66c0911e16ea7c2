package com.tridium.ui.theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BToolBar;

/**
 * Paint hooks for ToolBar widgets; each theme (curium, custom, palladium) implements them.
 */
public interface ToolBarTheme
    extends WidgetTheme
{
  /**
   * Takes no tool bar, so every tool bar gets the same insets.
   */
  BInsets getInsets();

  double getGap();

  /**
   * Amount the tool bar scrolls per step.
   */
  double getScrollSpeed();

  void paintBackground(Graphics g, BToolBar toolBar);
}
