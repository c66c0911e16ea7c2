/*
 * Records, only while the "schedule.scheduleManager" log is at trace level, a stack trace and
 * timestamp for each runnable passed to enqueueSpy and dequeueSpy, and shows them as spy pages.
 * enqueueSpy puts an open TimedStackTrace into stacks keyed by the runnable's toString; dequeueSpy
 * takes it out, stamps a close trace and time, moves it into closedStacks and tracks the
 * longest-running record. The constructor registers SummaryPage under "scheduleManager", which
 * links to ClosedSpy, StandardOutStarter and per-entry RemoveSpy pages. The hooks and pages share
 * the maps and the count, totalCount and greatest fields.
 */
package com.tridium.schedule;

import com.tridium.sys.Nre;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.baja.log.Log;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;

public class ScheduleSpyManager
{
  private static Log LOG = Log.getLog("schedule.scheduleManager");

  /**
   * Key for both maps, so two runnables with the same toString share one entry and a later enqueue
   * replaces the earlier trace; a null runnable fails here.
   */
  public static String getId(Runnable runnable)
  {
    return ""+runnable.toString();
  }

  public void enqueueSpy(Runnable runnable)
  {
    // Counts and traces cover only the time trace logging was on; every hook returns at once
    // otherwise.
    if (!LOG.isTraceOn()) return;

    // count is the number of enqueues not yet matched by a dequeue; totalCount counts all enqueues
    // and, once it reaches Long.MAX_VALUE, restarts from count instead of overflowing.
    count++;
    if (Long.MAX_VALUE > totalCount) totalCount++;
    else totalCount = count;

    try
    {
      // Throwing and catching an exception captures the caller's stack at enqueue time without
      // printing anything.
      throw new Exception("EnqueueStackTrace");
    }
    catch (Exception e)
    {
      TimedStackTrace sp = new TimedStackTrace(e, runnable);
      // count still rises when an existing key is replaced, so count can exceed the map size;
      // SummaryPage shows that gap as the acknowledged count.
      stacks.put( getId(runnable), sp );
    }
  }

  public void dequeueSpy(Runnable runnable)
  {
    if (!LOG.isTraceOn()) return;

    // With no open entry, such as a runnable enqueued before trace was turned on or one already
    // acknowledged, count is left unchanged and a fresh record with a null open trace is made, so
    // its delta is near zero.
    TimedStackTrace sp = (TimedStackTrace)stacks.remove(getId(runnable));
    if (sp != null) count--;
    else sp = new TimedStackTrace(null, runnable);
    try
    {
      throw new Exception("DequeueStackTrace");
    }
    catch (Exception e)
    {
      sp.setClose(e);
      closedStacks.put( getId(runnable), sp);
      // Keeps the record with the largest open-to-close time; on a tie the earlier one stays.
      if ((greatest == null) || (sp.delta().compareTo(greatest.delta()) > 0))
        greatest = sp;
    }
  }

  // in case the daylight saving time fix occurs we
  // want to know when it occurred...
  public void daylightSavingsTimeFix(String info)
  {
    if (!LOG.isTraceOn()) return;
    // Only the latest call is kept.
    this.dstFixTime = BAbsTime.now();
    this.dstFixInfo = info;
  }

  public ScheduleSpyManager()
  {
    init();
    SummaryPage sp = new SummaryPage();
    // Each instance registers its own page under the same name.
    Nre.spySysManagers.add("scheduleManager",sp);
  }

