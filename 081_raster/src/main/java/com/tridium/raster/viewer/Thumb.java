package com.tridium.raster.viewer;

import com.tridium.sys.Nre;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;

/**
 * Thumb encapsulates a thumbnail image of a file.
 */
public class Thumb 
{

//////////////////////////////////////////////////////////////////////////
// Static
//////////////////////////////////////////////////////////////////////////

  /**
   * Get a thumbnail for the specified file
   */    
  public static Thumb make(BIFile file)
  {
    // any file that isn't an image is treated as immutable
    // high-res thumb based on the file's mime icon
    if (!file.getType().is(ImageUtil.imageFileType) &&
        !file.getType().is(ImageUtil.pxFileType))
      return new Thumb(BImage.make(((BObject)file).getIcon()));
    
    // try to find it in the cache
    synchronized(cache)
    {
      BOrd key = file.getNavOrd();
      Thumb thumb = (Thumb)cache.get(key);
      if (thumb != null) return thumb;

      // if it is not found, then create a new thumb with
      // the file, to be loaded lazily
      thumb = new Thumb(file);
      cache.put(key, thumb);
      return thumb;
    }
  }
  
  /**
   * Clears without the cache lock, unlike make.
   */
  public static void clearCache()
  {
    cache.clear();
  }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////
  
  private Thumb(BImage image)
  {      
    this.image = image;
    this.loaded = true;
  }
  
  private Thumb(BIFile file)
  {
    this.file = file;
  }

//////////////////////////////////////////////////////////////////////////
// Thumb
//////////////////////////////////////////////////////////////////////////

  /**
   * Return true if the thumbnail image has been loaded.
   */  
  public boolean isLoaded() { return loaded && image.isLoaded(); }
  
  /**
   * Try to dibs this for load.  The lazy loading thread
   * will automatically load thumbnails present in the
   * netview when idle.
   */      
  public void dibs()
  {
    // Only the most recent request is kept; a newer dibs replaces an unclaimed older one.
    if (loaded) return;
    synchronized(dibsLock)
    {
      dibs = this;
      dibsLock.notifyAll();
    }
  }
  
  /**
   * Either return the thumbnail image or null
   * if it hasn't been loaded yet.
   */  
  public BImage getImage() { return image; }
  
  /**
   * Original file image width in pixels.
   */  
  public double getOrigWidth()
  { 
    // Icon thumbs have no file, so their size is the icon's own.
    if (file == null) return image.getWidth();
    else              return origw;
  }

  /**
   * Original file image height in pixels.
   */  
  public double getOrigHeight() 
  { 
    if (file == null) return image.getHeight();
    else              return origh;
  }
  
  /**
   * Unload the image
   */  
  public void unload()
  {
    // Icon thumbs are never unloaded because they cannot be reloaded from a file.
    if (file == null) return;
    this.image = null;
    this.loaded = false;
  }  
  
//////////////////////////////////////////////////////////////////////////
// ThumbManagerThread
//////////////////////////////////////////////////////////////////////////

  /**
   * Load the high-res image, then scale
   * it to thumb size.
   */  
  void load() throws IOException
  {
    long t1 = Clock.ticks();
    
    BufferedImage orig = null, scaled = null;
    
    // load
    double w, h;
    try
    {
      if (file.getType().is(ImageUtil.pxFileType))
        orig = PxUtil.read(file);
      else
        orig = ImageUtil.read(file);
      w = origw = orig.getWidth();
      h = origh = orig.getHeight();
    }
    catch(Exception e)
    {
      System.out.println("ERROR: Cannot load " + file);
      this.image = errorImage;
      loaded = true;    
      return;
    }
    
    long t2 = Clock.ticks();
    
    // scale
    if (w <= imagew && h <= imageh)
    {
      // don't scale up smaller images
      this.image = ImageUtil.toBImage(orig);
      loaded = true;
      return;
    }

    // The smaller factor fits both bounds, e.g. 960 by 480 gives 0.1, producing 96 by 48.
    double scale = Math.min(imagew/w, imageh/h);
    AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
    AffineTransformOp op = new AffineTransformOp(transform, null);
    scaled = op.filter(orig, null);
    this.image = ImageUtil.toBImage(scaled);
    orig.flush();
    
    // flag loaded
    loaded = true;             
    
    // log it
    long t3 = Clock.ticks();
    if (log.isTraceOn())
      log.trace(file.getFileName() + 
        ": load=" + (t2-t1) + "ms" + 
        " scale=" + (t3-t2) + "ms");
  }          
      
  /**
   * ThumbManagerSpy provides a spy page to inspect
   * the currently loaded thumbnails.
   */
  static class ThumbManagerSpy extends SpyDir implements Comparator
  {
    public void write(SpyWriter out) throws Exception
    {
      // gather current entries
      Thumb[] array = (Thumb[])cache.values().toArray(new Thumb[cache.size()]);
      SortUtil.sort(array, array, this);
      
      // compute total and loaded number
      int loaded = 0;
      for(int i=0; i<array.length; ++i)
        if (array[i].loaded) loaded++;
      
      // write
      out.startTable(true);
      out.trTitle("Thumb Cache [total=" + array.length + "; loaded=" + loaded + "]", 3);
      out.w("<tr>").th("<b>File</b>").th("<b>Loaded</b>").th("<b>Orig Size</b>").w("</tr>\n");
      for(int i=0; i<array.length; ++i)
      {
        Thumb t = array[i];
        // A loaded thumb whose load failed reports an original size of 0,0.
        String origSize = t.loaded ? "" + t.origw + "," +t.origh : "-";
        out.tr(t.file.getFilePath(), ""+t.loaded, origSize);
      }
      out.endTable();
    }  
    
    // compare function
    public int compare(Object a, Object b)
    {
      return SortUtil.compare(((Thumb)a).file.getFileName(), ((Thumb)b).file.getFileName());
    }
  }
  
  /**
   * ThumbManagerThread enables the lazy loading of images
   */
  static class ThumbManagerThread extends Thread
  {
    ThumbManagerThread()
    {
      super(Nre.mainThreadGroup, "Ui:ThumbManager");
      setDaemon(true);
    }
    public void run()
    {
      // Loops forever as a daemon; the 10 second wait bounds how long a missed notify can delay a
      // load.
      while(true)
      {
        try
        {
          Thumb thumb = null;
          synchronized(dibsLock)
          {
            // The request is taken and cleared atomically so each dibs is loaded once.
            thumb = Thumb.dibs;
            Thumb.dibs = null;
          }
          if (thumb != null)
          {
            // Loading happens outside the lock so new dibs requests are not blocked.
            thumb.load();
            continue;
          }
          synchronized(dibsLock)
          {
            Thumb.dibsLock.wait(10*1000);
          }
        }        
        catch(Throwable e)
        {
          e.printStackTrace();
        }
      }
    }
  }
    
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  static Log log = Log.getLog("thumbs");
  static final HashMap cache = new HashMap();
  static final double imagew = 96;
  static final double imageh = BPicture.imageh;
  
  static final BImage errorImage = BImage.make("module://icons/x32/error.png");
  
  static final Thread thread = new ThumbManagerThread();  
  static final Object dibsLock = new Object();
  static Thumb dibs;  
  
  static
  {
    // The loader thread starts when the class is first initialized.
    thread.start();
    Spy.ROOT.add("thumbManager", new ThumbManagerSpy());
  }
  
  BIFile file;
  boolean loaded;
  
  BImage image;
  double origw;
  double origh;
}
