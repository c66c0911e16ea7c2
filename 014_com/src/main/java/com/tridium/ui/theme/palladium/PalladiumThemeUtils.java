package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.WidgetTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.enums.BOrientation;

/**
 * Shared drawing helpers for the Palladium themes; the arrow direction constants select a case in
 * paintArrow, and any other value draws nothing.
 */
public class PalladiumThemeUtils
{
  // arrow directions
  public static final int UP    = 0;
  public static final int DOWN  = 1;
  public static final int LEFT  = 2;
  public static final int RIGHT = 3;

///////////////////////////////////////////////////////////////
// common drawing methods
///////////////////////////////////////////////////////////////

  public static void paintThumb(WidgetTheme theme, Graphics g, BOrientation orientation, RectGeom r)
  {
    double x;
    double y;
    double w;
    double h;
    if (orientation == BOrientation.vertical)
    {
      // The vertical thumb face is inset one pixel on the left and three pixels narrower, leaving
      // room for the outer frame and shadow line.
      x = r.x + 1; y = r.y;
      w = r.width - 3; h = r.height - 1;
    }
    else
    { 
      x = r.x; y = r.y+1;
      w = r.width-1; h = r.height-3;
    }
    // A thumb too small to hold a face draws nothing at all, not even its frame.
    if (w <= 0 || h <= 0) return;             // not enough room - abort now    

    // the thumb looks like this:
    //  ___
    // | __|
    // || _||
    //  |___|
    // we're going to draw it in 4 steps

    // step 1) draw outer frame 
    g.setBrush(theme.getControlForeground());

    // The frame starts one pixel before the thumb along its axis so it overlaps the neighbouring
    // track edge.
    if (orientation == BOrientation.vertical)
      g.strokeRect(r.x, r.y-1, r.width-1, r.height+1);
    else
      g.strokeRect(r.x-1, r.y, r.width+1, r.height-1);

    // step 2) paint face of thumb (with background color)
    g.setBrush(theme.getControlBackground());
    // The face is filled inside the highlight and shadow lines, so it must come before them or it
    // would cover them.
    g.fillRect(x+1, y+1, w-1, h-1);

    // step 3) paint light highlights
    g.setBrush(theme.getControlHighlight());
    g.strokeLine(x, y, x+w, y); g.strokeLine(x, y, x, y+h);

    // step 4) paint shadows
    g.setBrush(theme.getControlShadow());
    g.strokeLine(x+w, y, x+w, y+h);
    g.strokeLine(x, y+h, x+w, y+h);

    // now draw thumb grip: a row of small raised lines centered on the face,
    // dropping lines while they don't fit into the thumb

    if (orientation == BOrientation.vertical)
    {
      // paint the grips horizontal
      double hghtGrip = 2.0;         // hghtGrip is really width of line
      double heightSpc = 2.0;         // space between lines 
      double grips         = 3.0;    // might have to reduce this
 
      // this is a fudge factor we're not supposed to go outside of this or
      // we start overlapping the outter highlight line of the button.  This
      // also takes into account margin around the outside
      double margin = 3.0;
      // Grip lines span 62.5% of the face width, truncated to whole pixels; for w = 13 this gives
      // 8.
      double gripWid   = (int)(w * 0.625);
      double totalHghts    = (grips * hghtGrip) + ((grips-1)*heightSpc);
      double totalDiff = (margin * 2) + totalHghts;
      // Drop grips until they fit with their margins; with h = 16, three grips need 6 + 10 = 16
      // and stay, while h = 15 falls to two, which need 6 + 6 = 12.
      while (totalDiff > h && grips != 0.0)
      {
        grips--;
        // A single grip needs no spacing, so only its own width and the two margins count.
        if (grips == 1)
          totalDiff = hghtGrip + (margin * 2);
        else
          totalDiff = totalHghts = (grips * hghtGrip) + ((grips-1)*heightSpc) + (margin * 2);      
      }

      double   gripX;
      double   gripY;
      double   gripIdx;    // index at gripX,gripY

      if (grips > 0)
      {

        gripX = x + (w-gripWid)/2;
        // Centres the block of grips within the face, after the top margin and one extra pixel.
        gripY = y+margin+ (h-totalDiff)/2 + 1;
        for (gripIdx = 0.0; gripIdx < grips; gripIdx++)
        {
          // paint grip line
          g.setBrush(theme.getControlShadow());
          // Shadow on the top and left and highlight on the bottom and right make each grip look
          // sunken.
          g.strokeLine(gripX, gripY, gripX+gripWid-2, gripY);
          g.strokeLine(gripX, gripY, gripX, gripY+hghtGrip-1);

          g.setBrush(theme.getControlHighlight ());
          g.strokeLine(gripX+gripWid-1, gripY, gripX+gripWid-1, gripY+hghtGrip-1);
          g.strokeLine(gripX+gripWid-1, gripY+hghtGrip-1, gripX+1, gripY+hghtGrip-1);

          gripY += (hghtGrip + heightSpc);
        }   
      }

    }// vertical scroller
    else    // horizontal orientation
    {

      // paint the grips vertical

      // horizonatal positioning of lines and spacing betweent them
      double hghtGrip = 2.0;         // hghtGrip is really width of line
      double heightSpc = 2.0;         // space between lines
      double grips         = 3.0;   
     
      double margin = 3.0;          // space between end on thumb and grip ends
      // Unlike the vertical case, this length is not truncated to whole pixels.
      double gripWid   = h * .625;
      double totalHghts    = (grips * hghtGrip) + ((grips-1)*heightSpc);
      double totalDiff = (margin * 2) + totalHghts;    // total space needed

      // Here the grips are laid along the width, so the fit test uses w instead of h.
      while (totalDiff > w && grips != 0.0)
      {
        grips--;
        if (grips == 1)
          totalDiff = hghtGrip + (margin * 2);
        else
          totalDiff = totalHghts = (grips * hghtGrip) + ((grips-1)*heightSpc) + (margin * 2);      
        
      }

      double   gripX;
      double   gripY;
      double   gripIdx;    // index at gripX,gripY

      if (grips > 0)
      {
        gripX = x+margin+ (w-totalDiff)/2 + 1;
        gripY = y + (h-gripWid)/2 + 1;
        for (gripIdx = 0.0; gripIdx < grips; gripIdx++)
        {
          // paint grip line
          g.setBrush(theme.getControlShadow());
          g.strokeLine(gripX, gripY, gripX+hghtGrip-1, gripY);
          g.strokeLine(gripX, gripY, gripX, gripY+gripWid-1);

          g.setBrush(theme.getControlHighlight ());
          g.strokeLine(gripX+hghtGrip-1, gripY+1, gripX+hghtGrip-1, gripY+gripWid-1);
          g.strokeLine(gripX+hghtGrip-1, gripY+gripWid-1, gripX, gripY+gripWid-1);

          gripX += (hghtGrip + heightSpc);
        }   
      }
    }  // horizontal
    
  }  

