/*
 * Computes a table's contents on a background thread and keeps such threads in a static map keyed
 * by each op's universal scope, so a later request can pick up the result. run stores the result
 * in contents and clears running when it finishes; a result produced after kill is discarded, and
 * errors are stored in the session for FinishTableCommand. Every access to the map is synchronized
 * on the map, and lookups stamp touch. For cache-page tables that support pagination, run starts a
 * single CacheCleaner thread, which ages and trims the map and stops once the map is empty.
 */
package com.tridium.smartTableHx;

import java.util.HashMap;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;

/*
 * This thread keeps the table contents around if the view gets cached.  This allows for finishTable to succeed
 * always, even in the face of explict reloads AND caching.
 */
public class FinishTableThread
        extends Thread
{
  public synchronized void run()
  {
    started = true;

    try
    {
      // The catch of InterruptedException below shows that writeContents can throw it, and kill
      // raises it through interrupt.
      contents = finishableTable.writeContents(op);
      if (!running)  // this happens if we were stopped or paused somehow OR re-created when stopped;
        contents = null; // then we should disregard the value

      if (cachePage && contents != null && finishableTable instanceof BHxSmartTableView)
      {
        // calculate the hash
        int thash = contents.hashCode();

        BHxSmartTableView view = (BHxSmartTableView)finishableTable;
        int page = view.getPage(op);
        int pageSize = view.getPageSize(op);

        // do it again for the page in question
        TableContents pageContents = contents.getPage(page - 1, pageSize);
        thash = pageContents.hashCode();

        if (view.supportsPagination(op))
          startCacheCleaner();
      }
    }
    catch(InterruptedException e)
    {
      contents = null;
    }
    catch(Throwable t)
    {
      contents = null;

      // An interruption, whether direct or wrapped in a BajaRuntimeException, counts as a stop
      // rather than an error, so nothing is stored for handleException.
      if (!(t instanceof BajaRuntimeException && t.getCause() instanceof InterruptedException))
      {
        t.printStackTrace();
        op.getRequest().getSession().setAttribute(op.scope("finishTableException"), t);
      }
    }
    finally
    {
      // running drops to false on every path; FinishTableCommand checks this flag to stop
      // rescheduling its poll.
      running = false;
    }
  }

  /**
   * running is cleared before the interrupt, so a result that still completes is thrown away by
   * run.
   */
  public void kill()
  {
    running = false;
    killed = true;
    interrupt();
  }

  public void pause()
  {
    paused = true;
    kill();
  }

  public String toString()
  {
    return Long.toString(ticks);
  }

  public static void add(FinishTableThread thread, HxOp op)
  {
    add(thread, op, false);
  }

  /**
   * With weak true the thread is stored only if the scope has no entry yet; touch is refreshed on
   * the passed thread in both cases.
   */
  static void add(FinishTableThread thread, HxOp op, boolean weak)
  {
    String scope = SmartCommand.universalScope("", op);

    synchronized(values)
    {
      if (!weak || values.get(scope) == null)
      {
        values.put(scope, thread);
      }

      if (thread != null)
      {
        thread.touch = BAbsTime.now();
      }
    }
  }

  /**
   * The thread is removed under the lock, so only one caller gets it.
   */
  public static FinishTableThread remove(HxOp op)
  {
    String scope = SmartCommand.universalScope("", op);

    FinishTableThread thread;
    synchronized(values) { thread = (FinishTableThread)values.remove(scope); }

    return thread;
  }

  public static FinishTableThread get(HxOp op)
  {
    String scope = SmartCommand.universalScope("", op);

    FinishTableThread thread;
    synchronized(values)
    {
      thread = (FinishTableThread)values.get(scope);

      if (thread != null)
      {
        thread.touch = BAbsTime.now();
      }
    }

    return thread;
  }

  /**
   * A finished thread is marked used, which makes it a candidate for size trimming. Running
   * threads, and finished ones with at most clamp records, are kept and touched; any other entry
   * is removed but still returned this once. For example, with clamp 1000 a finished result of
   * 1200 records goes to this caller and leaves the map.
   */
  static FinishTableThread get(HxOp op, int clamp)
  {
    String scope = SmartCommand.universalScope("", op);

    FinishTableThread thread;
    int status;
    synchronized(values)
    {
      thread = (FinishTableThread)values.get(scope);

      if (thread != null)
      {
        if (!thread.running)
        {
          thread.used = true;
        }

        if (thread.running || (thread.contents != null && thread.contents.getRecordCount() <= clamp))
        {
          thread.touch = BAbsTime.now();
        }
        else values.remove(scope);
      }

      status = values.size();
    }

    // A map larger than the threshold wakes the cleaner early; a threshold of 0 or less turns this
    // off.
    if (status > CACHE_THRESHOLD && CACHE_THRESHOLD > 0)
    {
      synchronized(CACHE_LIFE) { CACHE_LIFE.notify(); }
    }

    return thread;
  }

  /**
   * At most one cleaner exists, because the check and the start both happen under the map lock.
   */
  static void startCacheCleaner()
  {
    synchronized(values)
    {
      if (cacheCleaner == null)
      {
        cacheCleaner = new CacheCleaner();
        cacheCleaner.start();
      }
    }
  }

  static void removeCacheCleaner()
  {
    synchronized(values)
    {
      cacheCleaner = null;
    }
  }

  private final void initFields()
  {
    paused = false;
    killed = false;
    cachePage = false;
    used = false;
    touch = BAbsTime.NULL;
  }

  /////////////////////////////////////////////////////////////////
  //  CacheCleaner
  /////////////////////////////////////////////////////////////////

  static class CacheCleaner
          extends Thread
  {
    /**
     * Each cycle waits up to CACHE_LIFE, or less when notified, then sleeps so that cycles are
     * roughly 10 s apart. Under the map lock it removes stale entries and, if the map is still
     * over the threshold, removes the least recently touched used entries. It exits when the map
     * is empty or when an exception is thrown.
     */
    public void run()
    {
      try
      {
        while(true)
        {
          BAbsTime now = BAbsTime.now();
          synchronized(CACHE_LIFE) { CACHE_LIFE.wait(CACHE_LIFE.getMillis()); }

          BAbsTime end = BAbsTime.now();
          long wait_millis = now.delta(end).getMillis();

          int offset = 10000;
          if (wait_millis < offset)
          {
            // For example, woken after 3000 ms it sleeps 7000 ms more; woken after 9950 ms it
            // still sleeps the 100 ms minimum.
            int sleep_millis = (int)Math.max(offset - wait_millis, 100);
            Thread.sleep(sleep_millis);
          }

          synchronized(values)
          {
            int over = values.size();

            if (over <= 0)
            {
              removeCacheCleaner();
              return;
            }

            Object[] keys = values.keySet().toArray();

            // keys of used entries and their matching touch times
            Array ordKeys = new Array(class_("[Ljava.lang.Object;", false));
            Array ordTouch = new Array(class_("[Ljavax.baja.sys.BAbsTime;", false));

            // this time we are going to AGE the cache
            // removing anything that does not have a "fresh" timestamp
            for (int i = 0; i < keys.length; i++)
            {
              FinishTableThread t = (FinishTableThread)values.get(keys[i]);
              // Only entries with cachePage set and a real touch time older than CACHE_LIFE are
              // aged out; other non-null entries stay here whatever their age.
              if (t == null || (t.touch != BAbsTime.NULL && t.cachePage &&
                  t.touch.isBefore(BAbsTime.now().subtract(CACHE_LIFE))))
              {
                values.remove(keys[i]);
                over--;

              }
              else if (t.used)
              {
                ordKeys.add(keys[i]);
                ordTouch.add(t.touch);
              }
            }

            if (over > CACHE_THRESHOLD && CACHE_THRESHOLD > 0)
            {
              // drop the oldest used entries until the threshold is met
              Object[] ords = ordKeys.trim();
              SortUtil.sort((BAbsTime[])ordTouch.trim(), ords);

              // Only used entries can be trimmed: with threshold 100, 130 entries left and 20 of
              // them used, stopWhen is min(20, 30) = 20.
              int stopWhen = Math.min(ords.length, over - CACHE_THRESHOLD);

              for (int i = 0; i < stopWhen; i++)
              {
                values.remove(ords[i]);
              }
            }
            else if (values.size() <= 0)
            {
              removeCacheCleaner();
              return;
            }
          } // synchronized(values)
        }
      }
      catch(Exception e)
      {
        removeCacheCleaner();
        e.printStackTrace();
      }
    }

    // resolves a class by name; with found == false the component type of the named array class
    static Class class_(final String s, final boolean found)
    {
      try
      {
        Class clazz = Class.forName(s);
        return found ? clazz : clazz.getComponentType();
      }
      catch (ClassNotFoundException e)
      {
        String msg = e.getMessage();
        throw new NoClassDefFoundError(msg);
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // Fields - members
  /////////////////////////////////////////////////////////////////

  HxOp op;

  public IFinishableTable finishableTable;
  /**
   * Result of writeContents; null until run finishes, and null after an error or a kill.
   */
  public TableContents contents;
  /**
   * True from construction until run ends, including the time before start is called.
   */
  public boolean running;
  public boolean started;
  public boolean paused;
  public boolean killed;
  public long ticks;
  /**
   * Set only through the three-argument constructor; it enables the cleaner start in run and the
   * age-based removal in the cleaner.
   */
  boolean cachePage;
  /**
   * Set when get with a clamp finds the thread finished; only used entries can be trimmed by size.
   */
  boolean used;
  /**
   * Time of the last add or lookup; BAbsTime.NULL until then.
   */
  BAbsTime touch;

  /////////////////////////////////////////////////////////////////
  // Fields - static
  /////////////////////////////////////////////////////////////////

  static final BRelTime CACHE_LIFE = BRelTime.make(HxUtil.getPollFreq() * 12);
  /**
   * Read from a system property, with 100 as the default; a value of 0 or less turns off
   * size-based trimming.
   */
  static final int CACHE_THRESHOLD = Integer.getInteger("niagara.smartTable.cache.threshold", 100).intValue();
  /**
   * Per-entry record limit that FinishTableCommand passes as the clamp; read from a system
   * property, with 1000 as the default.
   */
  static final int CACHE_ENTRY_MAX_SIZE = Integer.getInteger("niagara.smartTable.cache.maxSizePerEntry", 1000).intValue();

  /**
   * Map from scope to thread; its own monitor guards every read and write of the map and of
   * cacheCleaner.
   */
  private static HashMap values = new HashMap();

  private static CacheCleaner cacheCleaner = null;

  /////////////////////////////////////////////////////////////////
  // Construction
  /////////////////////////////////////////////////////////////////
  
  public FinishTableThread() { initFields(); }

  public FinishTableThread(IFinishableTable finishableTable, HxOp op)
  {
    this(finishableTable, op, false);
  }

  /**
   * running starts as true, so a caller that checks it right after start sees the thread as busy.
   */
  public FinishTableThread(IFinishableTable finishableTable, HxOp op, boolean cachePage)
  {
    initFields();

    running = true;
    started = false;
    this.op = op;
    this.finishableTable = finishableTable;
    this.contents = null;
    this.cachePage = cachePage;
    this.used = false;
  }
}
