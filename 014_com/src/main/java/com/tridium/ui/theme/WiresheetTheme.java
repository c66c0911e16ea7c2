package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

/**
 * Paint hooks for Wiresheet widgets; each theme (curium, custom, palladium) implements them.
 */
public interface WiresheetTheme
    extends WidgetTheme
{
  /**
   * Each group hands out getters that take the stylable, so values can differ from one widget to
   * another.
   */
  Canvas canvas();

  Thumbnail thumbnail();

  Glyph glyph();

  /** Colors of the wire sheet background. */
  interface Canvas
  {
    /**
     * Fill behind the wire sheet for s.
     */
    BBrush getBackground(IStylable s);

    BBrush getGridColor(IStylable s);

    BBrush getOutline(IStylable s);
  }

  /** Colors of the overview thumbnail. */
  interface Thumbnail
  {
    /**
     * Fill of the overview thumbnail for s.
     */
    BBrush getBackground(IStylable s);

    BBrush getForeground(IStylable s);

    BBrush getOutline(IStylable s);
  }

  /** Colors and fonts of a component glyph. */
  interface Glyph
  {
    /**
     * Fill behind a selected glyph for s.
     */
    BBrush getSelectionBackground(IStylable s);

    BBrush getSelectionForeground(IStylable s);

    BFont getTitleFont(IStylable s);

    BFont getSubtitleFont(IStylable s);

    BFont getFont(IStylable s);

    BBrush getOutline(IStylable s);

    BBrush getBackground(IStylable s);

    BBrush getFontColor(IStylable s);
  }
}
