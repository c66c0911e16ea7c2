/*
 * Produces a faded copy of an AWT image by running it through one shared RGB filter that keeps
 * each pixel's color and cuts its alpha to a quarter. convert() is synchronized because the
 * filter, the helper component and the media tracker are shared statics, and it waits on the
 * tracker until the filtered image is fully produced before returning it.
 */
package com.tridium.gx.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * DisabledImageFactory can be used to 
 * convert a java Image into a 
 * "disabled" Image (aka 25% of the original alpha)
 * instance.
 *
 */
public class DisabledImageFactory
  extends RGBImageFilter
{

  public static synchronized Image convert(Image source)
  {
    FilteredImageSource fis = 
      new FilteredImageSource(source.getSource(), filter);
    Image result = component.createImage(fis);
    tracker.addImage(result, 0);
    try
    {
      tracker.waitForID(0, 0);
    }
    catch(InterruptedException e)
    {
      System.out.println("DisabledImageFactory.convert -> interrupted");
    }
    tracker.removeImage(result, 0);
    return result;
  }

  public void setDimensions(int width, int height)
  {
    super.setDimensions(width, height);
    pixels = new int[width][height];
    this.width  = width;
    this.height = height;
  }

  public int filterRGB(final int x, final int y, final int rgb)
  {
    final int a = rgb >> 24 & 0xFF;
    // Alpha is shifted right by two, e.g. 0xFF becomes 0x3F and 0x80 becomes 0x20, then moved back
    // into the top byte over the unchanged RGB bits.
    final int opaque = ((a >> 2) & 0xFF) << 24;

    pixels[x][y] = rgb & 0xFFFFFF | opaque;
    return pixels[x][y];
  }

  private DisabledImageFactory()
  {
    // Forces a call per pixel instead of filtering an indexed color table.
    canFilterIndexColorModel = false;
  }

////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////
  
  protected int   width;
  protected int   height;
  protected float[] hsb;
  protected int[][]   pixels;
  protected static final int OUTLINE_COLOR = 0xFF666666;

////////////////////////////////////////////////////////////////////////
// Single Instance
////////////////////////////////////////////////////////////////////////

  static final DisabledImageFactory filter = new DisabledImageFactory();
  static final Component component = new Component(){};
  static final MediaTracker tracker = new MediaTracker(component);
}
