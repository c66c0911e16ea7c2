/*
 * Fills areas with 45-degree diagonal lines, running from lower left to upper right on every fifth
 * diagonal, in the set color, by acting as its own Paint and PaintContext. fillRect installs this
 * object as the paint, createContext records only the transform's translation, and getRaster draws
 * each tile. Lines lie on fixed diagonals of the translated coordinate space, so the pattern joins
 * up across tiles.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.Hatching;
import com.tridium.gx.awt.AwtGraphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;

/**
 * AwtHatching implemented using java.awt.Paint/Context.
 */
public class AwtHatching
  implements Hatching, Paint, PaintContext
{

  public void fillRect(Graphics graphics, double x, double y, double w, double h)
  {
      Graphics2D g2d = ((AwtGraphics)graphics).getAwtGraphics();

    // set paint to use us as a java.awt.Paint
    g2d.setPaint(this);

    // now just do fillRect
    g2d.fillRect((int)x, (int)y, (int)w, (int)h);
  }

  public void setColor(BColor color)
  {
    // Red, green, blue, alpha order matches the bands of the default RGB model's raster used by
    // setPixel.
    pixel[0] = color.getRed();
    pixel[1] = color.getGreen();
    pixel[2] = color.getBlue();
    pixel[3] = color.getAlpha();
  }

  public int getTransparency()
  {
    return Transparency.TRANSLUCENT;
  }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                     Rectangle2D userBounds,
                                     AffineTransform xform,
                                     RenderingHints hints)
  {
	// Only translation is kept; scale and rotation are ignored, so hatch spacing stays in device
	// pixels.
	dx = xform.getTranslateX();
	dy = xform.getTranslateY();
    return this;
  }

  public void dispose() {}

  public ColorModel getColorModel()
  {
    return COLOR_MODEL;
  }

  public Raster getRaster(int x, int y, int w, int h)
  {
    // allocate our raster
    if (w <= this.width && h <= this.height)
      raster.setDataElements(0, 0, blank);
    else
    {
      // The raster only grows; a smaller request reuses it after copying the transparent blank
      // raster over it.
      this.width  = w;
      this.height = h;
      raster = COLOR_MODEL.createCompatibleWritableRaster(this.width, this.height);
      blank = COLOR_MODEL.createCompatibleWritableRaster(this.width, this.height);
    }

    // Tile origin measured from the transform's translation, so hatches stay fixed relative to the
    // drawing rather than the tile.
    int startX = (int)Math.round(x - dx);
    int startY = (int)Math.round(y - dy);
    int endX = startX + w;
    int endY = startY + h;
    
    // Translate the raster so that the hatching will match across panes
    int i = startX + startY;
    // Raises i to the next x+y sum with remainder size-1; subtracting startX then gives the row
    // where that diagonal crosses column startX. With startX 0 and startY 0, i is 4 and the first
    // line runs from (0,4) to (4,0).
    while ((i % size) != size-1)
       i++;
    i = i - startX;
    
    int slope = Math.max(w, h);
    // A diagonal starting at row r in column startX reaches the tile only while r < startY + w +
    // h; twice the larger of w and h is at least w + h, so every visible diagonal is drawn.
    slope = slope * 2;
    int offset = startY + slope;

    for (i = i; i < offset; i = i + size)
    {
       // At each step, draw a line from bottom-left to top-right
    	int  xl = startX;
    	int yl = i;
        // Steps one pixel right and one up until leaving the right or top edge; rows at or past
        // endY are skipped while the line climbs into the tile from below.
        for (; (xl < endX && yl >= startY); xl++, yl = yl - 1){
          if ((xl >= startX && yl < endY))
        	this.raster.setPixel(xl - startX, yl - startY, this.pixel);
         }
      
    }

    return this.raster;
  }

  private static final ColorModel COLOR_MODEL = ColorModel.getRGBdefault();

  /**
   * Diagonal spacing in pixels along each axis.
   */
  private static final int size = 5;
  private int[] pixel = new int[4];

  private double dx;
  private double dy;

  private int width = 0;
  private int height = 0;
  private WritableRaster raster;
  private Raster blank;
}
