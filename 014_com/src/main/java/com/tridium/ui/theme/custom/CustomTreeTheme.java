/*
 * Supplies tree widget styling from the shared NSS style tree under the "tree" selector and draws
 * the box-shaped expander toggles. Colors and fonts are looked up per widget on every call through
 * the inherited select helpers, while padding and expander size are read once by the constructor
 * from the "tree" node and its "expander" child and kept in fields. The constructor reads the
 * shared NSS, so CustomWidgetTheme.setNSS must have run before a tree theme is created.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TreeTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

public class CustomTreeTheme
  extends CustomWidgetTheme
  implements TreeTheme
{
  /**
   * Prefixes every class-level lookup, so select("font") asks the NSS for "tree font".
   */
  String getNSSSelector() { return "tree"; }

  public BFont     getFont(BWidget w){ return getTextFont(w); }
  public BBrush     getForeground(BWidget w){ return getTextBrush(w); }
  public BBrush     getBackground(BWidget w){ return getControlBackground(w); }

////////////////////////////////////////////////////////////////
// Configurables
////////////////////////////////////////////////////////////////
  public BBrush     getConnectingBrush(BWidget w)
  { 
    BBrush b = (BBrush)select(w, "connector-color");
    // When no connector color is styled, the lines fall back to the window foreground chain.
    return b != null ? b : getWindowForeground(w);
  }
  
  public BBrush     getExpanderBrush(BWidget w){ return (BBrush)select(w, "expander color"); }

////////////////////////////////////////////////////////////////
// Layouts
////////////////////////////////////////////////////////////////
  public BInsets    getInsets(){ return insets; }
  public void       setInsets(BInsets v){ insets = v; }
  /**
   * Unlike getInsets(), which returns the value stored at construction, this reads padding from
   * the widget's own style on each call.
   */
  public BInsets    getInsets(BWidget w){ return (BInsets)select(w, "padding"); }
  
  public double  getExpanderHeight(){ return expanderHeight; }  
  public void    setExpanderHeight(double v){ expanderHeight = v; }  

  public double  getExpanderWidth(){ return expanderWidth; }  
  public void    setExpanderWidth(double v){ expanderWidth = v; }  

////////////////////////////////////////////////////////////////
// Paint/Layout methods
////////////////////////////////////////////////////////////////
  public boolean inExpander(double x, double y, double mX, double mY) 
  {
    boolean in = false;
    // Bounds are inclusive on both ends: with x = 10 and expanderWidth 9, any mX from 10 to 19
    // counts as a hit.
    if(mX >= x && mX <= x + expanderWidth &&
       mY >= y && mY <= y + expanderHeight)
    {
      in = true;
    }
    return in; 
  }
  
  public void paintExpander(Graphics g, BWidget w, 
                            double x, double y, boolean expanded)
  {
    BBrush old = g.getBrush();
    // Truncating the half size keeps the cross on whole pixels: with x = 0 and width 9, xx is 4,
    // the outline spans 0 to 8 and the bar runs from 2 to 6.
    double xx = x + (int)(expanderWidth / 2);
    double yy = y + (int)(expanderHeight / 2);
    
    //  Outline
    g.setBrush(getConnectingBrush(w)); 
    g.strokeLine(x, y, x + expanderWidth - 1, y);
    g.strokeLine(x,y,x, y + expanderHeight - 1);
    g.strokeLine(x + expanderWidth - 1, y, 
                 x + expanderWidth - 1, y + expanderHeight - 1);
    g.strokeLine(x, y + expanderHeight - 1,  
                 x + expanderWidth - 1, y + expanderHeight - 1);
                 
    //  Cross
    g.setBrush(getExpanderBrush(w));  
    g.strokeLine(x + 2, yy, x + expanderWidth - 3, yy);
    // The vertical stroke is drawn only when collapsed, so a collapsed node shows a plus and an
    // expanded one a minus.
    if (!expanded) 
      g.strokeLine(xx, y + 2, xx, y + expanderHeight - 3);
                   
    // Restores the caller's brush, which both setBrush calls above replaced.
    g.setBrush(old);
  }
  
  public void paintExpander(Graphics g, BWidget w, 
    double x, double y, boolean highlighted, boolean expanded)
  {
    // The highlighted flag is ignored, so both overloads paint the same expander.
    paintExpander(g, w, x, y, expanded);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  public CustomTreeTheme()
  {
    NSS s = getNSS().selectNode("tree");
    
    //  Common values
    regFallbackValue(s, "insets", "padding", "2 4");
    
    NSS e = s.selectNode("expander");
    // Width and height default to 9 when the expander node gives no usable value.
    regFallbackValue(e, "expanderWidth", "width", "9");
    regFallbackValue(e, "expanderHeight", "height", "9");
    
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private double      expanderWidth;
  private double      expanderHeight;
  private BInsets   insets;
  
}
