/*
 * Draws small pixel-level shapes on a Graphics: rounded and glass-style rectangles, chevron
 * arrows, midpoint circles, dashed lines and rectangles, and diagonal hatching. Every method is
 * static and works only on the Graphics it is given. Most methods translate to the shape's origin,
 * draw in local coordinates and translate back, so the caller's transform is the same afterwards.
 * The dashed and hatched fills use push, clip and pop so that their clipping does not leak to
 * later drawing. The glass rectangle takes its fill and edge colours from five shared BColor
 * fields.
 */
package com.tridium.ui;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.IRectGeom;
import javax.baja.ui.enums.BAlign;

////////////////////////////////////////////////////////////////
//
// PaintUtil - static painting methods for drawing
//
////////////////////////////////////////////////////////////////

public class PaintUtil
{

////////////////////////////////////////////////////////////////
// RECT GEOMETRY
////////////////////////////////////////////////////////////////
     
  public static void drawRoundRect(Graphics g, int x, int y, int w, int h)
  {
    g.translate(x, y);

    // The straight edges stop 4 pixels short of each corner (4 to w-5), leaving room for the
    // two-pixel diagonal steps drawn below that round the corners.
    g.strokeLine(4, 0, w-5, 0);
    g.strokeLine(0, 4, 0, h-5);
    g.strokeLine(w-1, 4, w-1, h-5);
    g.strokeLine(4, h-1, w-5, h-1); 

    // Each corner gets one short horizontal and one short vertical stroke, offset by one pixel,
    // which together form a stair-step curve.
    g.strokeLine(2, 1, 3, 1);
    g.strokeLine(1, 2, 1, 3);

    g.strokeLine(w-4, 1, w-3, 1);
    g.strokeLine(w-2, 2, w-2, 3);

    g.strokeLine(w-4, h-2, w-3, h-2);
    g.strokeLine(w-2, h-3, w-2, h-4);

    g.strokeLine(2, h-2, 3, h-2);
    g.strokeLine(1, h-3, 1, h-4);

    // Undoing the translation puts the caller's coordinate system back for later drawing.
    g.translate(-x, -y);

  }


  public static void fillRoundRect(Graphics g, int x, int y, int w, int h)
  {
    g.translate(x, y);

    // The solid body is inset 2 pixels on each side; the four strokes below widen it by one more
    // pixel along each edge, still stopping short of the corners so the fill matches the curve
    // that drawRoundRect outlines.
    g.fillRect(2, 2, w-4, h-4);

    g.strokeLine(4, 1, w-5, 1);
    g.strokeLine(4, h-2, w-5, h-2);
    g.strokeLine(1, 4, 1, h-5);
    g.strokeLine(w-2, 4, w-2, h-5); 

    g.translate(-x, -y);
  }
  
  public static void paintGlassRect(Graphics g,
                                           int x, int y, int w, int h,
                                           boolean pressed)
    {
      g.translate(x, y);

      // When pressed the rectangle is one flat light fill; when not pressed a lighter top and left
      // edge and a darker bottom and right edge give a raised look.
      if (pressed)
      {
        g.setBrush(glass1);
        g.fillRect(0, 0, w, h);
      }
      else
      {
        g.setBrush(glass2);
        g.fillRect(0, 0, w, h);

        g.setBrush(glass3);
        g.strokeLine(1, 1, w-2, 1);
        g.strokeLine(1, 1, 1, h-1);

        g.setBrush(glass4);
        g.strokeLine(2, h-2, w-2, h-2);
        g.strokeLine(w-2, 2, w-2, h-2);
      }

      // The border is drawn in both states, and each edge stops one pixel short of the corners so
      // the corner pixels stay unpainted.
      g.setBrush(glass5);
      g.strokeLine(1, 0, w-2, 0);
      g.strokeLine(1, h-1, w-2, h-1);
      g.strokeLine(0, 1, 0, h-2);
      g.strokeLine(w-1, 1, w-1, h-2);

      g.translate(-x, -y);
    }
  
////////////////////////////////////////////////////////////////
// ICONS
////////////////////////////////////////////////////////////////

  public static void drawArrow(Graphics g, double x, double y, double w, double h, BAlign dir)
  { drawArrow(g, (int)x, (int)y, (int)w, (int)h, dir); }

