/*
 * Image peer for the micro graphics layer that holds an image's size and, once synced, its pixels
 * as packed ARGB ints. syncDimensions gets only the size, from MicroImageManager's cache. sync
 * resolves the image's first ord itself, decodes the file with SWT's ImageLoader and converts each
 * pixel, from a direct or an indexed palette, into the int array. Both paths share the width,
 * height and pixel fields with setPixels, which accepts only an array matching width times height.
 * Neither sync method throws: failures are logged and printed.
 */
package com.tridium.gx.micro;

import com.tridium.gx.ImagePeer;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;

//////////////////////////////////////////////////////////////////
// MicroImagePeer
//////////////////////////////////////////////////////////////////
public class MicroImagePeer implements ImagePeer
{
  /**
   * The fields are reset before the image is stored. Nothing is loaded until sync or
   * syncDimensions is called.
   */
  public MicroImagePeer(BImage image)
  {
    initialize();
    this.image = image;
  }

  public Graphics getGraphics()
  {
    return null;
  }
  
  public double getWidth()
  {
    return width;
  }

  public double getHeight()
  {
    return height;
  }

  public boolean animate()
  {
    return false;
  }

  /**
   * Drops the pixels and zeroes the size, so isLoaded becomes false; dimensionLoaded keeps its
   * value.
   */
  public void dispose()
  {
    data = null;
    width = 0;
    height = 0;
  }
  
  public boolean isDimensionsLoaded()
  {
    return this.dimensionLoaded;
  }

  /**
   * The image's own ord list is used only to check that it is not empty and to name the ord in log
   * messages. The cache lookup keys on the absolute ord list.
   */
  public void syncDimensions()
  {
    BOrdList ordList = image.getOrdList();
    if ( ordList.isNull() || ordList.size() == 0 ) return;    
    BOrd ord = ordList.get(0);
   
    try
    {
      MicroImageData data = MicroImageManager.fetchDimensions(image);
      height = data.dimensions.height();
      width  = data.dimensions.width();
      // Set only after both sizes are copied, so a failed lookup never sets it.
      dimensionLoaded = true;
    }
    catch (UnresolvedException e)
    {
      if (MicroEnv.log.isLoggable(2))       
        MicroEnv.log.warning("MicroEnv: Cannot resolve image \"" + ord + '"', e);
      e.printStackTrace();
    }
    catch (Throwable e)
    {
      if (MicroEnv.log.isTraceOn()) 
        MicroEnv.log.trace("MicroEnv: Cannot load image dimensions\"" + ord + '"', e);
      e.printStackTrace();
    }
  }

  /**
   * True after a successful sync or setPixels, and false before either and after dispose.
   */
  public boolean isLoaded()
  {
    return (data != null);
  }
  
  /**
   * Unlike syncDimensions, this reads the file directly without the cache and replaces width and
   * height with the decoded frame's size.
   */
  public void sync()
  {
    BOrdList ordList = image.getOrdList();
    if ( ordList.isNull() || ordList.size() == 0 ) return;
    
    BOrd ord = ordList.get(0);
        
    try
    {
      // Resolved with no base, unlike the manager's resolve against the local host.
      BIFile file = (BIFile)ord.resolve().get();
      ImageLoader iloader = new ImageLoader();
      InputStream in = file.getInputStream();
      ImageData[] idatas;
      try
      {
        idatas = iloader.load(in);
      }
      finally
      {
        // Closed in finally, so the stream is released even when decoding fails.
        in.close();
      }
      // Only the first decoded frame is kept.
      ImageData idata = idatas[0];
     
      height = idata.height;
      width  = idata.width;
      // One int per pixel in row-major order: pixel (x, y) sits at x + y*width, so (3, 2) in a
      // 10-wide image is index 23.
      data   = new int[(int)(width*height)];
      
      // A reused row buffer; each getPixels call fills one scanline of raw pixel values.
      int[] pixels = new int[idata.width];      
      for(int y=0; y<idata.height; ++y)
      {
        idata.getPixels(0, y, idata.width, pixels, 0);
        for(int x=0; x<pixels.length; ++x)
        {
          int alpha, red, green, blue;
          
          // Alpha comes from the whole-image value when it is set, else from per-pixel alpha data,
          // else it is fully opaque (255).
          if (idata.alpha != -1)
            alpha = idata.alpha;
          else if (idata.alphaData != null)
            alpha = idata.alphaData[x+y*idata.width];
          else
            alpha = 255;
        
          // A direct palette stores channels in bit fields: mask out the channel, then shift right
          // for a negative shift or left for a positive one. With redMask 0xFF0000 and redShift
          // -16, pixel 0x336699 gives red 0x33.
          if (idata.palette.isDirect)
          {
            int pixel = pixels[x];
            red   = pixel & idata.palette.redMask;
            red   = idata.palette.redShift < 0 ? red >>> -idata.palette.redShift : red << idata.palette.redShift;
            green = pixel & idata.palette.greenMask;
            green = idata.palette.greenShift < 0 ? green >>> -idata.palette.greenShift : green << idata.palette.greenShift;
            blue  = pixel & idata.palette.blueMask;
            blue  = idata.palette.blueShift < 0 ? blue >>> -idata.palette.blueShift : blue << idata.palette.blueShift;
          }
          else
          {
            // An indexed palette uses the raw pixel value as an index into its RGB table.
            RGB rgb = idata.palette.getRGBs()[pixels[x]];
            red   = rgb.red;
            green = rgb.green;
            blue  = rgb.blue;
          }
   
          // Each channel is masked to 8 bits, then packed with alpha in the top byte, followed by
          // red, green and blue.
          data[x+y*idata.width] = ((alpha&0xFF)<<24) | ((red&0xFF)<<16) | ((green&0xFF)<<8) | ((blue&0xFF));
        }
      }
    }
    catch (UnresolvedException e)
    {
      if (MicroEnv.log.isLoggable(2))       
        MicroEnv.log.warning("MicroEnv: Cannot resolve image \"" + ord + '"', e);
      e.printStackTrace();
    }
    catch (Throwable e)
    {
      if (MicroEnv.log.isTraceOn()) 
        MicroEnv.log.error("MicroEnv: Cannot load image \"" + ord + '"', e);
      e.printStackTrace();
    }
    
  }

  /**
   * Returns a copy, so callers cannot change the peer's pixels through it. An unloaded peer gives
   * an empty array.
   */
  public int[] getPixels()
  {
    if ( data == null) return new int[0];
    
    int[] result = new int[ data.length ];
    System.arraycopy( data, 0, result, 0, data.length );
    return result;
  }
  
  /**
   * Directly sets the pixel data to the specified values
   */
  public void setPixels( int[] pixelData )
  {
    // The check uses the current width and height, so a size must already be known. The array is
    // stored as given rather than copied, so later changes by the caller show through.
    if ( pixelData.length != width * height )
      throw new IllegalStateException("MicroImagePeer: pixels.length != width x height");
    
    data = pixelData;
  }
  
  ////////////////////////////////////////////////////////////////////
  // Internal
  ////////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    // Zero size, no pixels and no dimensions flag: the state of a peer that has not been synced.
    width = 0;
    height = 0;
    data = null;
    dimensionLoaded = false;
  }

  double  width, height;    // width/height
  int[]   data;             // pixel data; argb order
  BImage  image;            // BImage
  boolean dimensionLoaded;  // dimensions loaded
    
  private MicroImagePeer() throws Exception { initialize(); }
  
}
