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
 * BIntervalTriggerMode fires every interval, on the days of the week it
 * names and, if its range is enabled, only between its start and end times
 * of the day.
 */
public class BIntervalTriggerMode
  extends BTriggerMode
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public static final Property rangeEnabled = newProperty(0, false, null);
  public boolean isRangeEnabled() { return getBoolean(rangeEnabled); }
  public void setRangeEnabled(boolean v) { setBoolean(rangeEnabled, v, null); }

  public static final Property startTime = newProperty(0, BTime.make(0, 0, 0), null);
  public BTime getStartTime() { return (BTime)get(startTime); }
  public void setStartTime(BTime v) { set(startTime, v, null); }

  public static final Property endTime = newProperty(0, BTime.make(23, 59, 59), null);
  public BTime getEndTime() { return (BTime)get(endTime); }
  public void setEndTime(BTime v) { set(endTime, v, null); }

  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.DEFAULT, null);
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }
  public void setDaysOfWeek(BDaysOfWeekBits v) { set(daysOfWeek, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);

  /** Every five minutes, every day, all day. */
  public static final BIntervalTriggerMode DEFAULT = new BIntervalTriggerMode();

  public static BIntervalTriggerMode make(BRelTime interval)
  {
    BIntervalTriggerMode m = new BIntervalTriggerMode();
    m.setInterval(interval);
    return m;
  }

  public static BIntervalTriggerMode make(BRelTime interval, BDaysOfWeekBits days)
  {
    BIntervalTriggerMode m = make(interval);
    m.setDaysOfWeek(days);
    return m;
  }

  public static BIntervalTriggerMode make(BTime start, BTime end, BRelTime interval, BDaysOfWeekBits days)
  {
    BIntervalTriggerMode m = make(interval, days);
    m.setRangeEnabled(true);
    m.setStartTime(start);
    m.setEndTime(end);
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
    BAbsTime t = from.add(getInterval());
    BDaysOfWeekBits days = getDaysOfWeek();
    if (days.getBits() == 0) return null;
    // move on to the next day (at the start of the range) until a day of the week and a
    // time of the range is reached; a week and a day is as far as it can be
    for (int i=0; i<8; ++i)
    {
      boolean dayOk = days.includes(t);
      if (dayOk && !isRangeEnabled()) return t;
      long tod = t.getTimeOfDayMillis();
      long start = getStartTime().getTimeOfDayMillis();
      if (dayOk && tod >= start && tod <= getEndTime().getTimeOfDayMillis()) return t;
      if (dayOk && tod < start) return at(t, start);
      t = at(t.nextDay(), isRangeEnabled() ? start : 0);
    }
    return null;
  }

  static BAbsTime at(BAbsTime day, long timeOfDayMillis)
  {
    BTime t = BTime.make(BRelTime.make(timeOfDayMillis));
    return day.timeOfDay(t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond());
  }
}