  public static void drawArrow(Graphics g, int x, int y, int w, int h, BAlign dir)
  {
    // The per-case comments below give only the axis of each ordinal; mult flips which side the
    // arrow's point is on. For ordinals 0 and 1 mult is 1 and the lines run from the point in the
    // positive direction, so the point is at the top or the left; for 2 and 3 it is -1 and the
    // base is shifted by 5 (3 for the small form) so the arrow still sits inside the rectangle.
    int op = dir.getOrdinal();
    switch (op)
    {
      // ordinals 0 and 2: vertical arrows
      case 0:
      case 2:
        int cx = x+w/2;
        int mult = op==0 ? 1 : -1;
        // Rectangles shorter than 7 pixels get a 3-row filled triangle instead of the 4-pixel
        // chevron.
        if (h < 7)
        {
          y = y+(h-3)/2;
          if (op == 2) y += 3;
          g.strokeLine(cx, y+0, cx, y+0);
          g.strokeLine(cx-1, y+mult, cx+1, y+mult);
          g.strokeLine(cx-2, y+2*mult, cx+2, y+2*mult);
        }
        else
        {
          y = y+(h-4)/2;
          if (op == 2) y += 5;
          g.strokeLine(cx, y+0,      cx-4, y+4*mult);
          g.strokeLine(cx, y+mult,   cx-3, y+4*mult);
          g.strokeLine(cx, y+2*mult, cx-3, y+5*mult);
          g.strokeLine(cx, y+0,      cx+4, y+4*mult);
          g.strokeLine(cx, y+mult,   cx+3, y+4*mult);
          g.strokeLine(cx, y+2*mult, cx+3, y+5*mult);
        }
        break;
      // ordinals 1 and 3: horizontal arrows
      case 1:
      case 3:
        x = x+(w-4)/2;
        if (op == 3) x += 5;
        // As in the vertical case this is relative to y, so the arrow centres within the given
        // rectangle.
        int cy = y+h/2;
        mult = op==1 ? 1 : -1;
        g.strokeLine(x+0,      cy, x+4*mult, cy-4);
        g.strokeLine(x+mult,   cy, x+4*mult, cy-3);
        g.strokeLine(x+2*mult, cy, x+5*mult, cy-3);
        g.strokeLine(x+0,      cy, x+4*mult, cy+4);
        g.strokeLine(x+mult,   cy, x+4*mult, cy+3);
        g.strokeLine(x+2*mult, cy, x+5*mult, cy+3);
        break;
    }
  }
  
  public static void drawCircle(Graphics g, int xm, int ym, int r)
  {
    doCircle(false, g, xm, ym, r);
  }

  public static void fillCircle(Graphics g, int xm, int ym, int r)
  {
    doCircle(true, g, xm, ym, r);
  }

  /**
   * Uses the midpoint circle method: it walks one eighth of the circle from (0, r) while y > x,
   * and the plot helpers mirror each point into the other seven octants. For r = 2 it starts with
   * p = -1, plots (0,2), steps east to (1,2) with p = 2, then south-east to (2,1) and stops.
   */
  private static final void doCircle(boolean fill, Graphics g, int xm, int ym, int r)
  {
    g.translate(xm, ym);

    int x = 0;
    int y = r;
    // p is the decision value; de and dse are how much p changes after an east step or a
    // south-east step, and both grow by a constant each step.
    int p = 1-r;
    int de = 3;
    int dse = -2*r+5;

    if (!fill)
      drawPoints(g, x, y);
    else
      fillPoints(g, x, y);

    while (y > x)
    {
      if (p < 0)
      {
        p += de;
        de += 2;
        dse += 2;
        x++;
      }
      else
      {
        p += dse;
        de += 2;
        dse += 4;
        x++;
        y--;
      }

      if (!fill)
        drawPoints(g, x, y);
      else
        fillPoints(g, x, y);
    }

    g.translate(-xm, -ym);
  }

  /**
   * The x != y test keeps points on the diagonal from being drawn twice when the coordinates are
   * swapped.
   */
  private static final void drawPoints(Graphics g, int x, int y)
  {
     g.strokeLine(x, y, x, y);
     g.strokeLine(x, -y, x, -y);
     g.strokeLine(-x, -y, -x, -y);
     g.strokeLine(-x, y, -x, y);

     if (x != y)
     {
       g.strokeLine(y, x, y, x);
       g.strokeLine(y, -x, y, -x);
       g.strokeLine(-y, -x, -y, -x);
       g.strokeLine(-y, x, -y, x);
     }
   }

