package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BMenuBar;

/**
 * Paint hooks for MenuBar widgets; each theme (curium, custom, palladium) implements them.
 */
public interface MenuBarTheme
    extends WidgetTheme
{
  /**
   * Bar insets surround the whole bar; item insets surround each item.
   */
  BInsets getBarInsets();

  BInsets getItemInsets();

  BFont getItemFont(BMenuBar menuBar);

  /**
   * The same state value feeds the text offset and the item background, so all three must agree on
   * its meaning.
   */
  BBrush getItemTextBrush(int state, BMenuBar menuBar);

  Point getItemTextOffset(int state);

  void paintItemBackground(Graphics g, BMenuBar menuBar, RectGeom r, int state);

  void paintBackground(Graphics g, BMenuBar menuBar);
}
