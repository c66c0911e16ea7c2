package com.tridium.sys.engine;

import com.tridium.sys.Nre;
import com.tridium.sys.resource.ResourceReport;

import java.text.DecimalFormat;
import java.util.Iterator;

import javax.baja.log.Log;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

/**
 * Runs the station's control engine on one daemon thread: timer tickets in three queues by delay,
 * async actions, link activation and lifecycle callbacks over the component tree.
 */
public class EngineManager {

  // Statistics
  private long startTicks;                                      // Ticks when engine was started.
  /**
   * Volatile because spy pages and getCycles() read it from other threads; the thread sleeping
   * engineSleepPeriod and skipping while suspended does not count.
   */
  private volatile int scanCount;                               // Scan count
  /**
   * Only declared and not read or written in this class.
   */
  private int ticketScanCount;
  private long totalTicksInsideScan;                            // Ticks interally processing scan.
  /**
   * With deltaTicksInsideScan this gives a window of 10 scans, updated only when scanCount is a
   * multiple of 10.
   */
  private long lastTotalTicksInsideScan;                        // Value of totalTicksInsideScan from 10 scans ago.
  private long deltaTicksInsideScan;                            // Ticks interally processing since last 10 scans.
  private long peakTicksInsideScan;                             // Largest number of ticks interally processing for a single scan.
  private boolean suspended;                                    // Has the engine been suspended

  // Current State
  private ActionQueue actionQueue;                              // Action invocations that are async (each event may be coalesced)
  /**
   * enqueueAction compares against this and currentAction so an action cannot requeue itself while
   * it runs.
   */
  private BComponent currentComponent;                          // Component with action being processed (used to prevent reentrancy)
  private Action currentAction;                                 // Action be processed (see currentComponent)
  /**
   * Set in the constructor and updated only when a warp over the tolerance is detected, so small
   * drift builds up against a fixed baseline.
   */
  private long lastMillisVsTicksDelta;                          // Last value of millisVsTicksDelta

  // Schedule info
  public TicketQueue shortTimers;                               // Queue of Clock.Tickets which have times of less than 2100 millis
  /**
   * Tickets at or above shortTimerThreshold and below mediumTimerThreshold.
   */
  public TicketQueue mediumTimers;                              // Queue of Clock.Tickets which have times of less than 61000 millis, and greater than 2100 millis
  /**
   * Tickets at or above mediumTimerThreshold, for example a 5 minute period.
   */
  public TicketQueue longTimers;                                // Queue of Clock.Tickets which have times greater than 61000 millis

  // Static
  static DecimalFormat timeFormat = new DecimalFormat("#.000 ms");
  /**
   * Shared with EngineUtil, so link and callback failures log to "sys.engine" too.
   */
  public static final Log log = Log.getLog("sys.engine");

  /** Sleep period in millis in between execute() calls */
  public static long engineSleepPeriod = 20L;

///////////////////////////////////////////////////////////////////////////
// Start/Stop
///////////////////////////////////////////////////////////////////////////

  /** Start the component and execute all links which are not marked noRun. */
  public void start(BComponent c)
  {
    // A component must already be marked running before its links and callbacks are driven, or it
    // throws IllegalStateException.
    if (!c.isRunning()) throw new IllegalStateException();

    // Links activate before started() so the component can see live links in its callback.
    activateLinks(c);        // activate all links under c

    EngineUtil.started(c);   // send started callback

    // proceed for all children
    SlotCursor cur = c.getProperties();
    // Child components flagged noRun on this parent stay unstarted, and so does their whole
    // subtree.
    while (cur.nextComponent())
    {
      if (!Flags.isNoRun(c, cur.property()))
       cur.get().asComponent().start();
    }

    // Sent only after every child subtree has started.
    EngineUtil.descendantsStarted(c);  // send done callback
  }

  private final void activateLinks(BComponent c)
  {
    SlotCursor cur = c.getProperties();
    while (cur.nextObject())
    {
      BObject obj = cur.get();
      if (obj instanceof BLink)
        EngineUtil.activate((BLink)obj);
    }
  }