  public class SummaryPage extends SpyDir
  {
    public void write(SpyWriter writer) throws Exception
    {
      BFacets.make("showMilliseconds",true);
      writer.startProps();

      if (!LOG.isTraceOn())
      {
        writer.prop("Schedule Manager Not Active", "<a href='spy:/logSetup/trace-schedule.scheduleManager'>Click here to turn schedule.scheduleManager Log to 'trace' </a>");
        writer.endProps();
        return;
      }

      if (standardOutPrinter != null) writer.prop("Standard Out Printer", "Running <a href='standardOutStarter'>Stop</a>");
      else writer.prop("Standard Out Printer", "<a href='standardOutStarter'>Start</a>");
      // Example: five enqueues with three matching dequeues leaves count at 2, so this shows 3.
      writer.prop("Finished Queue Count", ((totalCount - count)+""));
      writer.prop("Recently Dequeued Stack Traces", "<a href='closed'>View</a>");

      writer.prop("Current Queue Size", count+"");
      if ((greatest != null) && (greatest.delta().getMillis() > 0))
      {
        writer.prop("Longest Runnable", getId(greatest.runnable));
        writer.prop("Longest Runnable Time", greatest.delta());
      }
      if (dstFixTime != null)
      {
        writer.prop("Last Day Light Saving Time Fix Time",dstFixTime);
        writer.prop("Last Day Light Saving Time Fix Info",dstFixInfo);
      }

      // Both arrays come from the same HashMap with no change between the calls, so index k refers
      // to the same entry in a and b.
      Collection values = stacks.values();
      Set keys = stacks.keySet();
      Object[] a = values.toArray();
      Object[] b = keys.toArray();
      if (count != b.length)
        writer.prop("Acknowledged Enqueue Count", (count-b.length) + "");
      for(int k=a.length-1; k >= 0; k--)
      {
        // The child is named by index k, matching the href written below, so following it removes
        // key b[k] from stacks; the index holds only for the map's order when this page was
        // written.
        RemoveSpy rs = new RemoveSpy(b[k],k+"",stacks);
        this.add(k+"",rs);
        writer.prop("Enqueued "+k, "<a href='" + k + "'>Acknowledge</a>");
        writer.prop("Path", b[k]+"");
        TimedStackTrace sp = (TimedStackTrace)a[k];
        writer.prop("Open Time ", sp.delta());

        // Entries in stacks always come from enqueueSpy, which always supplies a trace.
        Exception e = sp.openTrace;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String[] text = TextUtil.split( sw.toString(), '\n');
        for (int p=0; p<text.length ; p++)
        {
          if (p==0) writer.prop("", text[p].toString());
          else writer.prop("", text[p].toString());
        }
      }
      writer.endProps();
    }

    final ScheduleSpyManager outer;
    public SummaryPage()
    {
      this.outer = ScheduleSpyManager.this;

      ClosedSpy cs = outer.new ClosedSpy();
      this.add("closed",cs);

      StandardOutStarter sos = outer.new StandardOutStarter();
      this.add("standardOutStarter",sos);
    }
  }

  public class StandardOutStarter extends SpyDir
  {
    public void write(SpyWriter writer)
    {
      if (outer.standardOutPrinter == null)
      {
        writer.startProps();
        writer.prop("Started...", "<a href='..'>Return to Schedule Manager</a>");
        writer.endProps();
        // Visiting this page toggles the printer: the first visit starts a thread that prints
        // every open entry every ten seconds, the next visit stops it.
        outer.standardOutPrinter = new Thread()
        {
          public final void run()
          {
            try
            {
              while (true)
              {
                // An interrupt during sleep lands in the catch below and ends the loop.
                Thread.sleep(10000);
                Collection values = outer.stacks.values();
                Set keys = outer.stacks.keySet();
                Object[] a = values.toArray();
                if (a.length > 0)
                  System.out.println("***********OPEN RUNNABLES FOR SCHEDULE MANAGER****************");
                Object[] b = keys.toArray();
                for (int k=a.length-1; k >= 0; k--)
                {
                  TimedStackTrace sp = (TimedStackTrace)a[k];
                  System.out.println("Path:" + b[k]);
                  System.out.println("Time Open:" + sp.delta());
                  sp.openTrace.printStackTrace();
                  System.out.println("*************************************************************");
                }
              }
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
          }
        };
        outer.standardOutPrinter.start();
      }
      else
      {
        writer.startProps();
        writer.prop("Stopped...", "<a href='..'>Return to Schedule Manager</a>");
        writer.endProps();
        outer.standardOutPrinter.stop();
        outer.standardOutPrinter = null;
      }
    }

    public StandardOutStarter()
    {
      this.outer = ScheduleSpyManager.this;
    }

    public String getTitle()
    {
      return "closed";
    }

    final ScheduleSpyManager outer;
  }

  public class ClosedSpy extends SpyDir
  {
    public void write(SpyWriter writer)
    {
      writer.startProps();
      Collection values = outer.closedStacks.values();
      Set keys = outer.closedStacks.keySet();
      Object[] a = values.toArray();
      Object[] b = keys.toArray();
      writer.prop("Recently Dequeued Stack Traces Count", b.length+"");
      if (a.length > 1)
        writer.prop("", "<a href='removeAll'>Acknowledge All</a>");
      for (int k=a.length-1; k >= 0; k--)
      {
        RemoveSpy rs = new RemoveSpy(b[k],k+"",outer.closedStacks);
        add(k+"",rs);
        writer.prop("Dequeued Runnable"+k, "<a href='" + k + "'>Acknowledge</a>");
        writer.prop("Path", b[k]+"");
        TimedStackTrace sp = (TimedStackTrace)a[k];
        writer.prop("Time In Queue ", sp.delta());

        Exception e = null;
        // Records created by dequeueSpy with no matching enqueue have a null open trace, so the
        // close trace is shown instead.
        if (sp.openTrace != null) e = sp.openTrace;
        else e = sp.closeTrace;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String[] text = TextUtil.split( sw.toString(), '\n');
        for (int p=0; p<text.length ; p++)
        {
          if (p==0) writer.prop("", text[p].toString());
          else writer.prop("", text[p].toString());
        }
      }
      writer.endProps();
    }

