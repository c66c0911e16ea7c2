/*
 * Styles Curium trees: plain text on the window colors, 2 by 4 pixel insets, and a 25-pixel square
 * expander with its own hit test and painter. The tree table theme also uses the expander brushes
 * and sizes declared here, so changing them changes both. The widget arguments do not change any
 * getter's result.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.TreeTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

/**
 * CuriumTreeTheme implementation.
 *
 */
public class CuriumTreeTheme
  extends CuriumWidgetTheme
  implements TreeTheme
{
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////    

  public BFont getFont(BWidget w)         { return plainText; }
  public BBrush getForeground(BWidget w)  { return windowForeground; }
  public BBrush getBackground(BWidget w)  { return windowBackground; }

  public BInsets getInsets() { return insets; }
  public BInsets getInsets(BWidget w)  { return insets; }
  
  @Override
  public BBrush getSelectionForeground() { return selectionForeground; }
  
  @Override
  public BBrush getSelectionBackground() { return selectionBackground; }

  @Override
  public BBrush getConnectingBrush(BWidget w) { return connectingBrush; }  
  
////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public double getExpanderHeight() { return EXPANDER_HEIGHT; }
  public double getExpanderWidth()  { return EXPANDER_WIDTH; }

  /**
   * All four bounds are inclusive, so with x 10 any mouseX from 10 through 35 counts as inside.
   */
  public boolean inExpander(double x, double y, double mouseX, double mouseY)
  {
    boolean inExpander = false;
    if (mouseX >= x && 
        mouseX <= x+EXPANDER_WIDTH &&
        mouseY >= y &&
        mouseY <= y+EXPANDER_HEIGHT)
    {
      inExpander = true;
    }    
    return inExpander;
  }
  
////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////
  
  public void paintExpander(Graphics g, BWidget w, double x, double y, boolean expanded)
  {
    // capture
    BBrush brush = g.getBrush();

    // Subtracting one places the border on the last pixels of the 25-pixel box, at offsets 0 and
    // 24.
    double width  = (EXPANDER_WIDTH-1);
    double height = (EXPANDER_HEIGHT-1);
    
    // draw border
    g.setBrush(connectingBrush);
    g.strokeLine(x, y, x+width, y);
    g.strokeLine(x, y, x, y+height);
    g.strokeLine(x+width, y, x+width, y+height);
    g.strokeLine(x, y+height, x+width, y+height);
    
    // draw expand/collapse lines
    g.setBrush(expanderBrush);
    // The inset evaluates to 8, so the bar runs from offset 8 to 16 and crosses the center at 12.
    // A collapsed node adds a vertical bar at 12 to make a plus.
    double inset = Math.max(8, 2);
    g.strokeLine(x+inset, y+12, x+(width-inset), y+12);
    if (!expanded)
      g.strokeLine(x+12, y+inset, x+12, y+(height-inset));
      
    // restore
    g.setBrush(brush);  
  }  
  
  public void paintExpander(
    Graphics g, BWidget w, double x, double y, boolean focus, boolean expanded)
  {
    // The focus flag is not passed on, so focused and unfocused expanders look the same.
    paintExpander(g, w, x, y, expanded);
  }  

////////////////////////////////////////////////////////////////
// private static
////////////////////////////////////////////////////////////////

  static final BInsets insets       = BInsets.make(2, 4, 2, 4);  
  static final BBrush expanderBrush = BColor.black.toBrush();
  /**
   * Light grey used for this expander's border and for tree table expanders that are unfocused and
   * show no vertical line.
   */
  static final BBrush connectingBrush = BColor.make(192, 192, 192).toBrush();
  
  static final double ICON_WIDTH      = CuriumWidgetTheme.ICON_SIZE;
  static final double ICON_HEIGHT     = CuriumWidgetTheme.ICON_SIZE;
  static final double EXPANDER_WIDTH  = 25;
  static final double EXPANDER_HEIGHT = 25;  
}