  /** Stop the component */
  public void stop(BComponent c)
  {
    // The reverse of start: the component must already be marked not running.
    if (c.isRunning()) throw new IllegalStateException();

    // Links deactivate before stopped(), in the same order as start.
    deactivateLinks(c);        // deactivate all links under c

    EngineUtil.stopped(c);   // send stopped callback

    // proceed for all children
    SlotCursor cur = c.getProperties();
    // Unlike start, every child is stopped whatever its noRun flag, so noRun children that never
    // started also get stop().
    while (cur.nextComponent())
      cur.get().asComponent().stop();

    EngineUtil.descendantsStopped(c);  // send done callback
  }

  private final void deactivateLinks(BComponent c)
  {
    SlotCursor cur = c.getProperties();
    while (cur.nextObject())
    {
      BObject obj = cur.get();
      if (obj instanceof BLink)
        EngineUtil.deactivate((BLink)obj);
    }
  }

  /** Callback to the entire station component tree that started() occured. */
  public void stationStarted(BComponent c)
  {
    // Preorder: a parent gets the callback before its children. No running check is made.
    EngineUtil.stationStarted(c);

    // traverse all my kids
    SlotCursor cur = c.getProperties();
    while (cur.nextComponent())
      stationStarted(cur.get().asComponent());
  }

  /** Callback to the entire station component tree that we have achieved steady state. */
  public void atSteadyState(BComponent c)
  {
    // A non-running component is logged and skipped with its whole subtree.
    if (!c.isRunning())
    {
      log.warning("Not running: " + c);
      return;
    }

    EngineUtil.atSteadyState(c);

    // traverse all my kids
    SlotCursor cur = c.getProperties();
    while (cur.nextComponent())
      atSteadyState(cur.get().asComponent());
  }

///////////////////////////////////////////////////////////////////////////
// Engine Thread
///////////////////////////////////////////////////////////////////////////

  class EngineThread extends Thread
  {
    public EngineThread()
    {
      // Daemon thread in the Nre main group, so it does not keep the VM alive.
      super(Nre.mainThreadGroup, "Nre:Engine");
      this.setDaemon(true);
    }

    public void run()
    {
      // Runs for the life of the VM; a Throwable from one scan is logged and the loop goes on.
      for (;;)
      {
        try
        {
          // main thread loop sleeps, then gets work
          Thread.sleep(engineSleepPeriod);
          // While suspended the loop keeps sleeping but does no work, so scanCount stops counting.
          if (suspended) continue;
          execute();
        }
        catch(Throwable e) { log.error("Error in run", e); }
      }
    }
  }


  /**
   * execute() is the main engine thread event loop.
   * This is the bulk of our main engine thread.
   * Repeatedly sleep and execute.
   */
  void execute()
  {
    // Only the work below is timed; the sleep is not counted in scan statistics.
    long s = Clock.ticks();
    // Clock change is checked before the timers so tickets see the warp before they fire.
    checkIfSystemClockChanged();   // Check and handle if the system clock was changed
    shortTimers.check();           // Check and handle short scheduled actions
    mediumTimers.check();          // Check and handle medium scheduled action
    longTimers.check();            // Check and handle long scheduled action
    checkAsyncActions();           // Check and handle async actions
    long e = Clock.ticks();

    // update statistics
    long delta = e-s;
    // delta is in ticks; Clock ticks are treated as milliseconds in the reports.
    if (delta > peakTicksInsideScan) peakTicksInsideScan = delta;
    totalTicksInsideScan += delta;
    scanCount++;
    // Every 10th scan deltaTicksInsideScan becomes the work of the last 10 scans, e.g. totals 5000
    // then 5120 give 120.
    if (scanCount % 10 == 0)
    {
      deltaTicksInsideScan = totalTicksInsideScan - lastTotalTicksInsideScan;
      lastTotalTicksInsideScan = totalTicksInsideScan;
    }
  }

  /**
   * Milliseconds. Both the sampling limit and the smallest warp that counts as a clock change.
   */
  private static final int SYSTEM_CLOCK_CHANGE_TOLERANCE = 1000;

  /**
   * Check if the system clock was modified.  We compare the current
   * difference between ticks and millis with the last recorded one.
   * A sudden change between the two implies that the system clock
   * was changed.
   */
  private final void checkIfSystemClockChanged()
  {
    // A zero warp means no change or a sample that could not be used.
    long delta = getSystemClockWarp();
    if (delta != 0)
    {
      log.warning("System clock modified: " + delta + "ms");
      // Delta is signed: positive when the millis vs ticks gap grew.
      clockChanged(Sys.getStation(), BRelTime.make(delta));
    }
  }

