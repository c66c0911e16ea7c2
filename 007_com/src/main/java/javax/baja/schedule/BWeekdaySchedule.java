package javax.baja.schedule;

import com.tridium.schedule.ScheduleUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * BWeekdaySchedule is in effect on the weekdays in its set (ordinals
 * 0 sunday .. 6 saturday).
 */
public class BWeekdaySchedule
  extends BEnumSetSchedule
{
  public static final Property set = newProperty(0, BEnumSet.DEFAULT, BFacets.make("range", BEnumRange.make(ScheduleUtil.weekdays)));
  public BEnumSet getSet() { return (BEnumSet)get(set); }
  public void setSet(BEnumSet v) { set(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekdaySchedule.class);

  public BWeekdaySchedule() {}

  /**
   * In effect on the one weekday.
   */
  public BWeekdaySchedule(BWeekday day)
  {
    // The set holds the one ordinal, 0 for sunday up to 6 for saturday.
    setSet(BEnumSet.make(new int[] { day.getOrdinal() }));
  }

  /**
   * getMin and getMax bound the ordinals the set may hold to the seven weekdays.
   */
  public int getMin() { return 0; }
  public int getMax() { return 6; }

  public boolean isEffective(BAbsTime time)
  {
    return isEffective(time.getWeekday().getOrdinal());
  }

  public BAbsTime nextEvent(BAbsTime time)
  {
    // A set matching every weekday or none never changes, so there is no next event.
    if (isAlwaysEffective() || isNeverEffective()) return null;
    return nextDateChange(time, 8);
  }
}