   /**
    * Each call draws vertical spans between mirrored points, so all calls together cover the disc.
    */
   private static final void fillPoints(Graphics g, int x, int y)
   {
     g.strokeLine(x, y, x, -y);
     g.strokeLine(-x, y, -x, -y);

     if (x != y)
     {
       g.strokeLine(y, x, y, -x);
       g.strokeLine(-y, x, -y, -x);
     }
   }


  public static void drawDashedLine(Graphics g, double x1, double y1,
                                                double x2, double y2)
  { drawDashedLine(g, (int)x1, (int)y1, (int)x2, (int)y2); }

  public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2)
  { drawDashedLine(g, x1, y1, x2, y2, 1); }

  /**
   * Only horizontal or vertical lines are dashed; any other slope is drawn solid. The step is
   * 2*size, so with size 2 each dash is 2 pixels long and starts 4 pixels after the previous one.
   */
  public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int size)
  {
    int incr = 2*size;
    g.push();
    try
    {
      if (x1 == x2)
      {
        // Swapping the ends lets the loop always step upward; the clip then cuts off a last dash
        // that would run past the end.
        if (y1 > y2) { int temp; temp = y1; y1 = y2; y2 = temp; }
        g.clip(x1, y1, 1, y2-y1);
        for(; y1<=y2; y1+=incr)
          g.strokeLine(x1, y1, x1, y1+size-1);
      }
      else if (y1 == y2)
      {
        if (x1 > x2) { int temp; temp = x1; x1 = x2; x2 = temp; }
        g.clip(x1, y1, x2-x1, 1);
        for(; x1<=x2; x1+=incr)
          g.strokeLine(x1, y1, x1+size-1, y1);
      }
      else
      {
        g.strokeLine(x1, y1, x2, y2);
      }
    }
    finally
    {
      g.pop();
    }
  }


  public static void drawDashedRect(Graphics g, IRectGeom rect)
  {
    drawDashedRect(g, (int)rect.x(), (int)rect.y(), (int)rect.width(), (int)rect.height(), 1);
  }

  public static void drawDashedRect(Graphics g, IRectGeom rect, int size)
  {
    drawDashedRect(g, (int)rect.x(), (int)rect.y(), (int)rect.width(), (int)rect.height(), size);
  }

  public static void drawDashedRect(Graphics g, int x, int y, int w, int h)
  {
    drawDashedRect(g, x, y, w, h, 1);
  }

  /**
   * The right and bottom edges sit at x+w and y+h, so the outline spans w+1 by h+1 pixels.
   */
  public static void drawDashedRect(Graphics g, int x, int y, int w, int h, int size)
  {
    drawDashedLine(g, x, y,      x+w, y, size);          // top
    drawDashedLine(g, x, y,      x, y+h, size);          // left side
    drawDashedLine(g, x, y+h, x+w, y+h, size);           // bottom
    drawDashedLine(g, x+w, y,    x+w, y+h, size);        // right side
  }

  public static void fillHatched(Graphics g, int x, int y, int w, int h)
  {
    g.push();
    g.clip(x, y, w, h);
    try
    {
      int incr = 5;
      // The lines run from (x, y+i) to (x+i, y), and going up to twice the larger side means the
      // diagonals reach the far corner; the clip trims what falls outside. For w = 10 and h = 4
      // the lines are at i = 5, 10 and 15.
      int delta = Math.max(w, h)*2;
      for(int i=incr; i<delta; i+=incr)
      {
        g.strokeLine(x, y+i, x+i, y);
      }
    }
    finally
    {
      g.pop();
    }
  }
  
////////////////////////////////////////////////////////////////
// Data
////////////////////////////////////////////////////////////////
   
  static BColor glass1 = BColor.make(216, 240, 255);
  static BColor glass2 = BColor.make(180, 200, 246);
  static BColor glass3 = BColor.make(194, 216, 255);
  static BColor glass4 = BColor.make(172, 192, 236);
  static BColor glass5 = BColor.make(125, 140, 172);
}
