// Stands in for a part this project does not ship (javax.baja.control.trigger).
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

/**
 * BDailyTriggerMode fires once a day at a time of day, on the days of the
 * week it names, later by up to its randomization interval.
 */
public class BDailyTriggerMode
  extends BTriggerMode
{
  public static final Property timeOfDay = newProperty(0, BTime.make(2, 0, 0), null);
  public BTime getTimeOfDay() { return (BTime)get(timeOfDay); }
  public void setTimeOfDay(BTime v) { set(timeOfDay, v, null); }

  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.DEFAULT, null);
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }
  public void setDaysOfWeek(BDaysOfWeekBits v) { set(daysOfWeek, v, null); }

  public static final Property randomizationInterval = newProperty(0, BRelTime.make(0), null);
  public BRelTime getRandomizationInterval() { return (BRelTime)get(randomizationInterval); }
  public void setRandomizationInterval(BRelTime v) { set(randomizationInterval, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDailyTriggerMode.class);

  /** At two in the morning, every day. */
  public static final BDailyTriggerMode DEFAULT = new BDailyTriggerMode();

  /** A new mode at two in the morning, every day. */
  public static BDailyTriggerMode make() { return new BDailyTriggerMode(); }

  public static BDailyTriggerMode make(BTime timeOfDay, BDaysOfWeekBits days, BRelTime randomization)
  {
    BDailyTriggerMode m = new BDailyTriggerMode();
    m.setTimeOfDay(timeOfDay);
    m.setDaysOfWeek(days);
    m.setRandomizationInterval(randomization);
    return m;
  }

  public BDailyTriggerMode() {}

  /**
   * The time of day on the first day of the week named after the last
   * firing (or now), plus a random part of the randomization interval;
   * null if no day is named.
   */
  public BAbsTime getNextTrigger(BAbsTime last)
  {
    if (getDaysOfWeek().getBits() == 0) return null;
    BAbsTime from = (last == null || last.isNull()) ? Clock.time() : last;
    BTime tod = getTimeOfDay();
    BAbsTime t = from.timeOfDay(tod.getHour(), tod.getMinute(), tod.getSecond(), tod.getMillisecond());
    while (!t.isAfter(from) || !getDaysOfWeek().includes(t)) t = t.nextDay();
    long r = getRandomizationInterval().getMillis();
    return r <= 0 ? t : t.add(BRelTime.make((long)(Math.random() * r)));
  }
}
