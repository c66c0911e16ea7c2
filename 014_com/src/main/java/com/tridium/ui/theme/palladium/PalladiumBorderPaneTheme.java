/*
 * Paints a two-pixel etched border for Palladium border panes, with an optional label in bold
 * text. Each edge is a shadow line paired with a highlight line offset one pixel inward or
 * outward.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.BorderPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.ui.pane.BBorderPane;

public class PalladiumBorderPaneTheme
  extends PalladiumPaneTheme
  implements BorderPaneTheme
{
  public double getWidth() { return 2; }
    
  public BFont getLabelFont() { return getBoldText(); }

  public BBrush getLabelBrush() { return getControlForeground(); }
  
  public void paintBorder(Graphics g, BBorderPane p,
                          double x1, double y1, double x2, double y2,
                          double labelLeft, double labelRight)
  {
    // A positive labelLeft splits the top edge into two segments, leaving the span from labelLeft
    // to labelRight open for the label.
    if (labelLeft > 0)
    {
      g.setBrush(getControlShadow());
      g.strokeLine(x1, y1, labelLeft, y1);
      g.strokeLine(labelRight, y1, x2-1, y1);
      g.setBrush(getControlHighlight());
      g.strokeLine(x1+1, y1+1, labelLeft, y1+1);
      g.strokeLine(labelRight, y1+1, x2-1, y1+1);
    }
    else
    {
      g.setBrush(getControlShadow());
      g.strokeLine(x1, y1, x2-1, y1);
      g.setBrush(getControlHighlight());
      g.strokeLine(x1+1, y1+1, x2-1, y1+1);
    }

    // Highlights are drawn first, and the shadows that follow may paint over shared corner pixels.
    g.setBrush(getControlHighlight());
    g.strokeLine(x1+1, y1+1, x1+1, y2);
    g.strokeLine(x2,   y1+1, x2,   y2);
    g.strokeLine(x1+1, y2,   x2,   y2);

    g.setBrush(getControlShadow());
    g.strokeLine(x1,   y1,   x1  , y2-1);
    g.strokeLine(x2-1, y1+1, x2-1, y2-1);
    g.strokeLine(x1-1, y2-1, x2-1, y2-1);
  }    
}
