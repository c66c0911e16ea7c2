/*
 * Caches image dimensions in a static map keyed by the encoded absolute ord list of each image, so
 * repeated size lookups skip reading the file. fetchDimensions builds a MicroImageData entry on a
 * miss, or when the cached entry reports that its file has changed, then fills it through load and
 * loadFile, which resolve the first ord to a file and read its dimensions. A daemon thread started
 * in the static initializer calls trim roughly once a minute, and trim drops the entries whose own
 * trim test says so. Spy pages registered under microImageManager list the cache sorted three ways
 * and can clear it.
 */
package com.tridium.gx.micro;

import com.tridium.sys.Nre;

import java.util.Comparator;
import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

////////////////////////////////////////////////////////////////
// MicroImageManager
//  Simple dimensions caching manager, keyed by the encoded
//  absolute ord list of the image.
//
////////////////////////////////////////////////////////////////

public class MicroImageManager
{
  /**
   * Synchronized on the class, so the lookup, the replacement and the put form one step relative
   * to trim, which takes the same lock. The entry's last-used tick is refreshed on every path, and
   * trim and the Last Used column read that tick.
   */
  public static synchronized MicroImageData fetchDimensions(BImage image)
  {    
    BOrdList absList = image.getAbsoluteOrdList();
    String absListString = absList.encodeToString();

    // A miss means this ord list has not been seen since startup, or its entry was trimmed or the
    // cache was cleared.
    MicroImageData data = (MicroImageData) cache.get(absListString);
    
    if (data == null)
    {
      // The entry goes into the map before load runs, so it stays cached even when loadFile only
      // logs an error.
      data = new MicroImageData(image);
      data.ordList = absList;
      data.cacheKey = absListString;
      data.lastUsedTicks = Clock.ticks();
      cache.put(data.cacheKey, data);

      if (log.isTraceOn()) log.trace("load dimensions: " + data.cacheKey);    
      load(data);
      return data;
    }
    else
    {
      // A stale entry is replaced by a new object rather than reloaded in place, so callers still
      // holding the old MicroImageData keep its old values.
      if (data.hasFileBeenModified())
      {
        if (log.isTraceOn()) log.trace("out of date: " + data.cacheKey);
        
        data = new MicroImageData(image);
        data.ordList = absList;
        data.cacheKey = absListString;
        data.lastUsedTicks = Clock.ticks();
        cache.put(data.cacheKey, data);       
        if (log.isTraceOn()) log.trace("load dimensions: " + data.cacheKey);
        load(data);
        return data;        
      }
      else
      {
        data.lastUsedTicks = Clock.ticks();
        return data;
      }
    }
  } 
  
  /**
   * Replaces the whole map with a new empty one, so every image is reloaded on its next
   * fetchDimensions call.
   */
  public static void trimAll()
  {
    log.warning("Entire cache cleared"); 
    
    cache = new HashMap();
  }
  
  /**
   * Only the first ord of the list is read, and an empty list leaves the entry unloaded.
   */
  private static final void load(MicroImageData data)
  {
    BOrdList ordList = data.ordList;
    if (ordList.size() == 0) return;

    loadFile(data, ordList.get(0));

    if (ordList.size() == 1) return;
  }
  
  private static final void loadFile(MicroImageData data, BOrd ord)
  {
    // A null ord leaves the entry's dimensions and file as the MicroImageData constructor set
    // them.
    if (ord.isNull()) return;
    
    try
    {
      // The ord is resolved against the local host. A target that is not a BIFile fails the cast
      // and lands in the Throwable catch.
      OrdTarget target = (OrdTarget)ord.resolve(BLocalHost.INSTANCE);
      BIFile file = (BIFile) target.get();
      MicroImageInfo nii;
      
      nii = new MicroImageInfo(file);
      
      data.dimensions = nii.getDimensions();
      data.file = file;
    }
    catch (UnresolvedException e) 
    {
      // Unresolved ords are logged without a stack trace, and any other failure is logged with its
      // exception. Neither case rethrows, so fetchDimensions still returns the entry.
      log.error("Cannot resolve image dimensions\"" + ord + '"');
    }
    catch (Throwable e) 
    {
      log.error("Cannot load image dimensions\"" + ord + '"', e);
    }
  }

  /**
   * The values are copied to an array first so that entries can be removed from the map while
   * looping. Each entry decides through its own trim(now) whether it should be dropped.
   */
  static synchronized void trim()
  {
    log.trace("trim");
    
    long now = Clock.ticks();
    
    MicroImageData[] ds = (MicroImageData[])cache.values().toArray(new MicroImageData[cache.size()]);

    for(int i=0; i<ds.length; ++i)
    {
      MicroImageData d = ds[i];
      if (d.trim(now))
      {
        log.trace("  trim: "+d.cacheKey);
        cache.remove(d.cacheKey);
      }
    }
  }
  
  /**
   * A daemon thread, so it does not keep the VM alive. An error during a pass is printed and the
   * loop carries on.
   */
  static class MicroImageManagerThread extends Thread
  {
    MicroImageManagerThread()
    {
      super(Nre.mainThreadGroup, "Ui:MicroImageManager");
      setDaemon(true);
    }

