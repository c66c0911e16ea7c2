/*
 * Paints scroll bar parts in a bevelled style: the arrow buttons, the track and the thumb, all
 * with the theme's control brushes. Buttons and the track get an outline and then light and dark
 * inner edge lines, so a part reads as raised or sunken. A disabled bar switches some edges to
 * softer brushes. Thumb drawing is handed to PalladiumThemeUtils and skipped entirely when the bar
 * is disabled.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ScrollBarTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.enums.BOrientation;

public class PalladiumScrollBarTheme
    extends PalladiumWidgetTheme
    implements ScrollBarTheme
{
  /**
   * Integer codes for the arrow direction; paintButton passes its arrowDir argument unchanged to
   * PalladiumThemeUtils.paintArrow.
   */
  public static final int UP = 0;
  public static final int DOWN = 1;
  public static final int LEFT = 2;
  public static final int RIGHT = 3;

  /**
   * The scroll bar's thickness is 15 for every bar.
   */
  public double getFixedWidth() { return 15; }
  
  public void paintButton(Graphics g, BScrollBar bar, 
                          RectGeom button, int arrowDir, boolean isPressed)
  {
    g.setBrush(getControlForeground());
    // Stroking at width-1 and height-1 keeps the right and bottom edges inside the button, so a
    // 15x15 button is outlined from 0 to 14.
    g.strokeRect(button.x, button.y, button.width-1, button.height-1);

    g.setBrush(getControlBackground());
    // The fill is inset by 2 on each side, which leaves room for the outline and the one-pixel
    // bevel lines drawn next.
    g.fillRect(button.x+2, button.y+2, button.width-4, button.height-4);
    
    // The top and left inner edges use shadow while pressed and highlight otherwise, which flips
    // the button between sunken and raised.
    if( isPressed )
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());
    g.strokeLine(button.x+1, button.y+1, button.x+button.width-3, button.y+1);
    g.strokeLine(button.x+1, button.y+1, button.x+1, button.y+button.height-3);

    if( bar.getEnabled() )
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    g.strokeLine(button.x+button.width-2, button.y+1, 
                    button.x+button.width-2, button.y+button.height-2);
    g.strokeLine(button.x+1, button.y+button.height-2, button.x+button.width-2, 
                 button.y+button.height-2);

    if( bar.getEnabled() )
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    // While pressed, the arrow moves one pixel down and right so the glyph follows the sunken
    // bevel.
    int pressedOffset = isPressed ? 1 : 0;
    PalladiumThemeUtils.paintArrow(g,arrowDir,
        (int)button.x+pressedOffset,(int)button.y+pressedOffset,
        (int)button.width,(int)button.height);
  }

  public void paintTrack(Graphics g,BScrollBar bar,RectGeom track)
  {
    int lx1,lx2,lx3,lx4;
    int ly1,ly2,ly3,ly4;

    if( bar.getOrientation() == BOrientation.vertical )
    {
      lx1 = lx2 = (int)track.x;
      lx3 = lx4 = (int)track.x + (int)track.width-1;
      ly1 = ly2 = (int)track.y;
      ly3 = ly4 = (int)track.y + (int)track.height-1;
    }
    else
    {
      lx1 = lx3 = (int)track.x;
      lx2 = lx4 = (int)track.x + (int)track.width-1;
      ly1 = ly3 = (int)track.y;
      ly2 = ly4 = (int)track.y + (int)track.height-1;
    }

    g.setBrush(getControlAuxiliary());
    g.fillRect(track.x,track.y,track.width,track.height);

    g.setBrush(getControlForeground());
    g.strokeLine(lx1,ly1,lx2,ly3);
    g.strokeLine(lx3,ly2,lx4,ly4);

    // Steps one pixel inward along the short axis, so the next four lines land just inside the
    // outline.
    if( bar.getOrientation() == BOrientation.vertical )
    { lx1++; lx2++; lx3--; lx4--; }
    else
    { ly1++; ly3++; ly2--; ly4--; }

    g.setBrush(getControlBackground());
    g.strokeLine(lx3,ly2,lx4,ly4);
    g.strokeLine(lx2,ly3,lx4,ly4);

    // The shadow lines go on the inner top and left and the background lines on the inner bottom
    // and right, so the track looks recessed. Because shadow is drawn last, it wins at the corner
    // pixel where the two sets meet.
    g.setBrush(getControlShadow());
    g.strokeLine(lx1,ly1,lx2,ly3);
    g.strokeLine(lx3,ly2,lx1,ly1);
  }

  public void paintThumb(Graphics g,BScrollBar bar,RectGeom thumb)
  {
    // A disabled bar shows only its track and buttons.
    if( bar.getEnabled() )
      PalladiumThemeUtils.paintThumb(this,g,bar.getOrientation(),thumb);
  }
}
