package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

/**
 * Paint hooks for Tree widgets; each theme (curium, custom, palladium) implements them.
 */
public interface TreeTheme
    extends WidgetTheme
{
  BFont getFont(BWidget widget);

  BBrush getForeground(BWidget widget);

  BBrush getBackground(BWidget widget);

  /**
   * Insets shared by every tree; the overload below can vary them per widget.
   */
  BInsets getInsets();

  BInsets getInsets(BWidget widget);

  BBrush getConnectingBrush(BWidget widget);

  double getExpanderWidth();

  double getExpanderHeight();

  /**
   * True if one point lies within the expander drawn at the other.
   */
  boolean inExpander(double x, double y, double xx, double yy);

  /**
   * Same as the overload below, without the selected state.
   */
  void paintExpander(Graphics g, BWidget widget, double x, double y, boolean expanded);

  void paintExpander(Graphics g, BWidget widget, double x, double y, boolean selected, boolean expanded);
}
