// Stands in for a part this project does not ship (javax.baja.driver.ping).
package javax.baja.driver.ping;

import java.util.ArrayList;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BSourceState;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BPingMonitor pings the pingables of its network (by default its devices)
 * every pingFrequency on a thread of its own; each pingable's doPing reports
 * with pingOk or pingFail. With alarmOnFailure, a pingable that goes down
 * raises a fault alarm (to the alarm service, in its alarmSourceInfo's class)
 * and one that comes back raises the return to normal. Nothing is pinged
 * while the network is fatally faulted.
 */
public class BPingMonitor
  extends BComponent
{
  public static final Property pingEnabled = newProperty(0, true, null);
  public boolean getPingEnabled() { return getBoolean(pingEnabled); }
  public void setPingEnabled(boolean v) { setBoolean(pingEnabled, v, null); }

  public static final Property pingFrequency = newProperty(0, BRelTime.makeMinutes(5), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1)));
  public BRelTime getPingFrequency() { return (BRelTime)get(pingFrequency); }
  public void setPingFrequency(BRelTime v) { set(pingFrequency, v, null); }

  public static final Property alarmOnFailure = newProperty(0, true, null);
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

  /** Ping every pingable now. */
  public static final Action pingAll = newAction(Flags.ASYNC, null);
  public void pingAll() { invoke(pingAll, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingMonitor.class);

  /** The network whose pingables are pinged: the nearest one above. */
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }

  /** What is pinged: the pingable devices of the network. */
  public BIPingable[] getPingables()
  {
    BDeviceNetwork n = getNetwork();
    if (n == null) return new BIPingable[0];
    ArrayList<BIPingable> list = new ArrayList<>();
    BDevice[] d = n.getDevices();
    for (int i = 0; i < d.length; ++i) list.add(d[i]);
    return list.toArray(new BIPingable[list.size()]);
  }

  public void started()
    throws Exception
  {
    super.started();
    worker = new Worker(queue = new Queue());
    worker.start("Ping:" + getSlotPath());
    reschedule();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    ticket.cancel();
    if (worker != null) worker.stop();
    worker = null;
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && (p == pingFrequency || p == pingEnabled)) reschedule();
  }

  private void reschedule()
  {
    ticket.cancel();
    if (getPingEnabled())
      ticket = Clock.schedulePeriodically(this, getPingFrequency(), pingAll, null);
  }

  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action == pingAll) { doPingAll(); return null; }
    return super.post(action, arg, cx);
  }

  /** Queue a ping of every pingable that is not disabled. */
  public void doPingAll()
  {
    if (!getPingEnabled()) return;
    BIPingable[] p = getPingables();
    for (int i = 0; i < p.length; ++i)
    {
      if (p[i] instanceof BDevice && ((BDevice)p[i]).isDisabled()) continue;
      ping(p[i]);
    }
  }

  /**
   * Queue one ping of the pingable on the monitor's thread; its doPing runs
   * there, and a throw counts as a failed ping. Pings right away when the
   * monitor is not running; not at all while the network is fatally faulted.
   */
  public void ping(final BIPingable p)
  {
    BDeviceNetwork n = getNetwork();
    if (n != null && n.isFatalFault()) return;
    Runnable r = new Runnable()
    {
      public void run()
      {
        try { p.doPing(); }
        catch (Throwable e) { p.pingFail(String.valueOf(e.getMessage() == null ? e : e.getMessage())); }
        checkAlarm(p);
      }
    };
    if (queue != null && worker != null && worker.isRunning()) queue.enqueue(r);
    else r.run();
  }

  /** Raise or clear the down alarm of the pingable as its health says. */
  void checkAlarm(BIPingable p)
  {
    BPingHealth h = p.getHealth();
    if (!getAlarmOnFailure() || h.isDown() == h.getAlarm()) return;
    BComponent c = (BComponent)p;
    BValue info = c.get("alarmSourceInfo");
    BAlarmRecord rec = new BAlarmRecord();
    rec.setTimestamp(Clock.time());
    rec.setSource(BOrdList.make(c.isMounted() ? c.getSlotPathOrd() : BOrd.make("slot:" + c.getName())));
    rec.setAlarmClass(info instanceof BAlarmSourceInfo ? ((BAlarmSourceInfo)info).getAlarmClass() : "defaultAlarmClass");
    rec.setSourceState(h.isDown() ? BSourceState.fault : BSourceState.normal);
    rec.setAlarmTransition(rec.getSourceState());
    rec.setAckRequired(h.isDown());
    rec.setAlarmData(BFacets.make("msgText", BString.make(h.isDown() ? "Down: " + h.getLastFailCause() : "Up")));
    try
    {
      ((BAlarmService)Sys.getService(BAlarmService.TYPE)).routeAlarm(rec);
      h.setAlarm(h.isDown());
    }
    catch (Exception e)
    {
      // no alarm service in this station: nothing to raise
    }
  }

  private Clock.Ticket ticket = Clock.expiredTicket;
  private Worker worker;
  private Queue queue;
}
