/*
 * Paints a scroll bar at a fixed 30-pixel width. Each button is a bevelled box whose arrow is
 * drawn by CuriumThemeUtils.paintArrow. The track is a grooved strip that is oriented by the bar's
 * orientation. The thumb is delegated to CuriumThemeUtils.paintThumb and is drawn only while the
 * bar is enabled.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ScrollBarTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.enums.BOrientation;

/**
 * CuriumScrollBarTheme
 *
 */
public class CuriumScrollBarTheme extends CuriumWidgetTheme implements ScrollBarTheme
{
////////////////////////////////////////////////////////////////////////////
// ScrollBarTheme
////////////////////////////////////////////////////////////////////////////

  public double getFixedWidth()
  {
    return 30;
  }

  public void paintButton(Graphics g, BScrollBar m, RectGeom bounds, int type, boolean mouseDown)
  {
    // The outline is drawn first and the fill starts 2 pixels in, so the one-pixel bevel lines
    // between them are not painted over.
    g.setBrush(getControlForeground());
    g.strokeRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);

    g.setBrush(getControlBackground());
    g.fillRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);

    // While the mouse is down the top-left bevel turns to shadow, giving a pressed look.
    if (mouseDown)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());
    g.strokeLine(bounds.x + 1, bounds.y + 1, bounds.x + bounds.width - 3, bounds.y + 1);
    g.strokeLine(bounds.x + 1, bounds.y + 1, bounds.x + 1, bounds.y + bounds.height - 3);

    if (m.getEnabled())
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    g.strokeLine(bounds.x + bounds.width - 2, bounds.y + 1, bounds.x + bounds.width - 2, bounds.y + bounds.height - 2);
    g.strokeLine(bounds.x + 1, bounds.y + bounds.height - 2, bounds.x + bounds.width - 2, bounds.y + bounds.height - 2);

    if (m.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());

    // Shifting the arrow one pixel right and down while pressed matches the pressed bevel; the
    // type value is passed through unchanged.
    int pushed = mouseDown ? 1 : 0;
    CuriumThemeUtils.paintArrow(g, type, (int)bounds.x + pushed, (int)bounds.y + pushed, (int)bounds.width, (int)bounds.height);
  }

  public void paintTrack(Graphics g, BScrollBar m, RectGeom bounds)
  {
    // endpoints of the two edge lines of the track
    int xLeft, xLeft2;
    int xRight, xRight2;
    int yTop, yTop2;
    int yBottom, yBottom2;

    // For a vertical bar the two edge lines are the left and right sides running top to bottom.
    // For a horizontal bar they are the top and bottom sides running left to right.
    if (m.getOrientation() == BOrientation.vertical)
    {
      xLeft = xLeft2 = (int)bounds.x;
      xRight = xRight2 = (int)bounds.x + (int)bounds.width - 1;
      yTop = yBottom = (int)bounds.y;
      yTop2 = yBottom2 = (int)bounds.y + (int)bounds.height - 1;
    }
    else
    {
      xLeft = xRight = (int)bounds.x;
      xLeft2 = xRight2 = (int)bounds.x + (int)bounds.width - 1;
      yTop = yTop2 = (int)bounds.y;
      yBottom = yBottom2 = (int)bounds.y + (int)bounds.height - 1;
    }

    // The auxiliary fill covers the whole track before the foreground edge lines go on top of it.
    g.setBrush(getControlAuxiliary());
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

    g.setBrush(getControlForeground());
    g.strokeLine(xLeft, yTop, xLeft2, yTop2);
    g.strokeLine(xRight, yBottom, xRight2, yBottom2);

    // Steps both edge lines one pixel inward across the bar: for a vertical track at x 0 with
    // width 30, the edges move from x 0 and 29 to x 1 and 28.
    if (m.getOrientation() == BOrientation.vertical)
    {
      xLeft++;
      xLeft2++;
      xRight--;
      xRight2--;
    }
    else
    {
      yTop++;
      yTop2++;
      yBottom--;
      yBottom2--;
    }

    // The background brush draws the trailing inner edge and the cross line at the far end. In the
    // vertical example these are x 28 and the bottom row.
    g.setBrush(getControlBackground());
    g.strokeLine(xRight, yBottom, xRight2, yBottom2);
    g.strokeLine(xLeft2, yTop2, xRight2, yBottom2);

    // The shadow brush draws the leading inner edge and the cross line at the start. In the
    // vertical example these are x 1 and the top row, giving a sunken groove.
    g.setBrush(getControlShadow());
    g.strokeLine(xLeft, yTop, xLeft2, yTop2);
    g.strokeLine(xRight, yBottom, xLeft, yTop);
  }

  public void paintThumb(Graphics g, BScrollBar m, RectGeom thumbRect)
  {
    // A disabled bar shows the track and buttons but no thumb.
    if (m.getEnabled())
      CuriumThemeUtils.paintThumb(this, g, m.getOrientation(), thumbRect);
  }

  public static final int UP    = 0;
  public static final int DOWN  = 1;
  public static final int LEFT  = 2;
  public static final int RIGHT = 3;
}
