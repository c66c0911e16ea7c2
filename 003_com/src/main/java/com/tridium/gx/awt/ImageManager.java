package com.tridium.gx.awt;

import com.tridium.sys.Nre;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.Comparator;
import java.util.HashMap;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.log.Log;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.Queue;

/**
 * ImageManager provides a caching and
 * monitoring service for BImage implementations upon
 * the AWT platform.
 */
public class ImageManager
{

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  /**
   * Fetch the ImageData for the specified image.
   */
  public static synchronized ImageData fetchImageData(BImage image)
  {
    return fetchImageData(image, null);
  }

  /**
   * Fetch the ImageData for the specified image.
   */
  public static synchronized ImageData fetchImageData(BImage image, BTransform.Scale scale)
  {
    // get the ord as a string
    BOrdList absOrd = image.getAbsoluteOrdList();
    // The cache key is the encoded absolute ord list, so two images built from the same files
    // share one entry, and a layered image keys on all of its layers.
    String ord = absOrd.encodeToString();

    // add scaling to cache ord
    if (scale != null)
      ord += "{" + scale.getX() + "," + scale.getY() + "}";

    // lookup the cached data
    ImageData data = (ImageData)cache.get(ord);

    // if we found it, then use it
    if (data != null)
    {
      // if the file has been modified, then removed from the cache
      // and fall thru to reload it from scratch
      if (data.hasFileBeenModified())
      {
        if (log.isTraceOn()) log.trace("out of date: " + ord);
        // Removing the stale entry lets the code below build a fresh ImageData under the same key
        // instead of returning the outdated one.
        cache.remove(ord);
      }
      else
      {
        // Touching the last-used time on every hit keeps images in use from being trimmed.
        data.lastUsedTicks = Clock.ticks();
        return data;
      }
    }

    // cache data for ord
    data = new ImageData(null);
    data.ordList    = absOrd;
    data.cacheKey   = ord;
    data.lastUsedTicks = Clock.ticks();
    data.scale      = scale;
    if (log.isTraceOn()) log.trace("caching: " + ord);
    // The entry goes into the cache before it is loaded, so callers get a not-yet-loaded ImageData
    // and async loads cannot queue the same key twice while pending.
    cache.put(ord, data);

    // module ords are loaded synchronously, everything else
    // is enqueued for the background thread
    if (ord.startsWith("module://") || ord.startsWith("local:|module://"))
    {
      if (log.isTraceOn()) log.trace("load sync: " + ord);
      // Module files load on the calling thread while the class lock is held, so the returned data
      // is already loaded.
      load(data);
    }
    else
    {
      if (log.isTraceOn()) log.trace("load async: " + ord);
      // Other ords are loaded later by the background thread, which wakes when the queue is
      // notified or within ten seconds.
      queue.enqueue(data);
    }
    return data;
  }

  /**
   * Clear entire cache.
   */
  public static void trimAll()
  {
    log.warning("Entire cache cleared");
    // This replaces the map without taking the class lock, so a fetch or trim already running
    // keeps its reference to the old map.
    cache = new HashMap();
  }

  /**
   * Synchronously block until image is completely loaded.
   */
  public static Image sync(Image image)
  {
    // One MediaTracker and ID 0 are shared by every caller, so waiting is serialized on the
    // tracker. Otherwise one caller's wait could observe another caller's image.
    synchronized(tracker)
    {
      try
      {
        tracker.addImage(image, 0);
        // A timeout of 0 waits with no limit until the image finishes loading or fails.
        tracker.waitForID(0, 0);
        tracker.removeImage(image, 0);
      }
      catch(InterruptedException e)
      {
        // An interrupt is rethrown as an unchecked exception, so the image is left registered with
        // the tracker.
        throw new IllegalStateException(e.toString());
      }
    }

    return image;
  }
  
  /**
   * Sets the active theme, which is an optional Baja module
   * whose overrides reside in module://theme/imageOverrides/path
   *      
   *   eg. module://hxApp/imageOverrides/path
   *   
   * for all requested images that are module:// paths.
   * If null or empty string is passed, images will
   * continue to be fetched from their original modules.
   */
  public static void setActiveTheme(String activeTheme)
  {
    ImageManager.activeTheme = activeTheme;    
    // The theme only takes effect once the icon module base has been recomputed.
    IconManager.updateModuleBase();
  }
  
//////////////////////////////////////////////////////////////////////////
// Helpers
//////////////////////////////////////////////////////////////////////////

