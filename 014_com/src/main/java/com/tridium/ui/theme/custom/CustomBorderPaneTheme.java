/*
 * Paints a two-pixel etched border for border panes, pairing a shadow line with a highlight line
 * one pixel inside it on every edge. The top edge can keep a gap between gx1 and gx2; when gx1 is
 * zero or less the top line runs the full width. The width property is set to 2 first and then
 * registered as a fallback under the NSS border-pane key.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.BorderPaneTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BBorderPane;

public class CustomBorderPaneTheme 
  extends CustomPaneTheme 
  implements BorderPaneTheme
{
  String getNSSSelector()
  {
    return "pane border-pane";
  }

  public double getWidth()
  {
    return width;
  }

  public void setWidth(double width)
  {
    this.width = width;
  }

  private double width;

  public void paintBorder(Graphics g, BBorderPane context, double bx1, double by1,
                          double bx2, double by2, double gx1, double gx2)
  {
    // A positive gx1 means the part of the top edge from gx1 to gx2 stays undrawn, for content
    // placed over that part of the border.
    if (gx1 > 0)
    {
      g.setBrush(getControlShadow(context));
      g.strokeLine(bx1, by1, gx1, by1);
      g.strokeLine(gx2, by1, bx2 - 1, by1);
      g.setBrush(getControlHighlight(context));
      g.strokeLine(bx1 + 1, by1 + 1, gx1, by1 + 1);
      g.strokeLine(gx2, by1 + 1, bx2 - 1, by1 + 1);
    }
    else
    {
      g.setBrush(getControlShadow(context));
      g.strokeLine(bx1, by1, bx2 - 1, by1);
      g.setBrush(getControlHighlight(context));
      g.strokeLine(bx1 + 1, by1 + 1, bx2 - 1, by1 + 1);
    }

    // Highlight lines go down first and shadow lines are drawn one pixel up and to the left of
    // them, which gives the etched effect.
    g.setBrush(getControlHighlight(context));
    g.strokeLine(bx1 + 1, by1 + 1, bx1 + 1, by2 );
    g.strokeLine(bx2, by1 + 1, bx2,  by2);
    g.strokeLine(bx1 + 1, by2, bx2, by2);

    g.setBrush(getControlShadow(context));
    g.strokeLine(bx1, by1, bx1 , by2 - 1);
    g.strokeLine(bx2 - 1, by1 + 1, bx2 - 1, by2 - 1);
    g.strokeLine(bx1 - 1, by2 - 1, bx2 - 1, by2 - 1);    
  }

  private final void initialize()
  {
    width = 2;
  }

  public CustomBorderPaneTheme()
  {
    initialize();
    NSS node = getNSS();
    regFallbackValue(node, "width", "pane border-pane width", "2");
  }
}