  /**
   * Return the absolute delta between millis and ticks.
   * Return 0 if we can't acquire an adequate sample (sampling took
   * longer than SYSTEM_CLOCK_CHANGE_TOLERANCE).
   */
  private final long getMillisVsTicksDelta()
  {
    // Millis is read between two tick reads so a slow sample (thread preempted) can be spotted and
    // thrown away.
    long startTicks = Clock.ticks();
    long m = Clock.millis();
    long endTicks = Clock.ticks();
    // A sample that took longer than the tolerance returns 0, which callers read as "no sample".
    if (endTicks - startTicks > SYSTEM_CLOCK_CHANGE_TOLERANCE)
      return 0;
    // Absolute value, so a change that flips the gap's sign is measured as a change in size only.
    long d = endTicks-m;
    return d >= 0 ? d : -d;
  }

  /**
   * Return the amount of warp that the system clock was adjusted by.
   * If delta from the last update is less than SYSTEM_CLOCK_CHANGE_TOLERANCE
   * then we return 0 to avoid false positives.
   */
  private final long getSystemClockWarp()
  {
    long currentDelta = getMillisVsTicksDelta();
    if (currentDelta == 0) return 0L;              // no usable sample
    // For example a last gap of 500 and a current one of 3700 gives a 3200 ms warp; 800 would give
    // 0.
    long warp = currentDelta - lastMillisVsTicksDelta;
    if (Math.abs(warp) < SYSTEM_CLOCK_CHANGE_TOLERANCE)
      return 0L;
    // The baseline moves only on a reported warp, so repeated small steps add up until they cross
    // the tolerance.
    lastMillisVsTicksDelta = currentDelta;
    return warp;
  }

  /**
   * Schedule short term action
   */
  public NClockTicket schedule(BComponent component, BRelTime delay, Action action, BValue arg)
  {
    // Every schedule method needs a running component, a non-null action and a positive time.
    if (!component.isRunning()) throw new NotRunningException();
    if (action == null) throw new NullPointerException("Null action");
    long ms = delay.getMillis();
    if (ms <= 0) throw new IllegalArgumentException("time <= 0");

    // schedule in ticks by calculating expiration time
    NClockTicket ticket = new NClockTicket(component, action, arg);
    // Sign encodes the clock: a negative nextUpdate is an expiry in ticks, so wall-clock changes
    // do not move it.
    ticket.nextUpdate = -(Clock.ticks()+ms);  // negative means compare with ticks
    ticket.period = 0;                        // period of zero means single shot
    enqueueTicket(ticket);
    return ticket;
  }

  /**
   * Schedule time oriented action
   */
  public NClockTicket schedule(BComponent component, BAbsTime time, Action action, BValue arg)
  {
    if (!component.isRunning()) throw new NotRunningException();
    if (action == null) throw new NullPointerException("Null action");
    long ms = time.getMillis();
    if (ms <= 0) throw new IllegalArgumentException("time <= 0");

    // schedule in millis at our given time
    NClockTicket ticket = new NClockTicket(component, action, arg);
    // A positive nextUpdate is a wall-clock time in millis, so a clock change moves when it fires.
    ticket.nextUpdate = ms;    // positive means compare with millis
    ticket.period = 0;         // period of zero means single shot
    enqueueTicket(ticket);
    return ticket;
  }

  /**
   * Schedule short term action periodic action (tick oriented)
   */
  public NClockTicket schedulePeriodically(BComponent component, BRelTime period, Action action, BValue arg)
  {
    if (!component.isRunning()) throw new NotRunningException();
    if (action == null) throw new NullPointerException("Null action");
    long ms = period.getMillis();
    if (ms <= 0) throw new IllegalArgumentException("period <= 0");

    // schedule in ticks by calculating expiration time
    NClockTicket ticket = new NClockTicket(component, action, arg);
    ticket.nextUpdate = -(Clock.ticks()+ms);  // negative means compare with ticks
    ticket.period = ms;                       // non-zero period
    enqueueTicket(ticket);
    return ticket;
  }

