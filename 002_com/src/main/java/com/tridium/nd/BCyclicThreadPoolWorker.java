/*
 * Runs registered objects over and over, each at its own interval, by feeding them into a thread
 * pool. The first register builds a coalescing queue, a ThreadPoolWorker that drains it, and a
 * monitor thread that executes run(). Unregistering the last object tears all three down again.
 * The monitor scans the registry while holding its lock, hands each object whose interval has
 * passed to process, then waits until the nearest due time, never less than 100 ms. When the
 * niagara.network.spywork property is set, process also records per-item submit and execution
 * statistics, which the spy pages show.
 */
package com.tridium.nd;

import com.tridium.nd.spy.SpyCyclicThreadPoolWorker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * A ThreadPoolWorker which calls Work at set intervals.  The Worker
 * is automatically started/stopped depending upon register/unregister.
 *
 */
public class BCyclicThreadPoolWorker
  extends BThreadPoolWorker
  implements Runnable
{

  /**
   * Constructor which uses the current threadgroup.
   */
  public BCyclicThreadPoolWorker(String threadNamePrefix, int maxWorkers)
  {
    // A null thread group makes register use the calling thread's group at the moment the pool
    // starts.
    this(null, threadNamePrefix, maxWorkers);
  }
  
  /**
   * Construct with the given thread group.
   */
  public BCyclicThreadPoolWorker(ThreadGroup threadGroup, String threadNamePrefix, int maxWorkers)
  {
    super(maxWorkers);
    // init creates the registry, resets the statistics and reads the default queue size from
    // niagara.network.workerPool.queueSize, which falls back to 150000.
    init();
    this.threadGroup = threadGroup;
    this.threadNamePrefix = threadNamePrefix;
  }

  public BCyclicThreadPoolWorker(ThreadGroup threadGroup, String threadNamePrefix, int maxWorkers, int queueSize)
  {
    this(threadGroup, threadNamePrefix, maxWorkers);
    // Replaces the size taken from the property; a value of zero or less makes register use the
    // no-argument CoalesceQueue constructor.
    this.queueSize = queueSize;
  }

  public BCyclicThreadPoolWorker()
  {
    // threadGroup and threadNamePrefix stay null here, so the current thread's group and the
    // inherited worker thread name are used.
    init();
  }

////////////////////////////////////////////////////////////////
// Components
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCyclicThreadPoolWorker.class);

  /**
   * spy casts getParent() to BNiagaraNetwork, so the parent must be of that type.
   */
  public boolean isParentLegal(BComponent c) { return c instanceof BNiagaraNetwork; }
  

