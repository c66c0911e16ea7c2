package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.ui.BSeparator;

/**
 * Paint hooks for Separator widgets; each theme (curium, custom, palladium) implements them.
 */
public interface SeparatorTheme
    extends WidgetTheme
{
  /**
   * Thickness of the separator.
   */
  double getFixedWidth(BSeparator w);

  void paintSeparator(Graphics g, BSeparator w);
}
