/*
 * Paints the parts of a scroll bar: arrow buttons, track and thumb. Each part gets outlines, fills
 * and bevel lines, with brushes looked up through select using "button", "track" and "thumb" keys.
 * Bevels put highlight on the top and left and shadow on the bottom and right. A pressed button
 * swaps them, and the track inverts them so it looks sunken. The thumb is skipped on a disabled
 * bar and gets up to three ridges centered along its length. fixedWidth starts at 0 in
 * initDefaults and is then registered from "scroll-bar width" with "15" as fallback.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ScrollBarTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.enums.BOrientation;

/**
 * Shared theme code for scroll bars.
 */
public class CustomScrollBarTheme
  extends CustomWidgetTheme
  implements ScrollBarTheme
{
  String getNSSSelector()
  {
    return "scroll-bar";
  }

////////////////////////////////////////////////////////////////
// Dimensions
////////////////////////////////////////////////////////////////

  /**
   * Get the fixedWidth.
   */
  public double getFixedWidth() { return fixedWidth; }

  /**
   * Set the fixedWidth property.
   */
  public void setFixedWidth(double fixedWidth) { this.fixedWidth = fixedWidth; }

////////////////////////////////////////////////////////////////////////
// ScrollBarTheme
////////////////////////////////////////////////////////////////////////

  /**
   * Paint a scroll bar button.
   *
   * This should be used to paint both up and down arrow buttons.
   *
   * @param g Graphics to paint into.
   * @param sb ScrollBar that is getting painted.
   * @param bounds Bounding box for the button.
   * @param arrow Whether scroll up arrow or scroll down arrow
   *  (see static members: UP, DOWN, LEFT, RIGHT)
   * @param pressed True if the button is currently in a
   * pressed state.  This will either be the up arrow or down
   * arrow as indicated by the arrow parameter.
   */
  public void paintButton(Graphics g, BScrollBar sb, RectGeom bounds, int arrow, boolean pressed)
  {
    g.setBrush((BBrush)select(sb, "button outline"));
    // Width and height minus one keep the right and bottom outline inside bounds; the fill below
    // is inset by two to leave room for the outline and one bevel line.
    g.strokeRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);

    g.setBrush((BBrush)select(sb, "button background-color"));
    g.fillRect(bounds.x+2, bounds.y+2, bounds.width-4, bounds.height-4);

    // A pressed button swaps its top-left highlight for shadow, giving a sunken look.
    g.setBrush(pressed ? (BBrush)select(sb, "button shadow") : (BBrush)select(sb, "button highlight"));
    g.strokeLine(bounds.x+1, bounds.y+1, bounds.x+bounds.width-3, bounds.y+1);
    g.strokeLine(bounds.x+1, bounds.y+1, bounds.x+1, bounds.y+bounds.height-3);

    g.setBrush((BBrush)select(sb, "button shadow"));
    g.strokeLine(bounds.x+bounds.width-2,  bounds.y+1,
                 bounds.x+bounds.width-2,  bounds.y+bounds.height-2);
    g.strokeLine(bounds.x+1,               bounds.y+bounds.height-2,
                 bounds.x+bounds.width-2,  bounds.y+bounds.height-2);

    g.setBrush((BBrush)select(sb, "button color"));
    // The arrow shifts one pixel right and down while pressed, following the sunken bevel.
    int p = pressed ? 1 : 0;
    CustomThemeUtils.paintArrow(g, arrow, (int)bounds.x+p, (int)bounds.y+p, 
      (int)bounds.width, (int)bounds.height);
  }

  /**
   * Paint a scroll bar track.
   *
   * @param g Graphics to paint into.
   * @param sb ScrollBar that is getting painted.
   * @param bounds Bounding box for the track.
   */
  public void paintTrack(Graphics g, BScrollBar sb, RectGeom bounds)
  {
    // Two edge lines run along the track's length: (x1,y1)-(x2,y2) is the left or top edge and
    // (x3,y3)-(x4,y4) the right or bottom edge, chosen by orientation below.
    int x1=0, y1=0, x2=0, y2=0;
    int x3=0, y3=0, x4=0, y4=0;

    if (sb.getOrientation() == BOrientation.vertical)
    {
      x1 = x2 = (int)bounds.x;
      x3 = x4 = (int)bounds.x + (int)bounds.width - 1;
      y1 = y3 = (int)bounds.y;
      y2 = y4 = (int)bounds.y + (int)bounds.height - 1;
    }
    else
    {
      x1 = x3 = (int)bounds.x;
      x2 = x4 = (int)bounds.x + (int)bounds.width - 1;
      y1 = y2 = (int)bounds.y;
      y3 = y4 = (int)bounds.y + (int)bounds.height - 1;
    }

    g.setBrush((BBrush)select(sb, "track background-color"));
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

    g.setBrush((BBrush)select(sb, "track outline"));
    g.strokeLine(x1, y1, x2, y2);
    g.strokeLine(x3, y3, x4, y4);

    // Moves both edges one pixel inward so the bevel lines sit just inside the outline.
    if (sb.getOrientation() == BOrientation.vertical)
    {
      x1++;
      x2++;
      x3--;
      x4--;
    }
    else
    {
      y1++;
      y2++;
      y3--;
      y4--;
    }

    // Highlight on the inner right and bottom edges and shadow on the inner left and top edges
    // make the track look recessed.
    g.setBrush((BBrush)select(sb, "track highlight"));
    g.strokeLine(x3, y3, x4, y4);
    g.strokeLine(x2, y2, x4, y4);

    g.setBrush((BBrush)select(sb, "track shadow"));
    g.strokeLine(x1, y1, x2, y2);
    g.strokeLine(x3, y3, x1, y1);
  }

  /**
   * Paint the scroll bar thumb.  Note that if the
   * sb is disabled, the thumb will not be painted.
   */
  public void paintThumb(Graphics g, BScrollBar sb, RectGeom bounds)
  {
    if (sb.getEnabled())
      doPaintThumb(g, sb, bounds);
  }
  
  private final void doPaintThumb(Graphics g, BScrollBar sb, RectGeom bounds)
  {
    double x = bounds.x;
    double y = bounds.y;
    double w = bounds.width;
    double h = bounds.height;
    BOrientation orientat = sb.getOrientation();
    // In the vertical case the box moves one pixel right and loses 3 in width and 1 in height;
    // horizontal swaps the roles, so the highlight and shadow lines at x+w and y+h stay inside the
    // outline.
    if (orientat == BOrientation.vertical)
    {
      x += 1;
      w -= 3;
      h -= 1;
    }
    else
    {
      y += 1;
      w -= 1;
      h -= 3;
    }

    // A thumb squeezed to zero or negative size draws nothing, not even its outline.
    if (w <= 0 || h <= 0)
      return;
  
    // outline
    g.setBrush((BBrush)select(sb, "thumb outline"));
    if (orientat == BOrientation.vertical)
    {
      // The outline starts one pixel before bounds along the scroll direction and is lengthened by
      // one to match.
      g.strokeRect(bounds.x, bounds.y - 1, bounds.width-1, bounds.height+1);
    }
    else
    {
      g.strokeRect(bounds.x-1, bounds.y, bounds.width+1, bounds.height-1);
    }

    // background
    g.setBrush((BBrush)select(sb, "thumb background-color"));
    g.fillRect(x+1, y+1, w-1, h-1);

    // highlight
    g.setBrush((BBrush)select(sb, "thumb highlight"));
    g.strokeLine(x, y, x + w, y);
    g.strokeLine(x, y, x, y + h);

    // shadow
    g.setBrush((BBrush)select(sb, "thumb shadow"));
    g.strokeLine(x + w, y, x + w, y + h);
    g.strokeLine(x, y + h, x + w, y + h);

    // Draw the ridges on the thumb

    int lineCount = 3;
    // Ridge layout: lineCount ridges, each lineThickness pixels, lineOffset apart, with a margin
    // at both ends; the starting values total 2*3 + 2*2 + 3 + 3 = 16 pixels.
    int lineOffset = 2;
    int lineThickness = 2;
    double fillThickness;
    double margin = 3;
    double totalRidgeThickness = 0;

    double ridgeLen;
    int t = 0;

    if (orientat == BOrientation.vertical)
    {
      // The ridges span 62.5 percent of the thumb's cross width, truncated to whole pixels only in
      // the vertical case; for w = 12 this gives (int)7.5 = 7.
      fillThickness = (int)(w*0.625);
      ridgeLen = h;
      totalRidgeThickness = lineThickness*lineCount +
        lineOffset*(lineCount-1) + margin + margin;
    }
    else
    {
      fillThickness = h*0.625;
      ridgeLen = w;
      totalRidgeThickness = lineThickness*lineCount +
        lineOffset*(lineCount-1) + margin + margin;
    }

    // Drops ridges until they fit the thumb length: with ridgeLen 12, two ridges need 2*2 + 2 + 6
    // = 12 and fit; one ridge needs 8; below 8 the count reaches 0 and no ridges are drawn.
    while (totalRidgeThickness > ridgeLen &&
           lineCount != 0)
    {
      lineCount--;
      if (lineCount == 1)
      {
        totalRidgeThickness = lineThickness*lineCount +
          margin + margin;
      }
      else
      {
        totalRidgeThickness = lineThickness*lineCount +
          lineOffset*(lineCount-1) + margin + margin;
      }
    }

    // Paint the ridges if we could fit them
    if (lineCount > 0)
    {
      if (orientat == BOrientation.vertical)
      {
        double lineX = x + (w - fillThickness)/2;
        // Centers the block: for ridgeLen 40 and a total of 16, lineY = y + 3 + 12 + 1 = y + 16,
        // and each ridge then steps by lineThickness + lineOffset = 4.
        double lineY = y + margin + (ridgeLen - totalRidgeThickness)/2 + 1;

        for (t=0; t<lineCount; t++)
        {
          // Each ridge is a small bevel with shadow on its top and left and highlight on its right
          // and bottom, the opposite of the thumb's outer bevel.
          g.setBrush((BBrush)select(sb, "thumb shadow"));
          g.strokeLine(lineX, lineY,
            lineX + fillThickness - 2, lineY);
          g.strokeLine(lineX, lineY, lineX, lineY +
            lineThickness - 1);

          g.setBrush((BBrush)select(sb, "thumb highlight"));
          g.strokeLine(lineX + fillThickness - 1, lineY, lineX +
            fillThickness - 1, lineY + lineThickness - 1);
          g.strokeLine(lineX + fillThickness - 1, lineY + lineThickness - 1,
            lineX + 1, lineY + lineThickness - 1);

          lineY += (lineThickness + lineOffset);
        }
      }
      else
      {
        double lineX = x + margin + (ridgeLen - totalRidgeThickness)/2 + 1;
        double lineY = y + (h - fillThickness)/2 + 1;

        for (t=0; t<lineCount; t++)
        {
          g.setBrush((BBrush)select(sb, "thumb shadow"));
          g.strokeLine(lineX, lineY,
            lineX + lineThickness-1, lineY);
          g.strokeLine(lineX, lineY,
            lineX, lineY + fillThickness - 1);

          g.setBrush((BBrush)select("thumb highlight"));
          g.strokeLine(lineX + lineThickness - 1, lineY + 1, lineX + lineThickness - 1,
            lineY + fillThickness - 1);
          g.strokeLine(lineX + lineThickness - 1, lineY + fillThickness - 1,
            lineX, lineY + fillThickness - 1);

          lineX += (lineThickness + lineOffset);
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private final void initDefaults()
  {
    // Runs in the constructor before the fallback registration.
    fixedWidth = 0;
  }
  
  private double fixedWidth;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CustomScrollBarTheme()
  {
    initDefaults();
    NSS node = getNSS();
    // Reads "scroll-bar width" through the node returned by getNSS, not a selected child, with
    // "15" as the fallback string.
    regFallbackValue(node, "fixedWidth", "scroll-bar width", "15");
  }

  /**
   * Values for the arrow argument of paintButton, which passes them on to
   * CustomThemeUtils.paintArrow.
   */
  public static final int UP    = 0;
  public static final int DOWN  = 1;
  public static final int LEFT  = 2;
  public static final int RIGHT = 3;

}
