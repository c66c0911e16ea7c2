/*
 * Paints drop-down controls: a sunken two-pixel border, a beveled arrow button that shifts by a
 * pixel while armed, and a window-coloured field background. The border insets match the two
 * pixels of that border.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.DropDownTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

/**
 * The CuriumDropDownTheme renders the shared look and feel across all
 * dropdowns in the Curium theme.
 */
public class CuriumDropDownTheme extends CuriumWidgetTheme implements DropDownTheme
{
  public CuriumDropDownTheme()
  {
  }

  public BInsets getBorderInsets()
  {
    return insets;
  }

  public void paintBorder(Graphics g, BWidget widget)
  {
    // The widget-only form delegates with the origin at 0,0, so no translation is done.
    paintBorder(g, widget, 0, 0, widget.getWidth(), widget.getHeight());
  }

  public void paintBorder(Graphics g, BWidget widget, double x, double y, double w, double h)
  {
    // An offset origin is applied by translating the graphics, and it is reversed at the end so
    // the caller's coordinate system is left as it was.
    if (x != 0 || y != 0)
    {
      g.translate(x, y);
    }

    // The border shows as disabled if either the widget or its parent widget is disabled.
    boolean enabled = widget.isEnabled() &&
                      widget.getParentWidget().isEnabled();
    if (enabled)
    {
      g.setBrush(getControlForeground());
    }
    else
    {
      g.setBrush(getControlShadow());
    }
    // The dark inner rectangle, the shadowed top and left outer lines, and the highlighted bottom
    // and right lines together make the border look sunken.
    g.strokeRect(1, 1, w-3, h-3);

    if (enabled)
    {
      g.setBrush(getControlShadow());
    }
    else
    {
      g.setBrush(getControlAuxiliary());
    }
    g.strokeLine(0, 0, w-1, 0);
    g.strokeLine(0, 0, 0, h-1);

    g.setBrush(getControlHighlight());
    g.strokeLine(w-1, 1, w-1, h-1);
    g.strokeLine(1, h-1, w-1, h-1);

    if (x != 0 || y != 0)
    {
      g.translate(-x, -y);
    }
  }

  public void paintButton(Graphics g, BWidget widget, RectGeom bounds, boolean armed)
  {
    // The button box is grown one pixel up and left, so its outline overlaps the edge next to it.
    double x = bounds.x - 1;
    double y = bounds.y - 1;
    double w = bounds.width + 1;
    double h = bounds.height + 1;

    g.setBrush(getControlBackground());
    g.fillRect(x, y, w, h);

    if (widget.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());

    g.strokeRect(x, y, w, h);

    if (armed)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());

    g.strokeLine(x + 1, y + 1, x + w - 2, y + 1);
    g.strokeLine(x + 1, y + 1, x + 1, y + h - 1);

    if (widget.getEnabled())
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());

    g.strokeLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    g.strokeLine(x + 1, y + h - 1, x + w - 1, y + h - 1);

    if (widget.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());

    // While armed, the arrow is drawn one pixel down and right, matching the swapped bevel above.
    int down = 0;
    if (armed)
    {
      down = 1;
    }

    CuriumThemeUtils.paintArrow(g, 1, x+down, y+down, w, h);
  }

  public void paintBackground(Graphics g, BWidget widget)
  {
    g.setBrush(getWindowBackground());
    g.fillRect(0, 0, widget.getWidth(), widget.getHeight());
  }


  public BBrush getDisabledBackgroundBrush(BWidget widget)
  {
    return getControlBackground();
  }

  /**
   * Two pixels on every side, the width of the border that paintBorder draws.
   */
  static BInsets insets = BInsets.make(2, 2, 2, 2);
}
