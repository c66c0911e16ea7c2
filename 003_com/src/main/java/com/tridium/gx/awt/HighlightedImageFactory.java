package com.tridium.gx.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * HighlightedImageFactory converts a java Image into a
 * "highlighted" Image: each colour moved a third of the
 * way towards white, alpha kept.
 */
public class HighlightedImageFactory
  extends RGBImageFilter
{

  /**
   * Synchronized because every call shares one tracker and ID 0.
   */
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
      // On interrupt, the image is returned even though it may not be fully produced.
      System.out.println("HighlightedImageFactory.convert -> interrupted");
    }
    // Removed so the shared tracker does not keep a reference to each result.
    tracker.removeImage(result, 0);
    return result;
  }

  public int filterRGB(int x, int y, int rgb)
  {
    int a = (rgb >> 24) & 0xFF;
    int r = lighten((rgb >> 16) & 0xFF);
    int g = lighten((rgb >> 8) & 0xFF);
    int b = lighten(rgb & 0xFF);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  private static int lighten(int c)
  {
    // Moves each channel a third of the way to 255; for example, 0 becomes 85, 120 becomes 165 and
    // 255 stays 255.
    return c + (255 - c) / 3;
  }

  private HighlightedImageFactory()
  {
    // The result depends only on rgb, not on x or y, so an indexed image can be filtered through
    // its palette alone.
    canFilterIndexColorModel = true;
  }

  static final HighlightedImageFactory filter = new HighlightedImageFactory();
  static final Component component = new Component(){};
  static final MediaTracker tracker = new MediaTracker(component);
}
