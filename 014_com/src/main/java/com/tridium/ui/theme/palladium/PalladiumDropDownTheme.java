/*
 * Paints the drop-down control's two-pixel bevelled border, the arrow button and the
 * window-coloured background. Each brush comes from the inherited widget colour getters, and the
 * choice changes with enabled and pressed state. Both paintBorder overloads lead to the positioned
 * one, which shifts the origin, draws, and then shifts it back.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.DropDownTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

/**
 * PalladiumDropDownTheme.
 */
public class PalladiumDropDownTheme
  extends PalladiumWidgetTheme
    implements DropDownTheme
{ 
 
  /**
   * Get the border insets.
   */
  public BInsets getBorderInsets()
  {
    // The single static two-pixel inset on every side matches the border depth: one outer line at
    // offset 0 and one inner rectangle at offset 1.
    return insets;
  }

  /**
   * Paint the border of the supplied widget.
   */
  public void paintBorder(Graphics g, BWidget widget)
  {
    // Delegates with a zero origin, so the positioned overload skips both translate calls.
    paintBorder(g, widget, 0, 0, widget.getWidth(), widget.getHeight());
  }

  /**
   * Paint the border at the given position and size.
   */
  public void paintBorder(Graphics g, BWidget widget, double x, double y,
                          double width, double height)
  {
    // The origin is moved only for a non-zero offset, and the matching translate at the end puts
    // the caller's transform back.
    if ((x != 0) || (y != 0)) g.translate(x, y);

    // The border counts as enabled only when both the widget and its parent widget are enabled.
    boolean enabled = widget.isEnabled() && widget.getParentWidget().isEnabled();
    
    if (enabled)
       g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    
    // The inner ring runs from 1 to width-2; for width 20 it spans pixels 1 through 18.
    g.strokeRect(1, 1, width-3, height-3);
    
    if (enabled)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    // Top and left outer edges are drawn in shadow, and bottom and right in highlight, which gives
    // a sunken look.
    g.strokeLine(0, 0, width-1, 0);
    g.strokeLine(0, 0, 0, height-1);
    
    g.setBrush(getControlHighlight());
    g.strokeLine(width-1, 1, width-1, height-1);
    g.strokeLine(1, height-1, width-1, height-1);

    if ((x != 0) || (y != 0)) g.translate(-x, -y);
  }

  public void paintButton(Graphics g, BWidget widget,
                          RectGeom r,
                          boolean pressed)
  {
    // The button rect grows by one pixel up and to the left. For r = (10, 5, 15, 12) this gives x1
    // = 9, y1 = 4, w = 16, h = 13.
    double x1 = r.x-1;
    double y1 = r.y-1;
    double w = r.width+1;
    double h = r.height+1;
    g.setBrush(getControlBackground());
    g.fillRect(x1,y1,w,h);

    if (widget.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    g.strokeRect(x1, y1, w, h);

    // Pressed swaps the top/left bevel from highlight to shadow.
    if (pressed)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());
    
    g.strokeLine(x1 + 1, y1 + 1, x1 + w-2, y1 + 1);
    g.strokeLine(x1 + 1, y1 + 1, x1 + 1, y1 + h-1);

    if (widget.getEnabled())
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    g.strokeLine(x1 + w-1, y1 + 1, x1 + w-1, y1 + h-1);
    g.strokeLine(x1 + 1, y1 + h-1, x1 + w-1, y1 + h-1);

    if (widget.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    // A pressed button shifts the arrow one pixel down and right.
    int s = pressed ? 1 : 0;
    PalladiumThemeUtils.paintArrow(g, 1, x1+s, y1+s, w, h);
  }

  public void paintBackground(Graphics g, BWidget widget)
  {
    g.setBrush(getWindowBackground());
    g.fillRect(0, 0, widget.getWidth(), widget.getHeight());
  }

  static BInsets insets = BInsets.make(2, 2, 2, 2);

  public BBrush getDisabledBackgroundBrush(BWidget widget) {return getControlBackground(); }
}
