/*
 * Sizes and paints tree-table group rows and expander boxes, reusing the table theme's grid brush
 * and the tree theme's expander and connecting brushes. Indents grow linearly with nesting level.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.TreeTableTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;

/**
 * PalladiumTreeTableTheme is the concrete Palladium TreeTableTheme.
 */
public class PalladiumTreeTableTheme
  extends PalladiumTableTheme
  implements TreeTableTheme
{
  public BBrush getGroupBackground()
  {
    return PalladiumTableTheme.gridBrush;
  }  
  
  public double getIndent(int level)
  {
    // A 3 pixel margin plus 15 per level: level 0 gives 3, level 2 gives 33.
    return level * INDENT + 3;
  }
  
  public double getExpanderWidth()
  {
    return EXPANDER_WIDTH;
  }

  public double getExpanderHeight()
  {
    return EXPANDER_HEIGHT;
  }
  
  public void paintExpander(Graphics g, double x, double y, boolean selected, int connecting, boolean expanded)
  {
    // Restored at the end so the caller's brush survives the call.
    BBrush oldBrush = g.getBrush();
    
    // The outline color is picked in this order: selection foreground when selected, black when
    // expanded, light gray otherwise.
    if (selected)
    {
      g.setBrush(getSelectionForeground());
    }
    else if (expanded)
    {
      g.setBrush(PalladiumTreeTheme.expanderBrush);
    }
    else
    {
      g.setBrush(PalladiumTreeTheme.connectingBrush);
    }
    // The minus and plus offsets of 2, 4 and 6 below assume this 9 by 9 box, whose far edges sit
    // at x+8 and y+8.
    g.strokeLine(x, y, x+EXPANDER_WIDTH-1, y);
    g.strokeLine(x, y, x, y+EXPANDER_HEIGHT-1);
    g.strokeLine(x+EXPANDER_WIDTH-1, y, x+EXPANDER_WIDTH-1, y+EXPANDER_HEIGHT-1);
    g.strokeLine(x, y+EXPANDER_HEIGHT-1, x+EXPANDER_WIDTH-1, y+EXPANDER_HEIGHT-1);

    // state 0 draws nothing, any other state a minus, state 1 a plus
    g.setBrush(selected ? getSelectionForeground() : PalladiumTreeTheme.expanderBrush);
    if (connecting != 0)
    {
      g.strokeLine(x + 2, y + 4, x + 6, y + 4);
    }
    if (connecting == 1)
    {
      g.strokeLine(x + 4, y + 2, x + 4, y + 6);
    }  
    
    g.setBrush(oldBrush);
  }
  
  public void paintGroupBackground(Graphics g, RectGeom rect)
  {
    g.setBrush(getControlBackground());
    g.fillRect(rect.x, rect.y, rect.width, rect.height);
  }  
  
  static final double EXPANDER_WIDTH = 9;
  static final double EXPANDER_HEIGHT = 9;
  static final double INDENT = 15;
}