  /**
   * Schedule time oriented periodic action
   */
  public NClockTicket schedulePeriodically(BComponent component, BAbsTime start, BRelTime period, Action action, BValue arg)
  {
    if (!component.isRunning()) throw new NotRunningException();
    if (action == null) throw new NullPointerException("Null action");
    // A start in the past is accepted; only start <= 0 is rejected.
    long fire = start.getMillis();
    long ms = period.getMillis();
    if (fire <= 0) throw new IllegalArgumentException("start <= 0");
    if (ms <= 0) throw new IllegalArgumentException("period <= 0");

    // schedule in millis at our given time
    NClockTicket ticket = new NClockTicket(component, action, arg);
    ticket.nextUpdate = fire;  // positive means compare with millis
    ticket.period = ms;        // non-zero period
    enqueueTicket(ticket);
    return ticket;
  }

  /**
   * Enqueue a ticket based on its time delay.
   */
  void enqueueTicket(NClockTicket t)
  {
    long period = t.period;
    // A single shot (period 0) is sorted by time left at enqueue, so an absolute time 10 minutes
    // off goes to longTimers.
    if (period<=0) period = t.millisLeft();
    // Changing these statics only affects tickets enqueued afterwards; queued tickets stay where
    // they are.
    if (period < shortTimerThreshold)
      shortTimers.enqueue(t);
    else if (period < mediumTimerThreshold)
      mediumTimers.enqueue(t);
    else
      longTimers.enqueue(t);
  }

  /**
   * Threshold in millis between short timers and medium timers.
   */
  public static long shortTimerThreshold = 2100L;

  /**
   * Threshold in millis between medium timers and long timers.
   */
  public static long mediumTimerThreshold = 61000L;

  /**
   * Clock has been warped, walk the tree and call clockChange().
   */
  public void clockChanged(BComponent c, BRelTime delta)
  {
    // A Throwable anywhere stops the rest of the walk and is printed, not logged.
    try
    {
      // A null station (not a station VM) makes the whole walk a no-op.
      if (c == null) return;
      EngineUtil.clockChanged(c, delta);
      SlotCursor cur = c.getProperties();
      while (cur.nextComponent())
        clockChanged(cur.get().asComponent(), delta);
    }
    catch (Throwable e) { e.printStackTrace(); }
  }

///////////////////////////////////////////////////////////////////////////
// Async Action Queue
///////////////////////////////////////////////////////////////////////////

  /**
   * Enqueue an action on the async queue which will be processed
   * later in the main engine thread by checkAsyncActions
   */
  public void enqueueAction(BComponent component, Action action, BValue arg)
  {
    // Locked on actionQueue because callers can be any thread and checkAsyncActions swaps the
    // queue on the engine thread.
    synchronized(actionQueue)
    {
      // check for reentrancy...
      if (component == currentComponent && action == currentAction) return;
      // Any coalescing of duplicates is left to ActionQueue.
      actionQueue.enqueue(component, action, arg);
    }
  }

  /**
   * Check for any pending async action on
   * the action queue and invoke in this thread.
   */
  void checkAsyncActions()
  {
    // dequeue the head of the queue (if any)
    ActionQueue.Entry head = null;
    // The whole list is taken under the lock and then run without it, so actions queued meanwhile
    // wait for the next scan.
    synchronized(actionQueue) { head = actionQueue.reset(); }

    // while we have actions, invoke them
    while (head != null)
    {
      // set the currently processing state
      currentComponent = head.component;
      // These fields are written without the lock, so enqueueAction may see a stale pair.
      currentAction    = head.action;

      // invoke the action
      EngineUtil.doInvoke(head.component, head.action, head.arg, null);

      // get next and clear original next (for marking that
      // this entry is not in the list anymore)
      ActionQueue.Entry entry = head;
      head = head.next;
      // The next link is cleared after the invoke because a null next marks the entry as out of
      // the list.
      entry.next = null;
    }

    // reset processing state
    currentComponent = null;
    currentAction    = null;
  }

///////////////////////////////////////////////////////////////////////////
// State
///////////////////////////////////////////////////////////////////////////

  /**
   * Suspend the engine.
   */
  public void suspend()
  {
    suspended = true;
  }

  /**
   * Resume the engine.
   */
  public void resume()
  {
    suspended = false;
  }

