package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ExpandablePaneTheme;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

/**
 * Theme for expansion buttons.
 *
 */

public class PalladiumExpandablePaneTheme
  extends PalladiumPaneTheme
    implements ExpandablePaneTheme
{ 
  public void paintButton(Graphics g, BWidget button, RectGeom geom, boolean opened, boolean pressed)
  {
    // dir is 0 when the pane is open and 1 when it is closed; it is passed straight to paintArrow.
    int dir = 1 - (opened ? 1 : 0);

    g.setBrush(BColor.black);
    
    int x = (int)geom.x;
    int y = (int)geom.y;
    int w = (int)geom.width;
    int h = (int)geom.height -2;

    // Two arrows are drawn 4 pixels apart vertically, with the height cut by 2 so the pair fits
    // the geometry.
    PalladiumThemeUtils.paintArrow(g, dir, x, y-2, w, h);
    PalladiumThemeUtils.paintArrow(g, dir, x, y+2, w, h);

    if (pressed)
    {
      g.setBrush(getControlHighlight());
      g.strokeLine(x+1, y+1, x+w-2, y+1);
      g.strokeLine(x+1, y+1, x+1, y+h-2);
      g.setBrush(getControlShadow());
      g.strokeLine(x+w-1, y+1, x+w-1, y+h-2);
      g.strokeLine(x+1, y+h-2, x+w-1, y+h-2);
    }
  }

  public double getExpanderWidth() { return 17; }
}
