package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BSlider;

/**
 * Paint hooks for Slider widgets; each theme (curium, custom, palladium) implements them.
 */
public interface SliderTheme
    extends WidgetTheme
{
  /**
   * Thickness across the track.
   */
  double getFixedWidth(BSlider w);

  /**
   * Extent of the thumb along the track.
   */
  double getThumbWidth(BSlider w);

  void paintTrack(Graphics g, BSlider w, RectGeom track);

  void paintThumb(Graphics g, BSlider w, RectGeom thumb);
}
