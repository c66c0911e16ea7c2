/*
 * Keeps components subscribed for a bounded time and then releases them. Each lease call
 * subscribes through the shared LeaseSubscriber with a LeaseContext that holds the requested
 * milliseconds and the resulting absolute expiration in Clock ticks. The subscriber's subscribed
 * callback hands that context to checkLease, which records a new Entry or extends an existing one
 * in the map. A daemon thread started by the constructor wakes every 5 seconds, removes expired
 * entries while holding the map lock, and then unsubscribes those components after releasing it.
 * postInit publishes a spy page that lists every entry with its remaining time.
 */
package com.tridium.sys.engine;

import com.tridium.sys.Nre;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.log.Log;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;

/**
 * LeaseManager keeps components subscribed for a limited time
 * and unsubscribes them once their lease has expired.
 */
public class LeaseManager
{  
  ///////////////////////////////////////////////////////////////////////  
  // Lease
  ///////////////////////////////////////////////////////////////////////  

  public long getLeaseExpiration(BComponent comp)
  {
    // Returns the absolute tick recorded by checkLease, or -1 when the component has no entry, for
    // example before its first lease or after the lease thread has expired it.
    Entry e = (Entry)map.get(comp);
    
    if (e==null)
    {
      return -1;
    }
    
    return e.expiration;
  }

  /**
   * The long argument is a duration in milliseconds, and LeaseContext turns it into an absolute
   * tick. For example, lease(c, mask, 30000) called at tick 1000 expires at tick 31000.
   */
  public void lease(BComponent comp, int mask, long expiration)
  {
    // outbound subscribe as a client with a context containing
    // the timeout in milliseconds
    subscriber.subscribe(comp, mask, new LeaseContext(expiration));
  }

  /**
   * All components in the array share one LeaseContext, so they all get the same expiration tick.
   */
  public void lease(BComponent[] comps, int mask, long expiration)
  {
    // outbound subscribe as a client with a context containing
    // the timeout in milliseconds
    subscriber.subscribe(comps, mask, new LeaseContext(expiration));
  }
  
  /**
   * Called from LeaseSubscriber.subscribed. A renewal never shortens a lease: with an entry
   * expiring at 50000 and a new context expiring at 40000, the entry keeps 50000.
   */
  void checkLease(BComponent comp, LeaseContext lc)
  {
    // Uses the same lock as the lease thread, so an entry cannot be added or extended while that
    // thread is choosing which entries to drop.
    synchronized(map)
    {
    
      // lookup a map entry as a cached handle
      Entry entry = (Entry)map.get(comp);
  
      // if we have first lease of component
      if (entry == null)
      {
        // create entry and add to cache
        entry = new Entry();
        entry.component = comp;
        entry.expiration = lc.expiration;
        map.put(comp, entry);
        
        // The message is built only when tracing is on. It logs the requested length, not the
        // resulting expiration.
        if (log.isTraceOn()) 
        {
          StringBuffer s = new StringBuffer("Lease new: ");
          s.append(comp.toPathString()).append(' ').append(lc.millis).append("ms");
          log.trace(s.toString());
        }
      }
      else
      {
        // already leased, update ticks in entry
        entry.expiration = Math.max(entry.expiration, lc.expiration);
        
        if (log.isTraceOn()) 
        {
          StringBuffer s = new StringBuffer("Lease renew: ");
          s.append(comp.toPathString()).append(' ').append(lc.millis).append("ms");
          log.trace(s.toString());
        }
      }
    }
  }
  
  /**
   * Registers the summary page under the key "leaseManager" in the system manager spy directory.
   */
  public void postInit()
  {
    // make sys manager summary page available
    Nre.spySysManagers.add("leaseManager", new SummaryPage());
  }


  ///////////////////////////////////////////////////////////////////////  
  // LeaseContext
  ///////////////////////////////////////////////////////////////////////  
  
  static class LeaseContext
    extends BasicContext
  {
    /**
     * The expiration is fixed here, at construction time, not when the subscription completes.
     */
    LeaseContext(long millis)
    {
      this.millis = millis;
      this.expiration = Clock.ticks() + millis;
    }
    long millis;
    long expiration;
  }
  
  
  ///////////////////////////////////////////////////////////////////////  
  // LeaseSubscriber
  ///////////////////////////////////////////////////////////////////////  

  class LeaseSubscriber
    extends Subscriber
  {
    public void subscribed(BComponent comp, Context context)
    {
      // The context must be a LeaseContext, which lease() always supplies.
      checkLease(comp, (LeaseContext)context);
    }
    /**
     * Returning false means no component events are delivered; the subscription exists only to
     * hold the component subscribed.
     */
    public boolean doesHandleEvent(int mask) 
    { 
      // don't raise any events 
      return false; 
    }          
    public void event(BComponentEvent event) 
    { 
      // cannot receive any events 
    }  
  }
  
  
  ///////////////////////////////////////////////////////////////////////  
  // Entry
  ///////////////////////////////////////////////////////////////////////  
  
