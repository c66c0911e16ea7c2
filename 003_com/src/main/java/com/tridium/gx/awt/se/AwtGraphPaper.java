/*
 * Paints a grid of one-pixel lines in the set color by acting as its own java.awt.Paint and
 * PaintContext. fillRect installs this object as the paint and fills; AWT then calls
 * createContext, which records the transform, and getRaster for each tile. Lines are spaced size
 * user units apart, scaled by the transform and placed from its translation, so the grid stays
 * aligned from tile to tile. Because paint and context are the same object, the transform and
 * raster are shared by every fill made with this instance.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.GraphPaper;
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
 * AwtGraphPaper implemented using java.awt.Paint/Context.
 */
public class AwtGraphPaper
  implements GraphPaper, Paint, PaintContext
{

  public void fillRect(Graphics graphics, double x, double y, double w, double h)
  {
      Graphics2D g2d = ((AwtGraphics)graphics).getAwtGraphics();

    // set paint to use us as a java.awt.Paint
    g2d.setPaint(this);

    // now just do fillRect
    g2d.fillRect((int)x, (int)y, (int)w, (int)h);
  }

  public void setSize(int size) { this.size = size; }

  public void setColor(BColor color)
  {
    // Stored in the red, green, blue, alpha band order of the default RGB model's raster, so
    // setPixel can use the array directly.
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
    this.xform = xform;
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
      // The raster only grows: a smaller request reuses the larger one after copying the fully
      // transparent blank raster over it, so the returned raster can be bigger than w by h.
      this.width  = w;
      this.height = h;
      raster = COLOR_MODEL.createCompatibleWritableRaster(this.width, this.height);
      blank = COLOR_MODEL.createCompatibleWritableRaster(this.width, this.height);
    }

    final double stepX = this.size * this.xform.getScaleX();
    // With size 10, scale 1, translation 0 and x 23, 23 % 10 is 3 and startX becomes 7, so lines
    // land on columns 7 and 17 (device x 30 and 40); x 20 gives remainder 0, which is mapped to
    // stepX so startX is 0 and the first column is drawn.
    double startX = (x-this.xform.getTranslateX()) % stepX;
    if (startX == 0) startX = stepX;
    startX = stepX - startX;

    // fill raster with vertical grid lines
    for(double i=startX; i<w; i += stepX)
      for(int j=0; j<h; j++)
        this.raster.setPixel((int)i, j, pixel);

    final double stepY = this.size * this.xform.getScaleY();
    // Rows are placed the same way as columns, using the vertical scale and translation.
    double startY = (y-this.xform.getTranslateY()) % stepY;
    if (startY == 0) startY = stepY;
    startY = stepY - startY;

    // now draw horizontal grid lines down the y-axis
    for(double j=startY; j<h; j += stepY)
      for(int i=0; i<w; i++)
        this.raster.setPixel(i, (int)j, pixel);

    // This raster is shared and is cleared and redrawn by the next getRaster call.
    return this.raster;
  }

  private static final ColorModel COLOR_MODEL = ColorModel.getRGBdefault();

  private int size;
  private int[] pixel = new int[4];

  private AffineTransform xform;

  private int width = 0;
  private int height = 0;
  private WritableRaster raster;
  private Raster blank;
}
