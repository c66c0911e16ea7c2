/*
 * Paints a drop-down widget's two-tone border, its bevelled arrow button and its background. The
 * colors come from the widget's style through the inherited getters and select lookups. The
 * widget-only paintBorder forwards to the positioned form at the origin. The border insets live in
 * a field that the constructor registers through regFallbackValue under "drop-down padding", with
 * fallback "2".
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.DropDownTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

public class CustomDropDownTheme
    extends CustomWidgetTheme
    implements DropDownTheme
{
  String getNSSSelector() { return "drop-down"; }

  public BInsets getBorderInsets()
  {
    return insets;
  }

  public void setBorderInsets(BInsets v)
  {
    insets = v;
  }

  public void paintBorder(Graphics g, BWidget w)
  {
    paintBorder(g, w, 0, 0, w.getWidth(), w.getHeight());
  }

  public void paintBorder(Graphics g, BWidget w, double x, double y,
                          double width, double height)
  {
    // The origin is translated only when it is nonzero, and the translation is undone with the
    // negated values after drawing, so the caller's Graphics ends where it started.
    if (x!= 0 || y != 0) { g.translate(x, y); }

    g.setBrush(getControlForeground(w));
    // For a 20 by 10 area, the inner rectangle starts at (1,1) and spans 17 by 7. Shadow lines run
    // along the top and left outer edges, and highlight lines along the bottom and right.
    g.strokeRect(1, 1, width-3, height-3);
    g.setBrush(getControlShadow(w));
    g.strokeLine(0, 0, width-1, 0);
    g.strokeLine(0, 0, 0, height-1);
    g.setBrush(getControlHighlight(w));
    g.strokeLine(width-1, 1, width-1, height-1);
    g.strokeLine(1, height-1, width-1, height-1);

    if (x!= 0 || y != 0) { g.translate(-x, -y); }
  }

  public void paintButton(Graphics g, BWidget w, RectGeom bounds,
                          boolean depressed)
  {
    // The button rectangle grows one pixel up and left and one pixel wider and taller, so bounds
    // (5,5,10,10) become (4,4,11,11).
    double x      = bounds.x - 1;
    double y      = bounds.y - 1;
    double width  = bounds.width + 1;
    double height = bounds.height + 1;

    g.setBrush((BBrush)select(w, "button background-color"));
    g.fillRect(x, y, width, height);

    g.setBrush((BBrush)select(w, "button outline"));
    g.strokeRect(x, y, width, height);

    // Only the top and left bevel changes with the pressed state; the bottom and right edges
    // always use the shadow brush.
    if (depressed) g.setBrush((BBrush)select(w, "button shadow"));
    else           g.setBrush((BBrush)select(w, "button highlight"));
    g.strokeLine(x + 1, y + 1, x + width - 2, y + 1);
    g.strokeLine(x + 1, y + 1, x + 1, y + height - 1);
    g.setBrush((BBrush)select(w, "button shadow"));
    g.strokeLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
    g.strokeLine(x + 1, y + height - 1, x + width - 1, y + height - 1);

    g.setBrush((BBrush)select(w, "button color"));

    // A pressed button shifts the arrow one pixel right and one pixel down.
    int offset = depressed ? 1 : 0;
    CustomThemeUtils.paintArrow(g, 1, x+offset, y+offset, width,
                 height);
  }

  public void paintBackground(Graphics g, BWidget w)
  {
    g.setBrush(getControlBackground(w));
    g.fillRect(0, 0, w.getWidth(), w.getHeight());
  }

  public BBrush getDisabledBackgroundBrush(BWidget w)
  {
    return getControlBackground(w);
  }

  private BInsets insets;

  public CustomDropDownTheme()
  {
    regFallbackValue(getNSS(), "borderInsets", "drop-down padding", "2");
  }
}
