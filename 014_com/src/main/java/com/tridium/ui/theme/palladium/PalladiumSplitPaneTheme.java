/*
 * Paints split pane dividers as a filled bar, adding bevelled grip lines only when focus is true.
 * The orientation comes from the divider's own shape: a divider taller than wide gets horizontal
 * grip lines stacked down it, and any other divider gets vertical lines side by side. Up to three
 * lines are drawn, fewer when the divider can't fit them with their padding. paintFocus draws
 * nothing.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.SplitPaneTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.pane.BSplitPane;

public class PalladiumSplitPaneTheme
    extends PalladiumPaneTheme
    implements SplitPaneTheme
{
  public void paintDivider(Graphics g,BSplitPane pane, RectGeom t,
                           boolean paintDetailed, boolean focus)
  {
    int tx = (int)t.x;
    int ty = (int)t.y;
    int twidth = (int) t.width;
    int theight = (int) t.height;

    // Orientation comes from the rectangle, not from the pane; a square divider takes the
    // horizontal branch.
    boolean isVertical = (theight > twidth);

    g.setBrush(getControlBackground());
    g.fillRect(tx, ty, twidth-1, theight-1);

    if(!focus)
      return;

    int numLines = 0;
    int w = 0;
    int h = 0;
    int x = 0;
    int y = 0;
    int lw = 2;
    int gap = 2;
    int offSet = 2;
    int delta = 0;

    if( isVertical )
    {
      numLines = 3;
      w = Math.round(twidth*0.25f);
      // Three 2-pixel lines with 2-pixel gaps and 2 of padding at each end need 14. A height of 10
      // drops to two lines (10), a height of 7 drops to one (6), and a height of 5 reaches zero
      // lines and returns.
      h = (numLines * lw) + ((numLines-1) * gap) + offSet + offSet;
      while( h > theight )
      {
        numLines--;
        if( numLines == 0 )
          break;
        if( numLines == 1 )
          h =  numLines * lw + offSet + offSet;
        else
          h = (numLines * lw) + ((numLines-1) * gap) + offSet + offSet;
      }

      if( numLines <= 0 )
        return;

      // The grip is centered using integer division, and y is pushed down by a further offSet.
      x = tx + ((twidth-w)/2);
      y = ty + offSet + ((theight-h)/2);

      // Each grip line is 2 pixels thick, with shadow on its top and left and highlight at its
      // right end. y advances by lw+gap, which is 4.
      for(int i=0; i<numLines; i++)
      {
        g.setBrush( getControlHighlight() );
        g.strokeLine(x+w-1,y,x+w-1,y+lw-1);
        g.setBrush( getControlShadow() );
        g.strokeLine(x,y,x+w-1,y);  // top horizontal
        g.strokeLine(x,y,x,y+lw-1); // left vertical
        y += lw + gap;
      }
    }
    else
    {
      numLines = 3;
      h = Math.round(theight*0.25f);
      // This is the same sizing rule as the vertical case, applied across the width.
      w = (numLines * lw) + ((numLines-1) * gap) + offSet + offSet;
      while (w > twidth)
      {
        numLines--;
        if( numLines == 0 )
          break;
        if( numLines == 1 )
          w =  numLines * lw + offSet + offSet;
        else
          w = (numLines * lw) + ((numLines-1) * gap) + offSet + offSet;
      }
      if( numLines <= 0 )
        return;

      x = tx + offSet + ((twidth-w)/2);
      y = ty + ((theight-h)/2);

      // Each grip column has shadow on its top and left and highlight along its bottom. x advances
      // by 4 per column.
      for(int i=0; i<numLines; i++)
      {
        g.setBrush( getControlHighlight() );
        g.strokeLine(x+lw-1,y+h-1,x,y+h-1);      // bottom horizontal
        g.setBrush( getControlShadow() );
        g.strokeLine(x,y,x+lw-1,y);              // top horizontal
        g.strokeLine(x,y,x,y+h-1); // left vertical
        x += lw + gap;
      }
    }
  }

  /**
   * Paints the focus of a divider; this theme paints nothing.
   * @param g - graphics to paint into
   * @param t - the rect to paint the focus into.
   */
  public void paintFocus(Graphics g,RectGeom t)
  {
  }
}
