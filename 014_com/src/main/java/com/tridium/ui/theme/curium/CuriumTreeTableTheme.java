/*
 * Adds tree layout and expander painting to the Curium table theme, reusing the expander size and
 * the black and grey brushes from CuriumTreeTheme. Rows are indented 31 pixels per level, and
 * group rows are filled with the control background color.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.TreeTableTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;

/**
 * CuriumTreeTableTheme extends CuriumTableTheme to paint tree
 * stuff in the left or top column gutter.  We actually leverage
 * the expander brushes from CuriumTreeTheme as well.
 *
 */
public class CuriumTreeTableTheme
  extends CuriumTableTheme
  implements TreeTableTheme
{

  public BBrush getGroupBackground() { return gridBrush; }
  
///////////////////////////////////////////////////////////////
// Layout
///////////////////////////////////////////////////////////////

  public double getIndent(int indentIndex)
  {
    // Each level adds 31 pixels after a 3-pixel margin, so index 2 gives 3 + 62 = 65.
    return (3 + (INDENT * indentIndex));
  }
  
  public double getExpanderWidth()  { return EXPANDER_WIDTH;  }
  public double getExpanderHeight() { return EXPANDER_HEIGHT; }
      
////////////////////////////////////////////////////////////////
// Painting Expanders
////////////////////////////////////////////////////////////////

  public void paintExpander(
    Graphics g, double x, double y, boolean focus, int expandState, boolean showVertLine)
  {

    // capture
    BBrush brush = g.getBrush();

    // The border uses the selection foreground when focused; otherwise it is black when a vertical
    // line is shown and light grey when not.
    if (focus)
    {
      g.setBrush(getSelectionForeground());
    } else if (showVertLine)
    {
      g.setBrush(CuriumTreeTheme.expanderBrush);    
    } else
    {
      g.setBrush(CuriumTreeTheme.connectingBrush);    
    }

    // draw border
    g.strokeLine(x, y, x+EXPANDER_WIDTH-1, y);
    g.strokeLine(x, y, 
                 x, y+EXPANDER_HEIGHT-1);
    
    g.strokeLine(x+EXPANDER_WIDTH-1, y, x+EXPANDER_WIDTH-1, y+EXPANDER_HEIGHT-1);
    g.strokeLine(x, y+EXPANDER_HEIGHT-1, 
                 x+EXPANDER_WIDTH-1, y+EXPANDER_HEIGHT-1);
    
    // draw collapse/expanding bullet
   g.setBrush(focus ? getSelectionForeground() : CuriumTreeTheme.expanderBrush);    
    
    // Any nonzero state draws the horizontal bar, and state 1 adds the vertical bar. So 1 shows a
    // plus, other nonzero values show a minus, and 0 shows an empty box.
    if (expandState != 0)
      g.strokeLine(x+2, y+4, x+6, y+4);

    if (expandState == 1)
      g.strokeLine(x+4, y+2, x+4, y+6);
    
   // restore
   g.setBrush(brush);  
  }
  
////////////////////////////////////////////////////////////////
// Group
////////////////////////////////////////////////////////////////
  
  public void  paintGroupBackground(Graphics g, RectGeom geom)
  {
    g.setBrush(getControlBackground());
    g.fillRect(geom.x, geom.y, geom.width, geom.height);
  }    
 
  static final double EXPANDER_WIDTH  = CuriumTreeTheme.EXPANDER_WIDTH;
  static final double EXPANDER_HEIGHT = CuriumTreeTheme.EXPANDER_HEIGHT;
  static final double INDENT          = 31;
  
}
