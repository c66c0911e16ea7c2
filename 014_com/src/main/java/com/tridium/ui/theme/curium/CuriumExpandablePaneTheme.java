/*
 * Paints the expander control of expandable panes: two stacked arrows four pixels apart whose
 * direction depends on the expanded flag, plus a raised bevel when selected.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ExpandablePaneTheme;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

/**
 * CuriumExpandablePaneTheme is used to render the shared look and feel
 * across all expandable panes in the Curium theme.
 */
public class CuriumExpandablePaneTheme extends CuriumPaneTheme implements ExpandablePaneTheme
{
  public CuriumExpandablePaneTheme()
  {
  }

  public void paintButton(Graphics g, BWidget widget, RectGeom bounds, boolean expanded, boolean selected)
  {
    // The direction passed to paintArrow is 1 when collapsed and 0 when expanded.
    int dir = 1;

    if (expanded)
    {
      dir -= 1;
    }

    g.setBrush(BColor.black);
    int x = (int)bounds.x;
    int y = (int)bounds.y;
    int w = (int)bounds.width;
    // Two pixels come off the height so that the pair of arrows, drawn at y - 2 and y + 2, stays
    // inside the bounds.
    int h = (int)bounds.height - 2;
    CuriumThemeUtils.paintArrow(g, dir, x, y-2, w, h);
    CuriumThemeUtils.paintArrow(g, dir, x, y+2, w, h);

    // Selection draws a raised frame: highlight on the top and left, shadow on the bottom and
    // right.
    if (selected)
    {
      g.setBrush(getControlHighlight());
      g.strokeLine(x+1, y+1, x+w-2, y+1);
      g.strokeLine(x+1, y+1, x+1, y+h-2);

      g.setBrush(getControlShadow());
      g.strokeLine(x+w-1, y+1, x+w-1, y+h-2);
      g.strokeLine(x+1, y+h-2, x+w-1, y+h-2);
    }
  }

  public double getExpanderWidth()
  {
    return expanderWidth;
  }

  /**
   * The fixed width, in pixels, that getExpanderWidth reports for the expander area.
   */
  static final double expanderWidth = 25;
}
