/*
 * Draws a separator as a two-tone etched line through its middle: a shadow line, then a highlight
 * line one pixel further along. Its fixed width depends on what kind of parent holds it.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.SeparatorTheme;

import javax.baja.gx.Graphics;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.enums.BOrientation;

public class PalladiumSeparatorTheme
    extends PalladiumWidgetTheme
    implements SeparatorTheme
{
  public double getFixedWidth(BSeparator w) 
  { 
    // A separator gets 8 when its parent is a BMenu or BToolBar and 2 anywhere else, so it has
    // more room in menus and toolbars.
    return ((!(w.getParent() instanceof BMenu)) &&
            (!(w.getParent() instanceof BToolBar)))
           ? 2 : 8; 
  }

  public void paintSeparator(Graphics g,BSeparator w)
  {
    double width = w.getWidth();
    double height = w.getHeight();
    // Subtracting 1 makes the shadow and highlight pair straddle the center. For example, a height
    // of 8 gives y=3, so the lines fall on rows 3 and 4.
    double x = width/2-1;
    double y = height/2-1;

    if( w.getOrientation() == BOrientation.horizontal )
    {
      g.setBrush(getControlShadow());
      g.strokeLine(0, y, width, y);
      g.setBrush(getControlHighlight());
      g.strokeLine(0, y+1, width, y+1);
    }
    else
    {
      g.setBrush(getControlShadow());
      g.strokeLine(x, 0, x, height);
      g.setBrush(getControlHighlight());
      g.strokeLine(x+1, 0, x+1, height);
    }

  }
}
