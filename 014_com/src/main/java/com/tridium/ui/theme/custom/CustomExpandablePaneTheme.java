/*
 * Paints the expander button of an expandable pane as two stacked arrows that follow the expansion
 * state, with a bevel added while pressed. Pane painting is inherited, and the expander width is a
 * fixed 17.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ExpandablePaneTheme;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

public class CustomExpandablePaneTheme
    extends CustomPaneTheme
    implements ExpandablePaneTheme
{
  String getNSSSelector() { return "pane expandable-pane"; }

  public void paintButton(Graphics g, BWidget w, RectGeom bounds,
                          boolean isExpanded, boolean depressed)
  {
    // arrow direction passed to CustomThemeUtils.paintArrow
    int dir = isExpanded ? 0 : 1;
    g.setBrush(BColor.black);

    // The bounds are truncated to int and the height is cut by two. The arrows are then drawn four
    // pixels apart vertically, at y-2 and y+2.
    int x      = (int)bounds.x;
    int y      = (int)bounds.y;
    int width  = (int)bounds.width;
    int height = (int)bounds.height;
    height -= 2;

    CustomThemeUtils.paintArrow(g, dir, x, y - 2, width, height);
    CustomThemeUtils.paintArrow(g, dir, x, y + 2, width, height);

    // A pressed button gets highlight lines on its top and left edges and shadow lines on its
    // bottom and right edges.
    if (depressed)
    {
      g.setBrush(getControlHighlight(w));
      g.strokeLine(x+1, y+1, x+width-2,
                   y+1);
      g.strokeLine(x+1, y+1, x+1,
                   y+height-2);

      g.setBrush(getControlShadow(w));
      g.strokeLine(x+width-1, y+1,
                   x+width-1,
                   y+height-2);
      g.strokeLine(x+1,
                   y+height-2,
                   x+width-1,
                   y+height-2);
    }
  }

  public double getExpanderWidth()
  {
    return 17;
  }
}