////////////////////////////////////////////////////////////////
// Register/UnRegister
////////////////////////////////////////////////////////////////

  /**
   * Ping the specified object every intevalTime milleseconds.
   * Work is a runnable that is called at the interval time.
   * The Work interval is for soft real time, not hard real time, and actual
   * execution is not guaranteed at the time specifed.
   */
  public final void register(Object work, long intervalTime)
  {
    // The monitor thread holds this lock for its whole scan and releases it only inside wait, so
    // registry changes wait for a scan in progress to finish.
    synchronized (registeredObjects)
    {
      /* Start the Cycles of Work! */
      if (worker == null)
      {
        // worker is null before the first registration and after the last unregister, so each of
        // those points builds a fresh queue, pool and monitor.
        if (queueSize > 0)
          queue = new CoalesceQueue(queueSize);
        else
          queue = new CoalesceQueue();

        worker = new ThreadPoolWorker(queue);
        // The pool size comes from the inherited max threads setting.
        worker.setMaxThreads(getMaxThreads());

        ThreadGroup tg = (threadGroup != null) ? threadGroup : Thread.currentThread().getThreadGroup();
        worker.start(tg, getWorkerThreadName());

        // Initialize and start our Cycle Monitor thread.
        isAlive = true;
        // isAlive must be true before the thread starts, or the monitor loop would exit at once.
        cycleMonitor = new Thread(tg, this, getWorkerThreadName() + "_CycleMonitor");
        cycleMonitor.start();
      }

      // A Runnable is stored wrapped in Work, and the existing wrapper is reused so its running
      // state and completion time survive re-registration. Other objects are used as keys as they
      // are and go to the queue unwrapped.
      if (work instanceof Runnable)
        work = findWork((Runnable)work);

      // Check to see if this Work has already been registered.
      // If so, then we want to preserve the lastExecuteTicks.
      RegisteredObjectInfo roi = (RegisteredObjectInfo) registeredObjects.remove(work);
      // A new registration starts at -1, meaning due at once. Re-registering keeps the old enqueue
      // time, so changing only the interval does not trigger an extra immediate run.
      if (roi == null)
        roi = new RegisteredObjectInfo(intervalTime);
      else
        roi = new RegisteredObjectInfo(intervalTime, roi.lastExecuteTicks);

      registeredObjects.put(work, roi);
      // Wakes the sleeping monitor so a new or changed interval takes effect now instead of after
      // the current wait.
      registeredObjects.notifyAll();
    }
  }

  public final void unregister(Object work)
  {
    synchronized (registeredObjects)
    {
      // Remove from our object list.
      if (work instanceof Runnable)
        work = findWork((Runnable)work);

      registeredObjects.remove(work);
      
      // We are finished!  No more objects to register.
      if (registeredObjects.isEmpty())
      {
        // Setting isAlive to false before the interrupt makes the monitor loop end when it wakes.
        // Pending queued work is then dropped by the clear below.
        isAlive = false;
        if (cycleMonitor != null)
          cycleMonitor.interrupt();

        cycleMonitor = null;
        if (worker != null)
        {
          try
          {
            // The finally block nulls worker even if stop throws, so the next register still
            // builds a new pool.
            worker.stop();
          }
          finally
          {
            worker = null;
          }
        }
        if (queue != null)
          queue.clear();

        // With queue null, process throws NotRunningException until something is registered again.
        queue = null;
      }
      registeredObjects.notifyAll();
    }
  }
  
  /**
   * Does a linear scan, matching the wrapped runnable by identity. If nothing matches, it returns
   * a new Work, which unregister then fails to find. Both callers hold the registeredObjects lock.
   */
  private final Work findWork(Runnable r)
  {
    Enumeration e = registeredObjects.keys();
    while (e.hasMoreElements())
    {
      Object o = e.nextElement();
      if ((o instanceof Work) && ((Work)o).runnable == r)
        return (Work)o;
    }
    return new Work(r);
  }

