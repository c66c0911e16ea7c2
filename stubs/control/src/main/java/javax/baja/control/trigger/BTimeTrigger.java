// Stands in for a part this project does not ship (javax.baja.control.trigger).
package javax.baja.control.trigger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BTimeTrigger fires its fireTrigger topic at the times its trigger mode gives,
 * while it is running, and whenever its fireTrigger action is invoked.
 */
public class BTimeTrigger
  extends BComponent
{
  public static final Property triggerMode = newProperty(0, new BManualTriggerMode(), null);
  public BTriggerMode getTriggerMode() { return (BTriggerMode)get(triggerMode); }
  public void setTriggerMode(BTriggerMode v) { set(triggerMode, v, null); }

  public static final Property lastTrigger = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastTrigger() { return (BAbsTime)get(lastTrigger); }
  public void setLastTrigger(BAbsTime v) { set(lastTrigger, v, null); }

  public static final Property nextTrigger = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getNextTrigger() { return (BAbsTime)get(nextTrigger); }
  public void setNextTrigger(BAbsTime v) { set(nextTrigger, v, null); }

  /** Fires the trigger now. */
  public static final Action fire = newAction(0, null);
  public void fire() { invoke(fire, null, null); }

  /** Fired each time the trigger fires. */
  public static final Topic fireTrigger = newTopic(0, null);
  public void fireFireTrigger(BValue event) { fire(fireTrigger, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);

  public BTimeTrigger() {}

  public BTimeTrigger(BTriggerMode mode) { setTriggerMode(mode); }

  public void started() throws Exception
  {
    super.started();
    reschedule();
  }

  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == triggerMode && isRunning()) reschedule();
  }

  public void doFire()
  {
    BAbsTime now = Clock.time();
    setLastTrigger(now);
    fireFireTrigger(now);
    if (isRunning()) reschedule();
  }

  private void reschedule()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
    BAbsTime next = getTriggerMode().getNextTrigger(getLastTrigger());
    setNextTrigger(next == null ? BAbsTime.NULL : next);
    if (next != null) ticket = Clock.schedule(this, next, fire, null);
  }

  private Clock.Ticket ticket;
}
