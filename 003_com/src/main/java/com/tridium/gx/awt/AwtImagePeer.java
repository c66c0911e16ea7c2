/*
 * Adapts an ImageData holder to the gx ImagePeer interface: sizes, graphics and the current
 * animation frame are read from it, and pixels are copied in and out of its underlying AWT image.
 * sync() blocks until the data's loaded flag is set, waiting on the data object's monitor, so a
 * waiting thread wakes only on a notify on that same object.
 */
package com.tridium.gx.awt;

import com.tridium.gx.ImagePeer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import javax.baja.gx.Graphics;

/**
 * AwtImagePeer implements ImagePeer
 * for leveraging into the AWT toolkit.
 */
public final class AwtImagePeer
  implements ImagePeer
{

/////////////////////////////////////////////////////////////////
// Creation
/////////////////////////////////////////////////////////////////

  public AwtImagePeer(final ImageData imageData)
  {
    this.data = imageData;
  }

  /**
   * Construct from platform native image
   * such as GIF or JPEG.
   */
  AwtImagePeer(java.awt.Image jimg)  // JAVASE
  {
    this(new ImageData(jimg));
  }

/////////////////////////////////////////////////////////////////
// API
/////////////////////////////////////////////////////////////////

  public final Image image()       {return data.getAnimatedImage();} // JAVASE
  
  public final Graphics getGraphics()  {return data.getGraphics();}
  public final double   getWidth()     {return data.getWidth(); } 
  public final double   getHeight()    {return data.getHeight();}  

  /**
   * Get pixels for modifying bits.
   */
  public final int[] getPixels()
  {
    // grab pixels from java.awt.Image
    int w = (int)data.getWidth();
    int h = (int)data.getHeight();
    // Width and height are truncated to int; pixels come back as packed ARGB ints in row-major
    // order, so the pixel at (x,y) sits at index y*w + x.
    int[] pixels = new int[w*h];
    try
    {
      // A failure while grabbing is swallowed, and the array is returned as it stands, possibly
      // all zero.
      new PixelGrabber(data.image, 0, 0, w, h, pixels, 0, w).grabPixels();
    }
    catch(Exception e)
    {
    }
    return pixels;
  }

  /**
   * Set pixels after data is modified.
   */
  public final void setPixels(int[] pixels)
  {
    if (data.image instanceof BufferedImage)  // JAVASE
    {
      int w = (int) data.getWidth();
      int h = (int) data.getHeight();

      // A buffer whose length differs from width times height is rejected before anything is
      // written; a 4x3 image needs exactly 12 ints.
      if (pixels.length != w * h)
      {
        throw new IllegalStateException("AwtImagePeer.setPixels: pixels.length != width x height");
      }

      BufferedImage bi = (BufferedImage) data.image;  // JAVASE
      bi.setRGB(0, 0, w, h, pixels, 0, w);
    } else
    {
      // Images that are not a BufferedImage are left unchanged and only a message is printed.
      System.out.println("AwtImagePeer.setPixels: Can not set pixels for non-memory images.");
    }
  }

  public final void dispose()
  {
    data.dispose();
  }

  public final boolean isLoaded() {return data.loaded;}
  
  public final boolean isDimensionsLoaded() 
  {
    return isLoaded();
  }

  public final void syncDimensions() {sync();}
  
  public final void sync()
  {
    // An image that is already loaded returns without taking the monitor.
    if (data.loaded) { return;}
    
    synchronized (data)
    {
      while (!data.loaded)
      {
        try { data.wait(); }
        catch (InterruptedException e) {}
      }
    }
  }
  
  /**
   * Defer to the underlying data in order to allow animation
   */
  public final boolean animate()
  {
    return data.animate();
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  public final ImageData data;

}
