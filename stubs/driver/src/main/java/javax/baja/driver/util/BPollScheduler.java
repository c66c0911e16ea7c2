// Stands in for a part this project does not ship (javax.baja.driver.util).
package javax.baja.driver.util;

import java.util.ArrayList;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPollScheduler polls the pollables subscribed to it on a thread of its
 * own: each at the rate of its poll frequency (fastRate, normalRate,
 * slowRate), through doPoll, while pollEnabled and its network is not
 * fatally faulted.
 */
public abstract class BPollScheduler
  extends BComponent
{
  public static final Property pollEnabled = newProperty(0, true, null);
  public boolean getPollEnabled() { return getBoolean(pollEnabled); }
  public void setPollEnabled(boolean v) { setBoolean(pollEnabled, v, null); }

  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getFastRate() { return (BRelTime)get(fastRate); }
  public void setFastRate(BRelTime v) { set(fastRate, v, null); }

  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public BRelTime getNormalRate() { return (BRelTime)get(normalRate); }
  public void setNormalRate(BRelTime v) { set(normalRate, v, null); }

  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getSlowRate() { return (BRelTime)get(slowRate); }
  public void setSlowRate(BRelTime v) { set(slowRate, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollScheduler.class);

  /** Poll one pollable (on the scheduler's thread). */
  public abstract void doPoll(BIPollable p)
    throws Exception;

  /** Poll the pollable from now on; polled once right away. */
  public void subscribe(BIPollable p)
  {
    synchronized (subs)
    {
      if (subs.contains(p)) return;
      subs.add(p);
      due.add(Long.valueOf(0));
      subs.notifyAll();
    }
  }

  /** Stop polling the pollable; false when it was not subscribed. */
  public boolean unsubscribe(BIPollable p)
  {
    synchronized (subs)
    {
      int i = subs.indexOf(p);
      if (i < 0) return false;
      subs.remove(i);
      due.remove(i);
      return true;
    }
  }

  /** The pollables subscribed now. */
  public BIPollable[] getSubscribed()
  {
    synchronized (subs) { return subs.toArray(new BIPollable[subs.size()]); }
  }

  long rate(BIPollable p)
  {
    switch (p.getPollFrequency().getOrdinal())
    {
      case BPollFrequency.FAST: return getFastRate().getMillis();
      case BPollFrequency.SLOW: return getSlowRate().getMillis();
      default: return getNormalRate().getMillis();
    }
  }

  public void started()
    throws Exception
  {
    super.started();
    thread = new Thread("Poll:" + getSlotPath())
    {
      public void run() { loop(this); }
    };
    thread.setDaemon(true);
    thread.start();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    Thread t = thread;
    thread = null;
    synchronized (subs) { subs.notifyAll(); }
    if (t != null) t.join(2000);
  }

  /** True while the network above this scheduler is fatally faulted. */
  boolean isNetworkFatal()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return ((BDeviceNetwork)p).isFatalFault();
    return false;
  }

  void loop(Thread me)
  {
    while (thread == me)
    {
      BIPollable next = null;
      long wait = 1000;
      synchronized (subs)
      {
        long now = System.currentTimeMillis();
        for (int i = 0; i < subs.size() && getPollEnabled() && !isNetworkFatal(); ++i)
        {
          long at = due.get(i).longValue();
          if (at <= now) { next = subs.get(i); due.set(i, Long.valueOf(now + Math.max(10, rate(next)))); break; }
          wait = Math.min(wait, at - now);
        }
        if (next == null)
        {
          try { subs.wait(Math.max(1, wait)); } catch (InterruptedException e) { return; }
          continue;
        }
      }
      try { doPoll(next); }
      catch (Throwable e) { log.error("poll " + next + ": " + e, e); }
    }
  }

  private final ArrayList<BIPollable> subs = new ArrayList<>();
  private final ArrayList<Long> due = new ArrayList<>();
  private volatile Thread thread;
  static final Log log = Log.getLog("driver.poll");
}