  public static Image rescaleImage(Image image, BTransform.Scale scale)
  {
    int w = image.getWidth(null);
    int h = image.getHeight(null);

    // images with no size are returned unscaled
    if (w == 0 || h == 0)
    {
      return image;
    }

    AwtEnv env = (AwtEnv)AwtEnv.get();

    // The target size is the source size times the scale. For example, a 16x16 image at scale 1.5
    // gives a 24x24 buffer.
    Image scaledImage = env.makeBufferedImage(w * scale.getX(), h * scale.getY());
    Graphics g = env.makeGraphics((Graphics2D)scaledImage.getGraphics());
    g.transform(BTransform.make(scale));
    ((AwtGraphics)g).getAwtGraphics().drawImage(image, 0,0,null);    

    return scaledImage;
  }


//////////////////////////////////////////////////////////////////////////
// Load
//////////////////////////////////////////////////////////////////////////

  /**
   * Load the ImageData from its original files.
   */
  private static final void load(ImageData data)
  {
    try
    {
      BOrdList ordList = data.ordList;
      // An empty ord list skips all loading, but the finally block still marks the data as loaded.
      if (ordList.size() == 0) return;

      // load base image from first file
      loadFile(data, ordList.get(0));

      // if only one file, then we are done
      if (ordList.size() == 1) return;

      // a base image that did not load leaves the image missing: there is nothing to draw layers on
      if (data.getWidth() <= 0 || data.getHeight() <= 0) return;

      // get dimensions
      double w = data.getWidth();
      // The width and height come from the base layer only, so later layers larger than the base
      // are clipped.
      double h = data.getHeight();
      if (data.scale != null)
      {
        w *= data.scale.getX();
        h *= data.scale.getY();
      }

      // create the layered image and have the base image draw itself
      Image image = ((AwtEnv)AwtEnv.get()).makeBufferedImage(w, h);
      image.getGraphics().drawImage(data.image, 0, 0, null);

      // load each layer
      for (int i=1; i<ordList.size(); ++i)
      {
        loadFile(data, ordList.get(i));
        // Each layer is drawn at the origin over the previous ones, so the ord list order sets the
        // stacking from bottom to top.
        image.getGraphics().drawImage(data.image, 0, 0, null);
      }

      // we are done
      data.image = image;
    }
    finally
    {
      // The data is marked loaded even when loading throws, so waiting callers are never left
      // blocked.
      data.loaded();
    }
  }

  /**
   * Load image from a single file.
   */
  private static final void loadFile(ImageData data, BOrd fileOrd)
  {
    if(fileOrd.isNull()) return;

    try
    {
      // Module paths are redirected to the active theme's override when one exists, falling back
      // to the original or an error icon.
      fileOrd = IconManager.getExistingOrd(fileOrd.toString());

      // resolve and read the file
      BIFile fileObj = (BIFile)fileOrd.resolve(BLocalHost.INSTANCE).get();
      byte[] bytes = fileObj.read();

      // The file and its size are recorded so modification checks and the spy's size column can
      // use them.
      data.setFile(fileObj, bytes.length);

      // look for BImageDecoder agent
      AgentList agents = ((BObject)fileObj).getAgents();
      agents = agents.filter(AgentFilter.is(BImageDecoder.TYPE));
      // A registered BImageDecoder agent on the file takes precedence over the built-in GIF and
      // Toolkit decoding.
      if (agents.size() > 0)
      {
        BImageDecoder decoder = (BImageDecoder)agents.getDefault().getInstance();
        decoder.decode(fileOrd, bytes, data.scale);
        data.image = decoder.getImage();
        data.animator = decoder.getAnimator();
      }
      else
      {
        decode(data, bytes);
      }
    }
    catch(UnresolvedException e)
    {
      log.error("Cannot resolve image \"" + fileOrd + '"');
    }
    catch(Throwable e)
    {
      // Any failure is logged rather than thrown, so one bad layer does not stop the remaining
      // layers from loading.
      log.error("Cannot load image \"" + fileOrd + '"', e);
    }
  }

