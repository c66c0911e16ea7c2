/*
 * Draws one-pixel bevelled and etched rectangle borders from a shadow brush and a highlight brush.
 * Each shape also has an overload that takes both brushes from Theme.widget().
 */
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;

public class ThemeUtils
{
  /**
   * When raised, the top and left edges use highlight and the right and bottom edges use shadow;
   * when sunken, the brushes swap. For x=y=0 and w=h=10, this gives top (0,0)-(8,0), left
   * (0,1)-(0,8), right (9,0)-(9,9) and bottom (0,9)-(8,9).
   */
  public static void paint3DBorder( Graphics g, double x, double y, double w, double h, BBrush shadow, BBrush highlight, boolean isRaised )
  {

    g.setBrush( isRaised ? highlight : shadow );
    g.strokeLine( x, y, x + w - 2, y );
    g.strokeLine( x, y + 1, x, y + h - 2 );

    g.setBrush( isRaised ? shadow : highlight );
    g.strokeLine( x + w - 1, y, x + w - 1, y + h - 1 );
    g.strokeLine( x, y + h - 1, x + w - 2, y + h - 1 );
  }


  public static void paint3DBorder( Graphics g, double x, double y, double w, double h, boolean raised )
  {
    paint3DBorder( g, x, y, w, h, Theme.widget().getControlShadow(), Theme.widget().getControlHighlight(), raised );
  }
  
  
  /**
   * One brush draws a rectangle shifted one pixel down and right, then the other brush draws the
   * unshifted rectangle over it. The two single-point strokes fill the bottom-left and top-right
   * corners that neither rectangle reaches.
   */
  public static void paintEtchedBorder( Graphics g, double x, double y, double w, double h, BBrush shadow, BBrush highlight, boolean raised )
  {
    
    g.setBrush( raised ? shadow : highlight );
    g.strokeRect( x+1, y+1, w - 2, h - 2 );
    g.strokeLine( x, y + h - 1, x, y + h - 1 );
    g.strokeLine( x + w - 1, y, x + w - 1, y );
    
    g.setBrush( raised ? highlight : shadow );
    g.strokeRect( x, y, w - 2, h - 2 );
  }
  
  public static void paintEtchedBorder( Graphics g, double x, double y, double w, double h, boolean raised )
  {
    paintEtchedBorder( g, x, y, w, h, Theme.widget().getControlShadow(), Theme.widget().getControlHighlight(), raised );
  }  
}
