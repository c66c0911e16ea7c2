/*
 * An ord scheme named "exportFile" that hands out finished export wrappers by key from a static,
 * synchronized map. addWrapper stamps a wrapper with the current time, stores it under its UUID
 * text and starts the cleaner thread if none is running. resolve looks up the query's first name.
 * An unknown key gets the shared error wrapper, and a hit has its timestamp moved back so the
 * entry expires soon after. The cleaner wakes every thirty seconds, drops entries older than five
 * minutes, and stops when no entry survives a sweep.
 */
package com.tridium.smartTableHx.export;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BExportFileScheme
 */
public class BExportFileScheme extends BOrdScheme
{
  /**
   * The constructor is private, so this instance is the only one.
   */
  public static final BExportFileScheme INSTANCE = new BExportFileScheme();
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportFileScheme.class);
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BExportFileScheme()
  {
    super("exportFile");
  }
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  public OrdQuery parse(String s)
  { 
    return new ExportFileQuery(s);
  }
  
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
      throws SyntaxException, UnresolvedException
  {
    ExportFileQuery q = (ExportFileQuery) query;
    String key = q.nameAt(0);
    BExportFileWrapper w = (BExportFileWrapper) hashMap.get(key);
    if (w == null) return new OrdTarget(base, errorWrapper);
    // Sets the stamp to now minus 270,000 ms (300,000 − 30,000). A sweep removes the entry once 30
    // more seconds have passed, so a resolved file stays available for roughly 30 to 60 seconds.
    w.setTimestamp(BAbsTime.now().subtract(BRelTime.make(FIVE_MINUTES - THIRTY_SECONDS)));
    return new OrdTarget(base, w);
  }
  
////////////////////////////////////////////////////////////////
// Static Methods
////////////////////////////////////////////////////////////////
  
  public static void addWrapper(BExportFileWrapper w)
  {
    // put it in
    w.setTimestamp(BAbsTime.now());
    // The key is the UUID text, the same UUID the wrapper puts in its nav ord
    // "exportFile:/<uuid>".
    hashMap.put(w.getUuid().toString(), w);
    startTempCleaner();
  }
  
  static void startTempCleaner()
  {
    // A thread is created only when none is recorded. The cleaner clears this field as it exits,
    // so the next addWrapper starts a fresh one.
    if (tempCleaner == null)
    {
      tempCleaner = new TempCleaner();
      tempCleaner.start();
    }
  }
  
  static void removeTempCleaner()
  {
    tempCleaner = null;
  }
  
  static class TempCleaner
    extends Thread
  {
    public void run()
    {
      while(true)
      {
        try
        {
          Thread.sleep(THIRTY_SECONDS);
          boolean wait = false;
          // Iterating over a snapshot array lets entries be removed from the live map during the
          // loop.
          Object[] values = hashMap.values().toArray();
          for(int i=0; i<values.length; i++)
          {
            BExportFileWrapper w = (BExportFileWrapper) values[i];
            // An entry is dropped once its stamp is more than 300,000 ms old. An unresolved
            // wrapper stamped at time t goes at the first sweep after t + 5 minutes.
            if (w.getTimestamp().getMillis() < BAbsTime.now().getMillis() - FIVE_MINUTES)
              hashMap.remove(w.getUuid().toString());
            else
              wait = true;
          }
          // If any entry survived, the loop sleeps again. Otherwise the thread clears its
          // reference and ends.
          if (wait)
            continue;
          else
          {
            removeTempCleaner();
            break;
          }
        }
        catch (Exception e)
        {
          // Failures are only printed, and the loop carries on with the next sweep.
          e.printStackTrace();
        }
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  // Synchronized: requests resolve and add wrappers while the cleaner thread removes them.
  private static Map hashMap = Collections.synchronizedMap(new HashMap());
  /**
   * 30,000 ms, which is both the sweep interval and the time left after resolve.
   */
  static long THIRTY_SECONDS = 1000*30;
  /**
   * 300,000 ms, the age after which entries are removed.
   */
  static long FIVE_MINUTES = THIRTY_SECONDS * 10;
  private static TempCleaner tempCleaner;
  /**
   * One shared wrapper returned for every unknown key. It never enters the map.
   */
  public static final BExportFileWrapper errorWrapper = new BExportFileWrapper();
}