  /**
   * Decode the image byte array read from a file.
   * Create the Image instance and assign it to data.image.
   */
  private static final void decode(ImageData data, byte[] bytes)
    throws Exception
  {
    // The first three bytes are checked for the GIF signature, which sends animated GIFs to
    // GifDecoder. This needs at least three bytes.
    if(bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F')
    {
      GifDecoder gif = new GifDecoder();
      gif.decode(bytes, data.scale);
      data.image = gif.getImage();
      data.animator = gif.getAnimator();
    }
    else
    {
      Image image = Toolkit.getDefaultToolkit().createImage(bytes);
      // The Toolkit decodes images asynchronously, so this waits for the full pixel data before
      // rescaling or use.
      sync(image);
      data.image = data.scale == null ? image : rescaleImage(image, data.scale);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Trim
//////////////////////////////////////////////////////////////////////////

  /**
   * Target size of the cache.
   */
  static final int TRIM_SIZE = 10*1024;

  /**
   * Target age of a cached item in milliseconds (15 minutes).
   */
  static final long TRIM_AGE = 15L*60L*1000L;

  /**
   * Remove every cached item which reports that it may be trimmed.
   */
  static synchronized void trim()
  {
    log.trace("trim");

    long now = Clock.ticks();
    // Iterating over a snapshot array lets entries be removed from the map inside the loop.
    ImageData[] items = (ImageData[])cache.values().toArray(new ImageData[cache.size()]);
    for(int i=0; i<items.length; ++i)
    {
      ImageData d = items[i];
      if (d.trim(now))
      {
        log.trace("  trim: " + d.cacheKey);
        cache.remove(d.cacheKey);
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// ImageManagerThread
//////////////////////////////////////////////////////////////////////////

  /**
   * Background thread to load all images in the system
   */
  static class ImageManagerThread extends Thread
  {
    ImageManagerThread()
    {
      super(Nre.mainThreadGroup, "Ui:ImageManager");
      // The daemon flag keeps this thread from holding the VM open.
      this.setDaemon(true);
    }

    public void run()
    {
      long t = Clock.ticks();
      while(true)
      {
        try
        {
          ImageData data;
          // The queue is drained until empty before trimming or waiting.
          while((data = (ImageData)queue.dequeue()) != null)
          {
            if (log.isTraceOn()) log.trace("  loading: " + data.cacheKey);
            load(data);
            if (log.isTraceOn()) log.trace("       ok: " + data.cacheKey + " -> " + data.getWidth()+ ',' + data.getHeight());
          }

          // if its been more than one minute since
          // we were last lucky enough to catch up,
          // then lets trim the image cache
          if (Clock.ticks() - t > 60L*1000L)
          {
            t = Clock.ticks();
            trim();
          }
          // The thread waits up to ten seconds for new work and loops anyway if nothing arrives.
          synchronized(queue)
            { queue.wait(10*1000L); }
        }
        catch(Throwable e) { e.printStackTrace(); }
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// IconManager
//////////////////////////////////////////////////////////////////////////

  /**
   * Manager for icon image caching.
   */
  static private class IconManager
  {
    private final static void updateModuleBase()
    {
      String activeTheme = ImageManager.activeTheme;
      moduleBase = DEFAULT_MODULE_BASE;
      if (activeTheme != null && activeTheme.trim().length() > 0)
      {
        try
        {
          Sys.loadModule(activeTheme);
          moduleBase = "module://" + activeTheme + "/imageOverrides/";
        }
        catch(ModuleNotFoundException e)
        {
            // A theme that cannot be loaded is logged, and the default base stays in effect.
            logger.error("bajaui.activeTheme '" + activeTheme + "' could not be loaded");
        }
      }
    }
    
    /**
     * Gets a specified icon if it can be resolved,  otherwise a default error icon
     * is returned.  If the iconPath begins with "module://", the active theme module
     * is first searched, if it exists.  Otherwise, the original module is searched.
     * 
     * @param iconPath the icon ord specification
     * @return BOrd for the icon
     */
    public static BOrd getExistingOrd(String iconPath)
    {
      if (iconPath.startsWith(DEFAULT_MODULE_BASE))
      {
        BOrd ord = makeOrd(moduleBase + iconPath.substring(DEFAULT_MODULE_BASE.length()));
        if (ord != null)
          return ord;
        
        // Otherwise look in the original module
        ord = makeOrd(iconPath);
        if (ord != null)
          return ord;
        
        // Otherwise have error condition and get error icon
        logger.error("icon '" + iconPath + "' could not be found either in " + 
                     "active theme module or in icons module.");
        return BOrd.make("module://icons/x16/error.png");
      }
      else
        return BOrd.make(iconPath);
    }
    
    /**
     * Makes an ord and also ensures that it resolves and gets.
     */
    private static final BOrd makeOrd(String ordStr)
    {
      try
      {
        BOrd ord = BOrd.make(ordStr);
        // The ord is resolved here only to test whether it exists. Any exception counts as absent.
        ord.get();
        return ord;
      }
      catch(Exception e)
      {
        return null;
      }
    }
    
    private static Log logger = Log.getLog("com.tridium.gx.awt");

    /**
     * Base used for module:// images: the active theme's
     * imageOverrides folder if one has been supplied via
     * setActiveTheme, otherwise the plain module base.
     */
    private static String moduleBase;
    private final static String DEFAULT_MODULE_BASE = "module://";

    static
    {
      // This runs the first time IconManager is used, so it picks up whatever activeTheme holds at
      // that moment.
      updateModuleBase();
    }
  }    

//////////////////////////////////////////////////////////////////////////
// AbstractSpy
//////////////////////////////////////////////////////////////////////////

  static abstract class AbstractSpy
    extends SpyDir
    implements Comparator
  {
    public void write(SpyWriter out)
      throws Exception
    {
      ImageData[] list = (ImageData[])cache.values().toArray(new ImageData[cache.size()]);
      // The sort order comes from the subclass's compare method.
      SortUtil.sort(list, list, this);

      out.startTable(true);
      out.trTitle("Image Cache [" + list.length + ']', 3);
      out.w("<tr>").th("<b><a href='/imageManager'>Image</a></b>")
                   .th("<b><a href='/imageManager/bySize'>Size</a></b>")
                   .th("<b><a href='/imageManager/byLastUsed'>Last Used</a></b>").w("</tr>\n");
      for(int i=0; i<list.length; ++i)
      {
        ImageData data = list[i];
        String size = "" + (data.fileSize / 1024) + "kb";
        String age = BRelTime.toString(Clock.ticks() - data.lastUsedTicks);;
        out.tr(data.cacheKey, size, age);
      }
      out.endTable();
    }
  }

//////////////////////////////////////////////////////////////////////////
// SpyByKey
//////////////////////////////////////////////////////////////////////////

  static class SpyByKey extends AbstractSpy
  {
    public int compare(Object a, Object b)
    {
      ImageData aa = (ImageData)a;
      ImageData bb = (ImageData)b;
      return SortUtil.compare(aa.cacheKey, bb.cacheKey);
    }
  }

//////////////////////////////////////////////////////////////////////////
// SpyBySize
//////////////////////////////////////////////////////////////////////////

  static class SpyBySize extends AbstractSpy
  {
    public int compare(Object a, Object b)
    {
      int aa = ((ImageData)a).fileSize;
      int bb = ((ImageData)b).fileSize;
      // The comparison is reversed so the largest files sort first.
      if (aa < bb) return 1;
      if (aa == bb) return 0;
      return -1;
    }
  }

//////////////////////////////////////////////////////////////////////////
// SpyByLastUsed
//////////////////////////////////////////////////////////////////////////

  static class SpyByLastUsed extends AbstractSpy
  {
    public int compare(Object a, Object b)
    {
      ImageData aa = (ImageData)a;
      ImageData bb = (ImageData)b;
      // This never returns 0, so equal timestamps have no fixed order. Older use sorts first.
      return aa.lastUsedTicks < bb.lastUsedTicks ? -1 : 1;
    }
  }

//////////////////////////////////////////////////////////////////////////
// ImageManagerSpy
//////////////////////////////////////////////////////////////////////////

  /**
   * Spy handler
   */
  static class ImageManagerSpy extends SpyByKey
  {
    ImageManagerSpy()
    {
      add("bySize", new SpyBySize());
      add("byLastUsed", new SpyByLastUsed());
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private static Log log = Log.getLog("gx.image");
  private static HashMap cache = new HashMap();
  private static Queue queue = new Queue();
  private static final Thread thread;
  private static String activeTheme = "";

  private static MediaTracker tracker =
    new MediaTracker(new Component() {});

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

  static
  {
    thread = new ImageManagerThread();
    thread.start();
    // Loading the class starts the loader thread and registers the spy page under /imageManager.
    Spy.ROOT.add("imageManager", new ImageManagerSpy());
  }

}