    public void run()
    {
      long lastTrim = Clock.ticks();
      
      while(true)
      {
        try
        {
          // Checked before each 60 second sleep. The first check never passes, so a trim runs
          // about once a minute after that, or only after two sleeps if exactly 60000 ms have
          // passed.
          if (Clock.ticks()-lastTrim > 60000L) // every 60 sec
          {
            lastTrim = Clock.ticks();
            trim();
          }
          
          Thread.sleep(60000L); // every 60 sec
        }
        catch(Throwable e) 
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 15 minutes in milliseconds: 15*60*1000 = 900000.
   */
  static final long TRIM_AGE = 15*60*1000; // 15 minutes
  
  /**
   * Root spy page. Because it inherits SpyByKey, its own table is sorted by cache key; the three
   * children give the other two sort orders and the clear action.
   */
  static class MicroImageManagerSpy extends SpyByKey
  {
    MicroImageManagerSpy()
    {
      add("byDimensions", new SpyByDimensions());
      add("byLastUsed", new SpyByLastUsed());
      
      add("trimAll", new TrimAllSpy());
    }
  }
  
  /**
   * Opening this page clears the whole cache as a side effect of rendering it.
   */
  static class TrimAllSpy extends SpyDir
  {
    public void write(SpyWriter out)
      throws Exception
    {
      MicroImageManager.trimAll();
      out.w("<b>Micro Image Manager Trim All Complete</b>");
      out.w("<br/>");
      out.w("<br/>");
      out.w("<b><a href='/microImageManager'>return to Micro Image Manager</a></b>");
    }
  }
  
  static class SpyByDimensions extends AbstractSpy
  {
    /**
     * Orders by width plus height, largest first: a 40 x 30 image (70) comes before a 16 x 16 one
     * (32).
     */
    public int compare(Object o1, Object o2)
    {
      MicroImageData d1 = (MicroImageData)o1,
                      d2 = (MicroImageData)o2;

      double a = d1.getWidth() + d1.getHeight();
      double b = d2.getWidth() + d2.getHeight();
      
      if (a < b) return 1;
      if (a == b) return 0;
      return -1;
    }
  }

  static class SpyByLastUsed extends AbstractSpy
  {
    /**
     * Oldest last-used tick first.
     */
    public int compare(Object o1, Object o2)
    {
      MicroImageData d1 = (MicroImageData)o1,
                      d2 = (MicroImageData)o2;

      if (d1.lastUsedTicks < d2.lastUsedTicks) return -1;
      else                                     return  1;
    }
  }

  static class SpyByKey extends AbstractSpy
  {
    public int compare(Object o1, Object o2)
    {
      MicroImageData d1 = (MicroImageData)o1,
                      d2 = (MicroImageData)o2;
      return SortUtil.compare(d1.cacheKey, d2.cacheKey);
    }
  }

  /**
   * Shared page body. Subclasses supply only compare; write snapshots the cache, sorts it and
   * prints one row per entry with the key, the width x height and the time since last use.
   */
  static abstract class AbstractSpy extends SpyDir implements Comparator
  {
    public void write(SpyWriter out) 
      throws Exception
    {
      MicroImageData[] ds = (MicroImageData[])cache.values().toArray(new MicroImageData[cache.size()]);      
      // This spy is passed as the comparator, which gives each page its order.
      SortUtil.sort(ds, ds, this);
    
      out.w("<b><a href='/microImageManager/trimAll'>Trim All</a></b><br/><br/>");
      
      out.startTable(true);
      out.trTitle("Micro Image Cache [" + ds.length + ']', 3);
      out.w("<tr>");
      out.th("<b><a href='/microImageManager'>Image</a></b>");
      out.th("<b><a href='/microImageManager/byDimensions'>Dimensions</a></b>");
      out.th("<b><a href='/microImageManager/byLastUsed'>Last Used</a></b>");
      out.w("</tr>\n");        
      for(int i=0; i<ds.length; ++i)
      {
        MicroImageData d = ds[i];
        
        double width = d.getWidth();
        double height = d.getHeight();
        // Age is the current tick minus the last use, formatted as a relative time.
        String age = BRelTime.toString(Clock.ticks()-d.lastUsedTicks);

        out.tr(d.cacheKey, "" + (width + " x " + height), age);
      }
      out.endTable();
    }
  }

  private static Log log = Log.getLog("gx.image");
  /**
   * Maps the encoded absolute ord list string to its MicroImageData. The map is a raw type, so
   * each read is cast.
   */
  private static HashMap cache = new HashMap();
  
  private static final Thread thread;
  
  /**
   * Runs once when the class loads, so the first fetchDimensions call also starts the trim thread
   * and registers the spy root.
   */
  static
  {
    thread = new MicroImageManagerThread();
    thread.start();
    
    Spy.ROOT.add("microImageManager", new MicroImageManagerSpy());    
  }

}
