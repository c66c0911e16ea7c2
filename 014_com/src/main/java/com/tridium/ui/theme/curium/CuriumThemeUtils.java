/*
 * Paints shared parts of the Curium look: a beveled scroll thumb with engraved grip lines, a small
 * solid arrow in one of four directions, and text box insets based on the fixed-width font. The
 * thumb painter takes its colors from the WidgetTheme passed to it. The arrow painter draws with
 * whatever brush is already set on the Graphics, so callers must set that brush first. All methods
 * are static and keep no state between calls.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.WidgetTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.enums.BOrientation;

public class CuriumThemeUtils
{
  ///////////////////////////////////////////////////////////////
  // Painting Scroll Thumbs
  ///////////////////////////////////////////////////////////////

  public static void paintThumb(
    WidgetTheme themer, Graphics g, BOrientation orientation, RectGeom geom)
  {
    // The body is inset inside the outline stroked below: vertical thumbs lose three pixels of
    // width and horizontal ones lose three of height.
    double tX;
    double tY;
    double tW;
    double tH;

    if (orientation == BOrientation.vertical)
    {
      tX = geom.x+1;
      tY = geom.y;
      tW = geom.width-3;
      tH = geom.height-1;
    } else
    {
      tX = geom.x;
      tY = geom.y+1;
      tW = geom.width-1;
      tH = geom.height-3;
    }

    // A geom too small for a body paints nothing, not even the outline; for example, width 3 on a
    // vertical thumb gives tW 0.
    if ( (tW <= 0) || (tH <= 0))
      return;

    g.setBrush(themer.getControlForeground());
    if (orientation == BOrientation.vertical)
      g.strokeRect(geom.x, geom.y-1, geom.width-1, geom.height+1);
    else
      g.strokeRect(geom.x-1, geom.y, geom.width+1, geom.height-1);

    g.setBrush(themer.getControlBackground());
    g.fillRect(tX+1, tY+1, tW-1, tH-1);

    g.setBrush(themer.getControlHighlight());
    g.strokeLine(tX, tY, tX+tW, tY);
    g.strokeLine(tX, tY, tX, tY+tH);
    g.setBrush(themer.getControlShadow());
    g.strokeLine(tX+tW, tY, tX+tW, tY+tH);
    g.strokeLine(tX, tY+tH, tX+tW, tY+tH);

    double patchLength;
    double patchWidth;
    double numPatches = 0;
    double patchesSize = 0;
    double gap         = 2;
    double step        = 3;
    double inset       = 3;

    // Up to three grip patches are fitted along the length, dropping one per pass, with no gap
    // term for a single patch: three need 3*2 + 2*2 + 3 + 3 = 16, tH 14 falls to two (12), and any
    // tH under 8 leaves none.
    if (orientation == BOrientation.vertical)
    {
      // The grip spans 62.5% of the body width, truncated, so tW 13 gives 8; the horizontal branch
      // does not truncate its length.
      patchWidth  = (int) (tW * 0.625);;
      patchLength = 2;

      numPatches = 3;
      patchesSize = numPatches * patchLength + (numPatches-1) * gap + inset + inset;
      while ((patchesSize > tH) && (numPatches != 0))
      {
        numPatches--;
        if (numPatches == 1)
          patchesSize = numPatches * patchLength + inset + inset;
        else
          patchesSize = numPatches * patchLength + (numPatches-1) * gap + inset + inset;
      }

      if (numPatches > 0)
      {
        // The patch block is centered in the body; inset is added once because patchesSize counts
        // it at both ends.
        double startAtX = tX + ((tW - patchWidth) / 2)  + 1;
        double startAtY = tY + inset + ((tH - patchesSize) / 2) + 1;

        for (int i=0; i<numPatches; i++)
        {
          // Shadow on top and left with highlight on right and bottom makes each patch look cut
          // into the raised body, the reverse of the outer bevel.
          g.setBrush(themer.getControlShadow());
          g.strokeLine(startAtX, startAtY, startAtX+patchWidth-2, startAtY);
          g.strokeLine(startAtX, startAtY, startAtX, startAtY + (patchLength-1));

          g.setBrush(themer.getControlHighlight());
          g.strokeLine(startAtX + (patchWidth-1), startAtY,
                       startAtX + (patchWidth-1), startAtY + (patchLength-1));
          g.strokeLine(startAtX + (patchWidth-1), startAtY + (patchLength-1),
                       startAtX+1, startAtY + (patchLength-1));

          startAtY += patchLength + gap;
        }
      }
    } else
    {
      patchWidth  = 2;
      patchLength = tH * 0.625;

      numPatches = 3;
      patchesSize = numPatches * patchWidth + (numPatches-1) * gap + inset + inset;
      while ((patchesSize > tW) && (numPatches != 0))
      {
        numPatches--;
        if (numPatches == 1)
          patchesSize = numPatches * patchWidth + inset + inset;
        else
          patchesSize = numPatches * patchWidth + (numPatches-1) * gap + inset + inset;
      }

      if (numPatches > 0)
      {
        double startAtX = tX + inset + ((tW - patchesSize) / 2) + 1;
        double startAtY = tY + ((tH - patchLength) / 2) + 1;

        for (int i=0; i<numPatches; i++)
        {
          g.setBrush(themer.getControlShadow());
          g.strokeLine(startAtX, startAtY, startAtX + (patchWidth-1), startAtY);
          g.strokeLine(startAtX, startAtY, startAtX, startAtY + (patchLength-1));

          g.setBrush(themer.getControlHighlight());
          g.strokeLine(startAtX + (patchWidth-1), startAtY+1,
                       startAtX + (patchWidth-1), startAtY + (patchLength-1));
          g.strokeLine(startAtX + (patchWidth-1), startAtY + (patchLength-1),
                       startAtX, startAtY + (patchLength-1));

          startAtX += patchWidth + gap;
        }
      }
    }
  }

  /**
   * Direction codes for paintArrow; any other value matches no case and draws nothing.
   */
  public static final int UP    = 0;
  public static final int DOWN  = 1;
  public static final int LEFT  = 2;
  public static final int RIGHT = 3;

  public static void paintArrow(Graphics g, int direction, RectGeom geom)
  {
    // Coordinates are cast to int here, so fractional geometry is truncated before centering.
    paintArrow(g, direction, (int) geom.x, (int) geom.y, (int) geom.width, (int) geom.height);
  }

  public static void paintArrow(
    Graphics g, int direction, double inLeft, double inTop, double inWidth, double inHeight)
  {
    // The arrow is a fixed 7 by 4 triangle drawn as lines of length 7, 5, 3 and 1, whatever the
    // size of the box.
    double width  = 7;
    double height = 4;

    switch(direction)
    {
      case UP:
        // Leftover space is halved and rounded: inWidth 16 leaves 9, half is 4.5, which rounds to
        // 5. The base row sits two pixels lower, and rows stack upward so the point is on top.
        double upStartX = inLeft + Math.round((inWidth - width) / 2);
        double upStartY = inTop + (Math.round((inHeight - height) / 2) + (height / 2));
        for (int i=0; i<height; i++)
        {
          g.strokeLine(upStartX + i , upStartY - i, upStartX + width - i-1, upStartY - i);
        }
        break;

      case DOWN:
        double downStartX = inLeft + Math.round((inWidth - width) / 2);
        // The widest row is at the top and the rows narrow going down, so the point faces down.
        double downStartY = inTop + Math.round((inHeight - height) / 2);
        for (int i=0; i<height; i++)
        {
          g.strokeLine(downStartX + i , downStartY + i, downStartX + width - i-1, downStartY + i);
        }
        break;

      case LEFT:
        // Here lines are vertical columns; the widest sits two pixels right of center and columns
        // step left, so the point faces left.
        double leftStartX = inLeft + (Math.round((inWidth - height) / 2) + (height / 2));
        double leftStartY = inTop + Math.round((inHeight - width) / 2);

        for (int i=0; i<height; i++)
        {
          g.strokeLine(leftStartX - i, leftStartY + i, leftStartX - i, leftStartY + width - i-1);
        }
        break;

      case RIGHT:
        double rightStartX = inLeft + Math.round((inWidth - height) / 2);
        double rightStartY = inTop + Math.round((inHeight - width) / 2);

        for (int i=0; i<height; i++)
        {
          g.strokeLine(rightStartX + i, rightStartY + i, rightStartX + i, rightStartY + width - i-1);
        }
        break;
    }
  }

  public static BInsets calcTextBoxInsets()
  {
    // Top and bottom insets split the space between the 35-pixel target and the fixed-width font
    // height, with a floor of 3: height 17 gives (35 - 17) / 2 = 9, and height 33 gives 1, which
    // is raised to 3.
    double v = Math.max(3, (CuriumWidgetTheme.DESIRED_TEXTBOX_HEIGHT - CuriumWidgetTheme.fixedWidth.getHeight()) / 2);
    return BInsets.make(v, 3, v, 3);
  }
}
