package com.tridium.ui.theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BMenu;

/**
 * Paint hooks for Menu widgets; each theme (curium, custom, palladium) implements them.
 */
public interface MenuTheme
    extends WidgetTheme
{
  BInsets getInsets();

  /**
   * Opacity of the menu frame.
   */
  float getFrameOpacity();

  void paintBackground(Graphics g, BMenu menu);
}