  static class Entry
  {
    /**
     * Kept so the lease thread can unsubscribe the component without another lookup.
     */
    BComponent component;
    /**
     * Absolute Clock tick after which the lease thread drops the entry.
     */
    long expiration;
  }
  
  
  ///////////////////////////////////////////////////////////////////////  
  // LeaseThread
  ///////////////////////////////////////////////////////////////////////  

  class LeaseThread
    extends Thread
  {    
    public LeaseThread()
    {
      super(Nre.mainThreadGroup, "Nre:Lease");
      // Runs as a daemon, so it does not keep the VM alive. The loop never exits.
      setDaemon(true);
    }
    
    public void run()
    {
        // Reused on every pass and cleared at the start of each one.
        ArrayList unsub = new ArrayList();
        while(true)
      {
        try 
        {          
          // Because of this 5000 ms poll, a component can stay subscribed up to about 5 seconds
          // past its expiration.
          Thread.sleep(5000L);
          unsub.clear();
          long now = Clock.ticks();
          
          // synchronize using the map as the lock
          synchronized(map)
          {
            // build list of entries to unsubscribe...
            Entry[] x = (Entry[])map.values().toArray(new Entry[map.size()]);
            // Iterates over an array snapshot of the values, so removing entries from the map
            // inside the loop does not disturb the iteration.
            for (int i=0; i<x.length; ++i)
            {
              Entry entry = x[i];
              // The test is strict, so an entry that expires exactly at now survives until the
              // next pass.
              if (entry.expiration < now) 
              { 
                unsub.add(entry.component);
                map.remove(entry.component);
                if (log.isTraceOn()) 
                  log.trace("Expired: " + entry.component.toPathString());
              }
            }
          }

          // now send unsubscribe (outside of sync block)...
          for (int i=0; i<unsub.size(); i++)
          {
            BComponent comp = (BComponent)unsub.get(i);
            try
            {
              // Runs outside the map lock, so lease callers are not blocked while these calls run.
              // A failure for one component is logged and the loop moves on to the rest.
              subscriber.unsubscribe(comp);
            }
            catch(Throwable e)
            {
              log.error("Cannot unsubscribe: " + comp);
            }            
          }
            
        }
        catch (Throwable e)
        {
          // Any error in a pass is logged and the loop continues with the next sleep.
          log.error("Error in run", e);
        }
      }
    }
  }


  ///////////////////////////////////////////////////////////////////////  
  // SummaryPage
  ///////////////////////////////////////////////////////////////////////  

  public class SummaryPage
    extends SpyDir
  {
    public void write(SpyWriter out) throws Exception
    {
      // Reads a snapshot of the entries. The names built from each component's nav ord key the
      // sort, and row i pairs name[i] with x[i].
      Entry[] x = (Entry[])map.values().toArray(new Entry[map.size()]);
      String[] name = new String[x.length];
      for (int i=0; i<name.length; ++i) name[i] = x[i].component.getNavOrd() + "";
      SortUtil.sort(name, x);
      
      int    columns = 3;
      out.startTable(true);
      out.trTitle("Lease Manager", columns);
      out.w("<tr>").th("Component").th("Type").th("Time Left").w("</tr>");
      for (int i=0; i<x.length; ++i)
      {
        Entry e = x[i];
        BComponent comp = e.component;
        // Negative for an entry that has passed its expiration but has not yet been removed by the
        // lease thread, for example -1200ms.
        String time = (e.expiration - Clock.ticks()) + "ms";
        out.tr(name[i], comp.getType(), time);
      }
      out.endTable();
    }
  }


  ///////////////////////////////////////////////////////////////////////  
  // Construction
  ///////////////////////////////////////////////////////////////////////  

  public LeaseManager()
  {
    // init runs before the thread starts, so the map and subscriber exist before the thread reads
    // them.
    init();
    
    LeaseThread lt = new LeaseThread();
    lt.start();
  }

  private final void init()
  {
    this.map = new HashMap();
    this.subscriber = new LeaseSubscriber();
  }

  /**
   * The single subscriber shared by both lease methods and by the unsubscribe calls in the lease
   * thread.
   */
  public Subscriber subscriber;
  /**
   * Guarded by its own monitor in checkLease and in the lease thread.
   */
  HashMap map; // Entry by BComponent

  final static Log log = Log.getLog("sys.lease");
}