////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////

  class RegisteredObjectInfo
  {
    /**
     * -1 means the object has never been enqueued, and run treats that as due immediately.
     */
    private final void init()
    {
      this.lastExecuteTicks = -1;
    }

    RegisteredObjectInfo(long cycleTime)
    {
      init();
      this.cycleTime = cycleTime;
    }

    RegisteredObjectInfo(long cycleTime, long lastExecuteTicks)
    {
      init();
      this.cycleTime = cycleTime;
      this.lastExecuteTicks = lastExecuteTicks;
    }

    /**
     * Interval in Clock ticks, shown as ms in spy. Zero or negative intervals are skipped by the
     * monitor and shown as n/a.
     */
    long cycleTime;
    /**
     * The tick at which the monitor last enqueued this object, which is not when it finished.
     */
    long lastExecuteTicks;
  }

  public final void process(Object o)
  {
    // Callable directly as well as from the monitor, but only while at least one object is
    // registered.
    if (queue == null)
      throw new NotRunningException();

    if (spyWorkEnabled && o!=null)
    {
      SpyWorkInfo info=null;
      synchronized(spyWorkMap)
      {
        // Statistics are keyed by toString, so different objects with equal strings share one
        // entry.
        String key=o.toString();
        info=(SpyWorkInfo)spyWorkMap.get(key);
        if(info==null)
        {
          info=new SpyWorkInfo();
          info.name=key;
          // Captured only on the first submission of each key, recording the call path that
          // submitted it.
          if(spyWorkStackTracesEnabled)
          {
            StringWriter sw=new StringWriter();
            Exception e=new Exception();
            e.printStackTrace(new PrintWriter(sw));
            info.stackTrace=sw.toString();
          }
          spyWorkMap.put(key,info);
        }
        else
        {
          // The entry is created with count 0, so count tallies the submissions after the first.
          info.count++;
          // Is 'now' particularly useful here? Would a delta since last be better?
          BAbsTime when=BAbsTime.now();
          
          if(info.count>1)
            info.totalMillisBtwnSubmits+=(when.getMillis()-info.last.getMillis());

          info.last=when;
        }        
      }

      // Only Runnables can be timed. A coalesceable item gets a wrapper that forwards its coalesce
      // key, so the queue still merges it as before.
      if (o instanceof Runnable)
      {
        if(o instanceof ICoalesceable)
          o=new SpyWorkWrapperCoaleasable((Runnable)o,info);
        else
          o=new SpyWorkWrapper((Runnable)o,info);
      }
    }

    queue.enqueue(o);
    
    // High-water mark of queue length, shown as MaxWorkWaitingInQueue.
    maxWorkInQueue = Math.max(maxWorkInQueue, queue.size());
  }

  // ---------------------------------------------------------------
  // Cycle Monitor
  // ---------------------------------------------------------------

  public final void run()
  {
    synchronized(registeredObjects)
    {
      while (isAlive)
      {
        try
        {
          long startTicks = Clock.ticks();
          long nextCycleTicks = -1;
          Enumeration enumeration = registeredObjects.keys();
          // Starts at 100 and drops to any shorter interval seen. It is the sleep used when no
          // object yields a due time.
          long minCycleTime = 100;
          while (enumeration.hasMoreElements())
          {
            Object o = enumeration.nextElement();
            RegisteredObjectInfo roi = (RegisteredObjectInfo) registeredObjects.get(o);
            if (roi.cycleTime <= 0) continue;
            minCycleTime = Math.min(roi.cycleTime, minCycleTime);
            long lastExecuteTicks = roi.lastExecuteTicks;
            
            // If already executing -- then skip this guy!
            if ((o instanceof Work) && ((Work)o).alive)
              continue;
            else if ((o instanceof Work))
              lastExecuteTicks = ((Work)o).lastExecuteTicks; // last execute time from ALL work.

            long now = Clock.ticks();
            // For Work, the check uses completion time. Example: cycleTime 1000, finished at tick
            // 5000, now 5600 gives 600 < 1000, so it is not due yet.
            if (lastExecuteTicks < 0 || (now - lastExecuteTicks) >= roi.cycleTime)
            {
              process(o);
              roi.lastExecuteTicks = now;
            }

            // Uses the enqueue time. Example: enqueued at 4800 with cycle 1000, and now is 5600,
            // so 4800 + 1000 - 5600 = 200 ticks remain.
            long thisTicksToNextCycle = (roi.lastExecuteTicks + roi.cycleTime) - now;
            if (nextCycleTicks < 0)
              nextCycleTicks = thisTicksToNextCycle;
            else
              nextCycleTicks = Math.min(nextCycleTicks, thisTicksToNextCycle);
          }

          // If nothing produced a due time, the thread sleeps minCycleTime. Otherwise it sleeps at
          // least 100, so items due in 40 and 300 ticks give a 100-tick sleep.
          if (nextCycleTicks < 0)
            nextCycleTicks = minCycleTime;
          else if (nextCycleTicks < 100)
            nextCycleTicks = 100;

          // Scan timing statistics for the spy overview; sleep time is the wait chosen for this
          // cycle.
          lastScanTicks = (Clock.ticks() - startTicks);
          minScanTicks = Math.min(lastScanTicks, minScanTicks);
          maxScanTicks = Math.max(lastScanTicks, maxScanTicks);
          sumScanTicks += lastScanTicks;

          lastSleepTicks = nextCycleTicks;
          sumSleepTicks += lastSleepTicks;
          numScans++;

          // Releases the lock while sleeping. notifyAll or an interrupt ends the wait early, and
          // the loop then rechecks isAlive.
          registeredObjects.wait(nextCycleTicks);
        }
        catch(InterruptedException ie)
        {
        }
        catch(Throwable t)
        {
          // Any other failure in a scan is printed, then the thread pauses 100 ticks so a
          // repeating error cannot spin the loop.
          t.printStackTrace();
          try
          {
            registeredObjects.wait(100);
          }
          catch(InterruptedException ie)
          {
          }
        }
      }

    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public Worker getWorker() { return worker; }

  /**
   * We override this startup functionality and start/stop the worker dynamically when
   * people push the cyclic methods.
   */
  protected void startWorker() {}
  protected void stopWorker() {}


  protected String getWorkerThreadName()
  {
    // The prefix names the pool threads and, with "_CycleMonitor" added, the monitor thread.
    if (threadNamePrefix != null)
      return threadNamePrefix;
    else
      return super.getWorkerThreadName();
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////
  
  public void spy(SpyWriter out) throws Exception
  {
    // Page rendering is delegated, and the cast fails unless the parent is a BNiagaraNetwork.
    SpyCyclicThreadPoolWorker spycyclic = new SpyCyclicThreadPoolWorker((BNiagaraNetwork)getParent());
    spycyclic.write(out);
  }
  
  public void spyRegisteredOverview(SpyWriter out)
  throws Exception
  {
    // Runs under the registry lock, so the figures match a single moment between scans.
    synchronized (registeredObjects)
    {
      out.startProps();
      out.trTitle("CyclicThreadPoolWorker", 2);
      
      int regObjectsSize = registeredObjects.size();
      int waitingInQueue = (queue == null) ? 0 : queue.size();
      out.prop("WorkWaitingInQueue", "" + waitingInQueue);
      out.prop("MaxWorkWaitingInQueue", "" + maxWorkInQueue);
      out.prop("RegisteredObjects", "" + regObjectsSize + " (see table below for complete listing)");
      out.prop("ScansCompleted", "" + numScans);
      out.prop("LastScanTicks", "" + lastScanTicks + " ms");
      out.prop("MinScanTicks",  "" + minScanTicks  + " ms");
      out.prop("MaxScanTicks",  "" + maxScanTicks  + " ms");
      // Averages appear only after the first scan; before it, Min/Max show the
      // Long.MAX_VALUE/MIN_VALUE starting values.
      if (numScans > 0)
      { double avgScanTicks = (double)sumScanTicks / (double)numScans;
        out.prop("AvgScanTicks",  "" + avgScanTicks  + " ms");
      }
      out.prop("LastSleepTicks", "" + lastSleepTicks + " ms");
      if (numScans > 0)
      { double avgSleepTicks = (double)sumSleepTicks / (double)numScans;
        out.prop("AvgSleepTicks",  "" + avgSleepTicks  + " ms");
      }

      out.endProps();
    }
  }

  // ---------------------------------------------------------------
  // spyRegisteredObjects
  // ---------------------------------------------------------------

  public void spyRegisteredObjects(SpyWriter out)
    throws Exception
  {
    // A six-column table is drawn only when something is registered. A tick stamp is shown as wall
    // time by subtracting its age: for a stamp 2000 ticks old, that is now minus 2 s.
    if (registeredObjects.size() > 0)
    {
      out.startTable(true);
      out.trTitle(new StringBuffer("Registered Objects: ").append(BAbsTime.make()).toString(), 6);
      out.w("<tr>").th("Object").th("CycleTime").th("LastCycleExecute").th("alive").th("lastWorkExecute").th("ticksBtwnExecutes").w("</tr>\n");
      Enumeration enumeration = registeredObjects.keys();
      BAbsTime nowTime = BAbsTime.now();
      long nowTicks = Clock.ticks();
      final BFacets milliseconds = BFacets.make("showMilliseconds", true);
      while (enumeration.hasMoreElements())
      {
        Object o = enumeration.nextElement();
        boolean isWork = (o instanceof Work);
        Work theWork = isWork ? (Work)o : (Work)null;
        RegisteredObjectInfo roi = (RegisteredObjectInfo) registeredObjects.get(o);
        out.tr(o.toString(),
               (roi.cycleTime > 0) ? ("" + roi.cycleTime + " ms") : "n/a",
               (roi.cycleTime > 0 && roi.lastExecuteTicks >= 0) ? BAbsTime.now().subtract(BRelTime.make(Clock.ticks()-roi.lastExecuteTicks)).toString(milliseconds) : "n/a",
               isWork ? "" + theWork.alive : "n/a",
               (isWork && theWork.lastExecuteTicks >= 0) ? BAbsTime.now().subtract(BRelTime.make(Clock.ticks()-theWork.lastExecuteTicks)).toString(milliseconds) : "n/a",
               (isWork && theWork.ticksBetweenExecutes >= 0) ? "" + theWork.ticksBetweenExecutes : "n/a");
      }
      out.endTable();

    }
  }
  
  public void spyWorker(SpyWriter out) throws Exception
  { super.spy(out); }
  
////////////////////////////////////////////////////////////////
// spyWorkInfo
////////////////////////////////////////////////////////////////

  public void spyWorkInfo(SpyWriter out)
  {
    out.startProps();

    // Check to see if spy work is even enabled
    out.prop("Spy Work: ", spyWorkEnabled ? "Enabled" : "Disabled");

    // With spy work disabled, spyWorkMap is null, so only the flag is written.
    if(!spyWorkEnabled)
    {
      out.endProps();  
      return;
    }

    String s = null;
    out.prop("Spy Work Limit: ", String.valueOf(spyWorkLimit));
    out.prop("Max Work Time: ", BRelTime.make(maxWorkTime));

    out.prop("Min Work Time: ", BRelTime.make(minWorkTime));

    out.prop("Max Work: ", maxWorkName);
    out.endProps();

    out.startTable(true);
    out.trTitle("Processed Work", 7);
    out.w("<tr>").thTitle("Index").thTitle("Name").thTitle("Count").
    thTitle("Last Submit").thTitle("Max").thTitle("Min").thTitle("Avg Millis Btwn Submits").
    w("</tr>");

    synchronized(spyWorkMap)
    {
      Iterator i = spyWorkMap.keySet().iterator();
      int j=0;
      while(i.hasNext())
      {
        j++;
        s=(String)i.next();
        SpyWorkInfo info=(SpyWorkInfo)spyWorkMap.get(s);
        String process = s;
        if (spyWorkStackTracesEnabled)
        {
          StringBuffer sb = new StringBuffer();
          // link to the stack trace by this work's position in the list
          sb.append("<a href='spy:/niagaraNetwork/").append("threadPoolWorker").append("/")
            .append("work").append("/stack")
              .append(j).append("'>").append(s).append("</a>");
          process = sb.toString();
        }

        out.tr(String.valueOf(j), process, String.valueOf(info.count), info.last.toTimeString(
          BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)), BRelTime.make(info.max),
          BRelTime.make(info.min), (info.count > 0) ? String.valueOf(info.totalMillisBtwnSubmits / info.count) : "-");
      }
    }
    out.endTable();
  }

////////////////////////////////////////////////////////////////
// spyWorkStackTrace
////////////////////////////////////////////////////////////////

  public void spyWorkStackTrace(int n, SpyWriter out)
  {
    SpyWorkInfo info = null;

    // Find the appropriate stack trace string and print it out.
    synchronized(spyWorkMap)
    {
      // n is the 1-based row position from spyWorkInfo. Nothing is written when stack traces are
      // off or n exceeds the map size.
      if (spyWorkStackTracesEnabled && n <= spyWorkMap.size())
        info = (SpyWorkInfo) spyWorkMap.values().toArray()[n-1];
    }

    if (info != null)
    {
      out.startProps().prop("Spy Work Name: ", info.name).endProps();
      out.w("<p>This is the stack trace when the Work was submitted. It's not an error...");
      out.w("<hr><pre>");
      out.w(info.stackTrace);
      out.w("</pre>");
    }
  }
  
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  static String maxWorkNameOf(BCyclicThreadPoolWorker worker)
  {
    // Gives same-package code the name of the slowest spied work so far.
    return worker.maxWorkName;
  }

  /**
   * Equality and hash follow the wrapped runnable, so the registry holds one Work per runnable.
   * The runnable is also the coalesce key, and coalesce returns the incoming item.
   */
  static class Work
    implements Runnable, ICoalesceable
  {
    private final void init()
    {
      alive = false;
      lastExecuteTicks = -1;
      ticksBetweenExecutes = -1;
    }

    Work(Runnable r)
    {
      init();
      this.runnable = r;
    }

    /**
     * The finally block runs even when the runnable throws. This clears alive so the monitor can
     * enqueue it again, and stamps the completion tick used for the next due check.
     */
    public void run()
    {
      try
      {
        alive = true;
        runnable.run();
      }
      finally
      {
        alive = false;
        long now = Clock.ticks();
        ticksBetweenExecutes = now - lastExecuteTicks;
        lastExecuteTicks = now;
      }
    }

    public boolean equals(Object o)
    {
      if (o instanceof Work)
        return (runnable == ((Work)o).runnable);
      else
        return false;
    }

    public int hashCode()
    {
      return runnable.hashCode();
    }

    public String toString()
    {
      return runnable.toString();
    }

    public Object getCoalesceKey()
    { return runnable; }
    
    public ICoalesceable coalesce(ICoalesceable ic)
    { return ic; }

    Runnable runnable;
    /**
     * Written by pool threads and read by the monitor thread, hence volatile.
     */
    volatile boolean alive;
    volatile long lastExecuteTicks;
    long ticksBetweenExecutes;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  Hashtable registeredObjects;
  String threadNamePrefix;
  ThreadGroup threadGroup;
  /**
   * Capacity passed to CoalesceQueue; zero or less selects its no-argument constructor.
   */
  int queueSize;

  /**
   * worker, queue and cycleMonitor are non-null only between the first register and the last
   * unregister.
   */
  ThreadPoolWorker worker;
  Queue queue;
  boolean isAlive;
  Thread cycleMonitor;

  long lastScanTicks = 0L;
  /**
   * The extreme starting values let the first scan set both the minimum and the maximum.
   */
  long minScanTicks  = Long.MAX_VALUE;
  long maxScanTicks  = Long.MIN_VALUE;
  long sumScanTicks  = 0L;
  long numScans      = 0L;
  long lastSleepTicks= 0L;
  long sumSleepTicks  = 0L;

  /**
   * Only init resets this, so it persists across teardowns.
   */
  int maxWorkInQueue = 0;
  
////////////////////////////////////////////////////////////////
// Spy work
////////////////////////////////////////////////////////////////

  private Map spyWorkMap;
  /**
   * Fastest and slowest single spied execution in ticks, plus the slowest one's name, updated by
   * pool threads.
   */
  private volatile long maxWorkTime;
  private volatile long minWorkTime;
  private volatile String maxWorkName;

  /**
   * Used only for Runnables that are ICoalesceable, which process checks, so the cast in
   * asCoalesceable holds.
   */
  private class SpyWorkWrapperCoaleasable
    extends SpyWorkWrapper
    implements ICoalesceable
  {
    private SpyWorkWrapperCoaleasable(Runnable r,SpyWorkInfo info)
    {
      super(r,info);
    }
    
    public Object getCoalesceKey()
    { return asCoalesceable().getCoalesceKey(); }
    
    public ICoalesceable coalesce(ICoalesceable ic)
    { return asCoalesceable().coalesce(ic); }

    private final ICoalesceable asCoalesceable()
    { return (ICoalesceable) r; }
  }

  private class SpyWorkWrapper
    implements Runnable
  {
    private SpyWorkWrapper(Runnable r,SpyWorkInfo info)
    {
      this.r=r;
      this.info=info;
    }
    /**
     * Timing is recorded in finally, so failing work counts too. Each result updates both the
     * per-key and the component-wide min and max.
     */
    public void run()
    {
      long startTime=Clock.ticks();
      try
      {
        r.run();
      }
      finally
      {
        long elapsed=Clock.ticks()-startTime;
        if(elapsed>info.max)
          info.max=elapsed;
        if(elapsed<info.min)
          info.min=elapsed;
        if(elapsed>maxWorkTime)
        {
          maxWorkTime=elapsed;
          maxWorkName=r.toString();
        }
        if(elapsed<minWorkTime) minWorkTime=elapsed;
      }
    }
    public String toString()
    { return r.toString(); }
    public int hashCode()
    { return r.hashCode(); }
    /**
     * Equality, hash and string all delegate to the wrapped runnable.
     */
    public boolean equals(Object o)
    {
      if(o==null) return(false);
      if(r==null) return(false);
      return(r.equals(o));
    }
    protected Runnable r;
    private SpyWorkInfo info;
  }

  /**
   * One per toString key. min starts at Long.MAX_VALUE so the first timing sets it, and last
   * starts at the creation time.
   */
  private static class SpyWorkInfo
  {
    private final void init()
    {
      max      =0l;
      min      =Long.MAX_VALUE;
      last     =BAbsTime.now();
      count    =0l;
      stackTrace = "";
    }
    
    private SpyWorkInfo() 
    { init(); }

    private String name;
    private long   count;
    private BAbsTime last;
    private long totalMillisBtwnSubmits;
    private volatile long max;
    private volatile long min;
    private String stackTrace;
  }
  
  /**
   * Called by every constructor. spyWorkMap is created only when spy work is enabled; process and
   * spyWorkInfo check that flag before using it.
   */
  private final void init()
  {
    registeredObjects = new Hashtable();
    queueSize = Integer.getInteger("niagara.network.workerPool.queueSize", 150000).intValue();

    lastScanTicks = 0L;
    minScanTicks  = Long.MAX_VALUE;
    maxScanTicks  = Long.MIN_VALUE;
    sumScanTicks  = 0L;
    numScans      = 0L;
    lastSleepTicks= 0L;
    sumSleepTicks  = 0L;
    maxWorkInQueue = 0;

    spyWorkMap = spyWorkEnabled?new SpyWorkMap():null;
    maxWorkTime = 0L;
    minWorkTime = Long.MAX_VALUE;
    maxWorkName = " - ";
  }
  
  /**
   * Keeps insertion order and drops the oldest entry once the size exceeds spyWorkLimit; with the
   * default 1000, the 1001st distinct key evicts the first.
   */
  private static class SpyWorkMap extends LinkedHashMap
  {
    protected boolean removeEldestEntry(Map.Entry eldest)
    {
      boolean remove=false;
      if(size()>spyWorkLimit)
        remove=true;
      return remove;
    }
  }  

  /**
   * These system properties are read once, at class load; changing them later has no effect.
   */
  private static boolean spyWorkEnabled = Boolean.getBoolean("niagara.network.spywork");
  private static long    spyWorkLimit = Long.getLong("niagara.network.spywork.limit", 1000).longValue();
  private static boolean spyWorkStackTracesEnabled = Boolean.getBoolean("niagara.network.spywork.stacktrace");
}
