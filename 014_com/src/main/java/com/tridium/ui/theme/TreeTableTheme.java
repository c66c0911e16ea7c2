package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;

/**
 * Paint hooks for TreeTable widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TreeTableTheme
    extends TableTheme
{
  BBrush getGroupBackground();

  /**
   * Indent for a row at the given tree depth.
   */
  double getIndent(int level);

  double getExpanderWidth();

  double getExpanderHeight();

  /**
   * Draws the expander with its top left corner at x, y.
   */
  void paintExpander(Graphics g, double x, double y, boolean selected, int connecting, boolean expanded);

  /**
   * Fills rect behind a group row.
   */
  void paintGroupBackground(Graphics g, RectGeom rect);
}
