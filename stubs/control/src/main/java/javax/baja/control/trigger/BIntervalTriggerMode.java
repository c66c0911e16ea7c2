// Stands in for a part this project does not ship (javax.baja.control.trigger).
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIntervalTriggerMode fires every interval.
 */
public class BIntervalTriggerMode
  extends BTriggerMode
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);

  public static BIntervalTriggerMode make(BRelTime interval)
  {
    BIntervalTriggerMode m = new BIntervalTriggerMode();
    m.setInterval(interval);
    return m;
  }

  public BIntervalTriggerMode() {}

  /**
   * One interval after the last firing, or one interval from now if it never fired.
   */
  public BAbsTime getNextTrigger(BAbsTime last)
  {
    if (getInterval().getMillis() <= 0) return null;
    BAbsTime from = (last == null || last.isNull()) ? Clock.time() : last;
    return from.add(getInterval());
  }
}