  /**
   * Cycles processed (not including suspended cycles)
   */
  public int getCycles() { return scanCount; }

  /**
   * Total ticks spent working in the scan cycle (does not include
   * ticks spent sleeping)
   */
  public long getTotalTicksInsideCycle() { return totalTicksInsideScan; }

  /**
   * Average millis per cycle over last 10 cycles
   */
  public float getAvgerageTicks()
  {
    // Ticks over the last 10 scans divided by 10; stays 0 until the 10th scan.
    return (float)(deltaTicksInsideScan / 10d);
  }

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  /**
   * Construction.
   */
  public EngineManager()
  {
    // Queues must exist before the thread starts, and the clock baseline must be set before the
    // first scan compares it.
    initialize();
    startTicks = Clock.ticks();
    lastMillisVsTicksDelta = getMillisVsTicksDelta();
    new EngineThread().start();
  }

  /**
   * Initialize or re-initialize
   */
  private final void initialize()
  {
    lastTotalTicksInsideScan = 0L;
    deltaTicksInsideScan = 0L;
    peakTicksInsideScan = 0L;
    suspended = false;
    actionQueue = new ActionQueue();
    shortTimers  = new TicketQueue(100,   1000);
    mediumTimers = new TicketQueue(1000, 10000);
    longTimers   = new TicketQueue(1000, 30000);
  }

///////////////////////////////////////////////////////////////////////////
// Utils
///////////////////////////////////////////////////////////////////////////

  static String timeStr(long l)
  {
    return l+"ms [" + BRelTime.toString(l) + "]";
  }

///////////////////////////////////////////////////////////////////////////
// Resources
///////////////////////////////////////////////////////////////////////////

  /**
   * Report the engine resources.
   */
  public void reportResources(ResourceReport res)
  {
    // With scanCount 0 this is NaN; run near 0 gives an unbounded usage.
    double avg = totalTicksInsideScan/(double)scanCount;
    double last10 = deltaTicksInsideScan/10.0;
    double run = Clock.ticks()-startTicks;
    // Percent of uptime spent working, e.g. 3000 of 60000 ticks gives 5%.
    double usage = totalTicksInsideScan / run * 100d;
    res.put("engine.scan.lifetime",      timeFormat.format(avg));
    res.put("engine.scan.peak",          timeFormat.format(peakTicksInsideScan));
    res.put("engine.scan.recent",        timeFormat.format(last10));
    res.put("engine.scan.usage",         (int)usage+"%");
    res.put("engine.queue.shortTimers",  shortTimers.size + " (Peak " + shortTimers.peak + ')');
    res.put("engine.queue.mediumTimers", mediumTimers.size + " (Peak " + mediumTimers.peak + ')');
    res.put("engine.queue.longTimers",   longTimers.size + " (Peak " + longTimers.peak + ')');
    res.put("engine.queue.actions",      actionQueue.size() + " (Peak " + actionQueue.peak()+')');
  }

///////////////////////////////////////////////////////////////////////////
// Spy Support
///////////////////////////////////////////////////////////////////////////

  public void postInit()
  {
    SummaryPage docPage = new SummaryPage();
    Nre.spySysManagers.add("engineManager", docPage);
    docPage.add("shortTimers",  new TicketQueuePage(shortTimers));
    docPage.add("mediumTimers", new TicketQueuePage(mediumTimers));
    docPage.add("longTimers",   new TicketQueuePage(longTimers));
    docPage.add("asyncQueue",   new AsyncQueuePage());
    docPage.add("hogs",         new HogsPage());
  }