    public ClosedSpy()
    {
      outer = ScheduleSpyManager.this;
      // Viewing the removeAll child clears every dequeued record at once.
      RemoveAllSpy raf = outer.new RemoveAllSpy("removeAll", outer.closedStacks);
      this.add("removeAll",raf);
    }

    public String getTitle()
    {
      return "closed";
    }

    final ScheduleSpyManager outer;
  }

  public class RemoveAllSpy extends SpyDir
  {
    public void write(SpyWriter writer)
    {
      this.hashMap.clear();
      writer.startProps();
      // Only closedStacks is a LinkedHashMap, so the map's class picks which summary page the
      // return link names.
      if (hashMap instanceof java.util.LinkedHashMap)
        writer.prop("All Dequeue Stack Traces Acknowledged", "<a href='..'>Return to Dequeued Traces Summary</a>");
      else
        writer.prop("All Enqueue Stack Traces Acknowledged", "<a href='..'>Return to Schedule Manager</a>");
      writer.endProps();
    }

    public RemoveAllSpy(String title, HashMap map)
    {
      this.outer = ScheduleSpyManager.this;
      this.title = title;
      this.hashMap = map;
    }

    public String getTitle()
    {
      return title;
    }

    private Object key;
    private HashMap hashMap;
    private String title;
    final ScheduleSpyManager outer;
  }

  public class RemoveSpy extends SpyDir
  {
    public void write(SpyWriter writer)
    {
      // Viewing the page performs the removal; the key was fixed when the parent page was last
      // written.
      this.hashMap.remove(key);
      writer.startProps();
      if (hashMap instanceof java.util.LinkedHashMap)
        writer.prop("Stack Trace Acknowledged", "<a href='..'>Return to Dequeued Traces Summary</a>");
      else
        writer.prop("Stack Trace Acknowledged", "<a href='..'>Return to Schedule Manager</a>");
      writer.endProps();
    }

    public RemoveSpy(Object obj, String title, HashMap map)
    {
      this.outer = ScheduleSpyManager.this;
      this.key = obj;
      this.title = title;
      this.hashMap = map;
    }

    public String getTitle()
    {
      return title;
    }

    private Object key;
    private HashMap hashMap;
    private String title;
    final ScheduleSpyManager outer;
  }

  public static class TimedStackTrace
  {
    BAbsTime openTime;
    BAbsTime closeTime;
    Exception openTrace;
    Exception closeTrace;

    void setClose(Exception closeTrace)
    {
      this.closeTime = BAbsTime.now();
      this.closeTrace = closeTrace;
    }

    BRelTime delta()
    {
      // An open record measures from its open time to now, so its value grows on each view.
      if (closeTime != null)
      return openTime.delta(closeTime);
      else
      return openTime.delta(BAbsTime.now());
    }

    Runnable runnable;

    TimedStackTrace(Exception openTrace, Runnable runnable)
    {
      this.openTime = BAbsTime.now();
      this.openTrace = openTrace;
      this.runnable = runnable;
    }
  }

  private Thread standardOutPrinter;

  private HashMap stacks;
  private long count;
  private long totalCount;
  private TimedStackTrace greatest;
  private BAbsTime dstFixTime;
  private String dstFixInfo;
  private LinkedHashMap closedStacks;
  int CLOSED_MAX_ENTRIES;

  private final void init()
  {
    stacks = new HashMap();
    count = 0;
    totalCount = 0;
    CLOSED_MAX_ENTRIES = 10;
    // Keeps insertion order and, after each put, drops the eldest entry once size exceeds
    // CLOSED_MAX_ENTRIES; for example the eleventh distinct key evicts the first.
    closedStacks = new LinkedHashMap(CLOSED_MAX_ENTRIES)
    {
      protected final boolean removeEldestEntry(Map.Entry eldest)
      {
        // The field is read on every put, so changing CLOSED_MAX_ENTRIES later changes the bound
        // for the next insertion.
        return size() > CLOSED_MAX_ENTRIES;
      }
    };
  }
}
