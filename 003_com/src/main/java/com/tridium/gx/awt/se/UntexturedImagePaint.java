package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtEnv;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.baja.gx.BBrush;

/**
 * An abstract class for any AwtImagePaint that calculates and returnes
 * Rasters to display.  This class has common behavior for halign
 * and valign and Raster location.
 */
abstract class UntexturedImagePaint extends AwtImagePaint
{

  UntexturedImagePaint( BBrush.Image paint)
  {
    super(paint);
  }

  void finishLoading()
  {
    bufRaster = buffer.getRaster();
  }

  public PaintContext createContext(ColorModel model,
                                    Rectangle deviceBounds,
                                    Rectangle2D userBounds,
                                    AffineTransform toDeviceSpace,
                                    RenderingHints hints)
  {
    // Bounds and transform are saved for getRaster, which places the image relative to them.
    this.trans      = toDeviceSpace;
    this.userBounds = userBounds;

    if (!isLoaded())
      unloadedContext = AwtEnv.TRANSPARENT.createContext(model,
                                                         deviceBounds,
                                                         userBounds,
                                                         toDeviceSpace,
                                                         hints);
    return this;
  }

  /**
   * Return the x for where the image gets drawn according to halign.
   */
  protected double halign( double userWidth )
  {
      // Alignment offsets can be negative when the image is larger than the bounds; for example, a
      // width of 100 with a 150 wide centered image gives -25.
      switch(brush.getHalign())
      {
        case 0:  return (userWidth-bufW)/2; // center
        case 3:  return 0;                  // left
        case 4:  return (userWidth-bufW);   // right
        default: throw new IllegalStateException();
      }
  }

  /**
   * Return the y for where the image gets drawn according to valign.
   */
  protected double valign( double userHeight )
  {

      switch(brush.getValign())
      {
        case 0:  return (userHeight-bufH)/2; // middle
        case 1:  return 0;                   // top
        case 2:  return (userHeight-bufH);   // bottom
        default: throw new IllegalStateException();
      }
  }

  /**
   * Create or reuse the data rasters if they are already created and big enough
   */
  protected void initData(int width, int height)
  {
    // Rasters only grow, so smaller requests reuse the larger buffers.
    if ( width > dataW || height > dataH )
    {
        this.dataW = width; this.dataH = height;
        // blankRaster is never written here and stays the color model's initial pixels, which lets
        // it be used to clear dataRaster.
        blankRaster = getColorModel().createCompatibleWritableRaster(
                          dataW, dataH);
        dataRaster = getColorModel().createCompatibleWritableRaster(
                          dataW, dataH);
    }
  }

  /** Load buffer into dest based on offset and size.  Does not clear dest */
  protected static void loadPixels(int buffX, int buffY,
                            int width, int height,
                            Rectangle bufRect, Raster bufRaster,
                            WritableRaster dest)
  {
      int[] pxl = new int[4];
      // Copies only the overlap: dx starts past a negative offset and stops at the buffer's right
      // edge, so with buffX = -3 copying starts at dx 3.
      for( int dx = buffX < 0 ? -buffX:0;
                                dx < (width + buffX > bufRect.width ? bufRect.width-buffX : width);
                                ++dx )
      {
        int x = dx + buffX;

        for( int dy = buffY < 0 ? -buffY:0;
                                  dy < (height + buffY > bufRect.height ? bufRect.height-buffY : height);
                                  ++dy )
        {
          int y = dy + buffY;
          dest.setPixel(dx, dy, bufRaster.getPixel( x, y, pxl ));
        }
      }
  }

  protected Rectangle2D userBounds;
  protected AffineTransform trans;
  protected Raster bufRaster;

  protected Rectangle bufRect;
  protected int dataW =0;
  protected int dataH =0;
  protected WritableRaster dataRaster;
  protected WritableRaster blankRaster;
}
