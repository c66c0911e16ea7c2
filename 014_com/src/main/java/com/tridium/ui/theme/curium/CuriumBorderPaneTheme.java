/*
 * Draws an etched two-pixel frame for border panes: each edge is a shadow line paired with a
 * highlight line one pixel inside or outside it. The top edge can be left open between two x
 * positions.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.BorderPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BBorderPane;

/**
 * CuriumBorderPaneTheme is used to render the shared look and feel
 * across all BorderPane controls.
 */
public class CuriumBorderPaneTheme extends CuriumPaneTheme implements BorderPaneTheme
{
  public CuriumBorderPaneTheme()
  {
  }

  public double getWidth() { return 2; }

  public BFont getLabelFont() { return getBoldText(); }

  public BBrush getLabelBrush() { return getControlForeground(); }

  public void paintBorder(Graphics g, BBorderPane pane, double x1, double y1, double x2, double y2, double gapX1, double gapX2)
  {
    // A positive gapX1 leaves the top edge unbroken only outside the span from gapX1 to gapX2.
    // Otherwise the top edge runs the full width.
    if (gapX1 > 0)
    {
      g.setBrush(getControlShadow());
      g.strokeLine(x1, y1, gapX1, y1);
      g.strokeLine(gapX2, y1, x2 - 1, y1);

      g.setBrush(getControlHighlight());
      g.strokeLine(x1 + 1, y1 + 1, gapX1, y1 + 1);
      g.strokeLine(gapX2, y1 + 1, x2 - 1, y1 + 1);
    }
    else
    {
      g.setBrush(getControlShadow());
      g.strokeLine(x1, y1, x2 - 1, y1);

      g.setBrush(getControlHighlight());
      g.strokeLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
    }

    // The highlight lines go down first, and the shadow lines are then stroked one pixel up and
    // left of them, producing the etched groove.
    g.setBrush(getControlHighlight());
    g.strokeLine(x1 + 1, y1 + 1, x1 + 1, y2);
    g.strokeLine(x2, y1 + 1, x2, y2);
    g.strokeLine(x1 + 1, y2, x2, y2);

    g.setBrush(getControlShadow());
    g.strokeLine(x1, y1, x1, y2 - 1);
    g.strokeLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
    g.strokeLine(x1 - 1, y2 - 1, x2 - 1, y2 - 1);
  }
}
