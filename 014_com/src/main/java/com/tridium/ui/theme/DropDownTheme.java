package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

/**
 * Paint hooks for DropDown widgets; each theme (curium, custom, palladium) implements them.
 */
public interface DropDownTheme
    extends WidgetTheme
{
  BInsets getBorderInsets();

  void paintBorder(Graphics g, BWidget widget);

  /**
   * This overload paints into the given rectangle instead of the widget's own bounds.
   */
  void paintBorder(Graphics g, BWidget widget, double x, double y, double width, double height);

  /**
   * pressed selects the look of the button while it is held down.
   */
  void paintButton(Graphics g, BWidget widget, RectGeom r, boolean pressed);

  void paintBackground(Graphics g, BWidget widget);

  BBrush getDisabledBackgroundBrush(BWidget widget);
}
