/*
 * Draws a label whose icon and text each sit inside a box with a black outer outline, a white
 * inner outline and a translucent white fill. The boxes are drawn first, and then the inherited
 * painting draws the icon or text on top.
 */
package com.tridium.videoDriver.ui.playback;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;

/**
 * BVideoOverlayLabel
 */
public class BVideoOverlayLabel extends BLabel
{
  /*-
   class BVideoOverlayLabel
   {
   properties
   {
   }
   }
   -*/

//region Class, Local and Protected Variables

  ///////////////////////////////////////////////////////////////////////////
  // Class, Local and Protected Variables
  ///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVideoOverlayLabel.class);

//endregion Class, Local and Protected Variables

//region Type and Icon

  public Type getType() { return TYPE; }

//endregion Type and Icon

//region Overrides

  protected void paintIcon( Graphics g, BImage icon, double x, double y )
  {
    try
    {
      double width = icon.getWidth();
      double height = icon.getHeight();
      
      // Draw double-line border
      g.push();

      // BLACK
      g.setPen( BPen.make(2) );
      g.setBrush( BBrush.makeSolid( BColor.black ) );
      // Example: a 16x16 icon at (10,10) gets a black outline at (6,6) of 24x24, a white one at
      // (8,8) of 20x20, and a fill at (10,10) of 16x16.
      g.strokeRect(x - 4, y - 4, width + 8, height + 8 );

      // WHITE
      g.setBrush( BBrush.makeSolid( BColor.white ) );
      g.strokeRect(x - 2, y - 2, width + 4, height + 4 );
      
      // INSIDE - translucent fill
      g.setBrush( BBrush.makeSolid( BColor.make( 255, 255, 255, 90 ) ) );
      g.fillRect(x, y, width, height );
    }
    finally
    {
      g.pop();
      // Called in the finally block, after the pop, so the icon is drawn on top of the box even if
      // the box drawing throws.
      super.paintIcon( g, icon, x, y );
    }
  }
  
  protected void paintText(final Graphics g, final String text, final double x, final double y)
  {
    // Draw the background/border first
    BFont font = g.getFont();
    try
    {
      g.push();
      
      double width = font.width( text.toCharArray(), 0, text.length() );
      double height = (font.getAscent() + font.getDescent());
      // Moves the box 3 left and up by the ascent. Example: with ascent 12 and descent 3, height
      // is 15, and the outer box spans width+5 by 14 from y-12.
      g.transform( BTransform.makeTranslate(-3, 0 - font.getAscent() ));
      g.setPen( BPen.make( 1.0 ) );
      g.setBrush( BBrush.makeSolid( BColor.black ) );
      g.strokeRect(x,y,width + 5,height - 1);

      g.setBrush( BBrush.makeSolid( BColor.white ) );
      g.strokeRect(x+1,y + 1,width + 3,height - 3);

      g.setBrush( BBrush.makeSolid( BColor.make( 255, 255, 255, 90 ) ) );
      g.fillRect(x+2,y + 2,width + 2,height - 4);
    }
    finally
    {
      g.pop();
    }
    
    try
    {
      // The text is drawn in its own push/pop, after the box's translation has been popped, so the
      // text does not move.
      g.push();
      super.paintText(g, text, x, y);
    }
    finally
    {
      g.pop();
    }
  }

//endregion Overrides

}