  public static void paintArrow(Graphics g, int type, RectGeom r)
  {
    // The rectangle is truncated to whole pixels before centring the arrow.
    paintArrow(g, type, (int)r.x, (int)r.y, (int)r.width, (int)r.height);
  }

  public static void paintArrow(Graphics g, int type, double x, double y, double width, double height)
  {                           
    // The arrow is a fixed 7 by 4 pixel triangle regardless of the button size.
    double w = 7;                // width of arrow
    double h = 4;                // height of arrow
    double midX;
    double midY;
    double i;

    // midX and midY points to arrow's center line
    switch (type)
    {
      case UP :                     // point arrow up
        // fudge x & y to midst of button
        midX = x + Math.round ((width - w)/2);
        // The half height is added because the UP arrow is drawn upward from its base line.
        midY = y + Math.round ((height - h)/2) + h /2;

        // Each row is one pixel shorter at both ends, narrowing from 7 pixels to a 1-pixel tip.
        for (i=0; i < h; i++)
          g.strokeLine(midX+i, midY-i, midX + w - i - 1, midY-i);
        break;  

      case DOWN :                   // point arrow down
        // fudge x & y to midst of button
        midX = x + Math.round ((width - w)/2);
        midY = y + Math.round ((height - h)/2);

        for (i=0; i < h; i++)
          g.strokeLine(midX+i, midY+i, midX + w - i - 1, midY+i);
        break;  

      case LEFT  :                  // point arrow left
        // fudge x & y to midst of button
        midX = x + Math.round ((width - h)/2) + h /2;
        midY = y + Math.round ((height - w)/2);

        for (i=0; i < h; i++)
          g.strokeLine(midX - i, midY+i, midX - i,  midY + w - i - 1);
        break;

      case RIGHT :                  // point arrow right
        // fudge x & y to midst of button
        midX = x + Math.round ((width - h)/2);
        midY = y + Math.round ((height - w)/2);

        for (i=0; i < h; i++)
          g.strokeLine(midX+i, midY+i, midX + i,  midY + w - i - 1);
        break;  
    }
  }


}
