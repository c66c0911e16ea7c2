/*
 * Supplies tree widgets with fonts, colors, insets and an expander box, taking every value from
 * the shared Palladium brushes and fonts or from constants of its own. The widget argument to each
 * getter is ignored, so all trees share one look. Hit testing and painting use the same 9 by 9
 * expander size, and the tree-table theme reads the expander and connecting brushes declared here.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.TreeTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

///////////////////////////////////////////////////////////////
// Palladium Application Theme Implementation for tree
///////////////////////////////////////////////////////////////

public class PalladiumTreeTheme
  extends PalladiumWidgetTheme
  implements TreeTheme
{
  

///////////////////////////////////////////////////////////////
// getFont
///////////////////////////////////////////////////////////////  
  
  public BFont getFont(BWidget widget) { return plainText; }
  
///////////////////////////////////////////////////////////////
// getForeground
///////////////////////////////////////////////////////////////  
  
  public BBrush getForeground(BWidget widget) { return windowForeground; }

///////////////////////////////////////////////////////////////
// getBackground
///////////////////////////////////////////////////////////////  
  
  public BBrush getBackground(BWidget widget) { return windowBackground; }

///////////////////////////////////////////////////////////////
// getSelectionForeground
///////////////////////////////////////////////////////////////  
  
  public BBrush getSelectionForeground() { return selectionForeground; }
  
///////////////////////////////////////////////////////////////
// getSelectionBackground
///////////////////////////////////////////////////////////////  
  
  public BBrush getSelectionBackground() { return selectionBackground; }

///////////////////////////////////////////////////////////////
// getInsets
///////////////////////////////////////////////////////////////  
  
  public BInsets getInsets()
  {
    // Both insets overloads return the same shared 2,4,2,4 insets whatever the widget.
    return insets;
  }
  
///////////////////////////////////////////////////////////////
// getInsets
///////////////////////////////////////////////////////////////  
    
  public BInsets getInsets(BWidget widget)
  {
    return insets;
  }
  
///////////////////////////////////////////////////////////////
// getConnectingBrush
///////////////////////////////////////////////////////////////  

  public BBrush getConnectingBrush(BWidget widget) { return connectingBrush; }

///////////////////////////////////////////////////////////////
// getExpanderWidth
///////////////////////////////////////////////////////////////  

  public double getExpanderWidth() { return EXPANDER_WIDTH; }  

///////////////////////////////////////////////////////////////
// getExpanderHeight
///////////////////////////////////////////////////////////////  

  public double getExpanderHeight() { return EXPANDER_HEIGHT; }  

///////////////////////////////////////////////////////////////
// inExpander
///////////////////////////////////////////////////////////////        
    
  public boolean inExpander(double x, double y, double xx, double yy)
  {
    // Bounds are inclusive on both ends, so the hit area spans 10 pixels per axis: with the box at
    // x = 20, clicks from 20 through 29 count, while the drawn edge is at 28.
    boolean in = false;
    if (xx >= x && xx <= x + EXPANDER_WIDTH)
      if (yy >= y && yy <= y + EXPANDER_HEIGHT)
        in = true;
    return in;
  }

///////////////////////////////////////////////////////////////
// paintExpander
///////////////////////////////////////////////////////////////  
  
  public void paintExpander(Graphics g, BWidget widget, double x, double y, boolean expanded)
  {

    // The brush in effect before the call is put back at the end, so callers can keep painting
    // with their own brush.
    BBrush oldBrush = g.getBrush();
    
    // draw square
    g.setBrush(connectingBrush);
    // The box outline uses the light gray connecting brush, the same color as the connection
    // links, with far edges at x+8 and y+8.
    g.strokeLine(x, y, x+EXPANDER_WIDTH-1, y);
    g.strokeLine(x, y, x, y+EXPANDER_HEIGHT-1);
    g.strokeLine(x+EXPANDER_WIDTH-1, y, x+EXPANDER_WIDTH-1, y+EXPANDER_HEIGHT-1);
    g.strokeLine(x, y+EXPANDER_HEIGHT-1, x+EXPANDER_WIDTH-1, y+EXPANDER_HEIGHT-1);
    // draw plus/minus
    g.setBrush(expanderBrush);
    // The horizontal bar on row y+4 is always drawn; a collapsed node adds the vertical bar on
    // column x+4, making a plus, while an expanded node shows only the minus.
    g.strokeLine(x + 2, y + 4, x + 6, y + 4);
    if (!expanded)
      g.strokeLine(x + 4, y + 2, x + 4, y + 6);

    g.setBrush(oldBrush);
  }
    
///////////////////////////////////////////////////////////////
// paintExpander
///////////////////////////////////////////////////////////////  
  
  public void paintExpander(Graphics g, BWidget widget, double x, double y, boolean selected, boolean expanded)
  {
    // The selected flag is dropped, so selected and unselected expanders look the same in a plain
    // tree, unlike the tree-table version.
    paintExpander(g, widget, x, y, expanded);
  }
  
///////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////  
  
  static final double ICON_WIDTH = 16;
  static final double ICON_HEIGHT = 16;

  /**
   * Shared by inExpander, paintExpander and the size getters; the plus and minus offsets of 2, 4
   * and 6 stay centered only for this 9 by 9 size.
   */
  static final double EXPANDER_WIDTH = 9;
  static final double EXPANDER_HEIGHT = 9;      
  
  // Amount of space around edge of widget
  static final BInsets insets = BInsets.make(2,4,2,4);
  
  // color for the -/+ expander icon
  static final BBrush expanderBrush = BColor.black.toBrush();      

  // color for the connection links 
  static final BBrush connectingBrush = BColor.make(192, 192, 192).toBrush();
}
