package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BScrollBar;

/**
 * Paint hooks for ScrollBar widgets; each theme (curium, custom, palladium) implements them.
 */
public interface ScrollBarTheme
    extends WidgetTheme
{
  /**
   * Thickness across the bar, the same whatever its length.
   */
  double getFixedWidth();

  /**
   * arrowDir is the way the arrow points; isPressed selects the held look.
   */
  void paintButton(Graphics g, BScrollBar bar, RectGeom button, int arrowDir, boolean isPressed);

  void paintTrack(Graphics g, BScrollBar bar, RectGeom track);

  void paintThumb(Graphics g, BScrollBar bar, RectGeom thumb);
}