  public class SummaryPage extends SpyDir
  {
    public void write(SpyWriter out)
      throws Exception
    {
      double avg = totalTicksInsideScan/(double)scanCount;
      double last10 = deltaTicksInsideScan/10.0;
      // Copied to locals because the engine thread can change them while the page is written.
      BComponent component = currentComponent;
      Action action = currentAction;

      out.startProps();
        out.prop("atSteadyState",         Sys.atSteadyState());
        out.prop("suspended",             suspended+"");
        out.prop("scanCount",             scanCount+"");
        out.prop("runtime",               timeStr(Clock.ticks()-startTicks));
        out.prop("totalTicksInsideScan",  timeStr(totalTicksInsideScan));
        out.prop("averageTime/scan",      avg + "ms");
        out.prop("averageTimeLast10Scan", last10+ "ms");
        out.prop("peakScanTime",          peakTicksInsideScan+ "ms");
      out.trTitle("Actions", 2);
        out.prop("currentComponent",  component==null? "null": component.toDebugString());
        out.prop("currentAction",     action);
        out.prop("<a href='" + out.href("asyncQueue") + "'>Async Action Queue</a>", actionQueue.size() + " (Peak " + actionQueue.peak() + ')');
        out.prop("<a href='" + out.href("hogs") +"'>Engine Hogs</a>", "");
      out.trTitle("Short Timers (" + shortTimerThreshold + "ms or less)", 2);
        shortTimers.writeSummary(out, "shortTimers");
      out.trTitle("Medium Timers (" + shortTimerThreshold + "ms to " + mediumTimerThreshold + "ms)", 2);
        mediumTimers.writeSummary(out, "mediumTimers");
      out.trTitle("Long Timers (" + mediumTimerThreshold  + "ms or greater)", 2);
        longTimers.writeSummary(out, "longTimers");
      out.endProps();
    }
  }

  public class TicketQueuePage extends Spy
  {
    TicketQueuePage(TicketQueue q) { this.q = q; }

    public void write(SpyWriter out)
      throws Exception
    {
      NClockTicket ticket = q.head;
      long now = Clock.millis();
      long ticks = Clock.ticks();

      out.startTable(true);
        out.trTitle("Timer Clock.Ticket Queue: " + BAbsTime.make(), 6);
        out.w("<tr>").th("Mode").th("Next Update").th("Period").th("Component").th("Action").th("ActionArg").w("</tr>\n");

        int count = 0;
        while (ticket != null)
        {
          long millisLeft = ticket.millisLeft();
          // Output stops after 1000 rows so a huge queue cannot flood the page.
          if (++count > 1000) { out.tr("more...", "", "", "", "", ""); break; }
          out.tr(ticket.nextUpdate < 0 ? "ticks" : "millis",
                 timeStr(millisLeft),
                 ticket.period + "",
                 ticket.component.toDebugString(),
                 ticket.action,
                 ticket.arg);
          ticket = ticket.next;
        }
      out.endTable();
    }

    TicketQueue q;
  }

  public class AsyncQueuePage extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      out.startTable(true);
        out.trTitle("Async Action Queue", 2);
        out.w("<tr>").th("Component").th("Action").w("</tr>\n");
        // The lock is held for the whole listing, so the engine cannot swap the queue during it;
        // queue size is capped at 1000 rows.
        synchronized(actionQueue)
        {
          int count = 0;
          for(Iterator it = actionQueue.iterator();  it.hasNext(); )
          {
            if (++count > 1000) { out.tr("more...", ""); break; }
            ActionQueue.Entry entry = (ActionQueue.Entry)it.next();
            out.tr(entry.component.toDebugString(), entry.action);
          }
        }
      out.endTable();
    }
  }

  public class HogsPage extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      BStation root = Sys.getStation();
      if (root == null) { out.w("Not station VM"); return; }

      // sort all components by their hog time
      BComponent[] all = root.getComponentSpace().getAllComponents();
      Long[] hogTicks = new Long[all.length];
      // One shared instance so the loop below can stop on reference equality at the first
      // component with no hog value.
      Long def = new Long(0L);
      for (int i=0; i<all.length; ++i)
      {
        hogTicks[i] = (Long)all[i].fw(22);
        if (hogTicks[i] == null) hogTicks[i] = def;
      }
      // Sorted largest first, with all[] reordered to match.
      SortUtil.sort(hogTicks, all, false);

      // print the table - the first 100 (or less) that have hog values
      out.startTable(true);
        out.trTitle("Engine Hogs", 4);
        out.w("<tr>").th("Rank").th("Component").th("Type").th("Total Time").w("</tr>\n");
        for (int i=0; i<100 && i<all.length; ++i)
        {
          BComponent c = all[i];
          if (hogTicks[i] == def) break;
          long total = hogTicks[i].longValue();
          // Stored hog time is divided by 1000000 before display as ms, so it is taken to be
          // nanoseconds.
          out.tr(i+"", c.toPathString(), c.getType(), timeStr(total/1000000L));
        }
      out.endTable();
    }
  }

}
