package javax.baja.schedule;

import com.tridium.schedule.ScheduleUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * BDayOfMonthSchedule is in effect on the days of the month in its set
 * (1..31; ordinal 0 is any day).
 */
public class BDayOfMonthSchedule
  extends BEnumSetSchedule
{
  public static final Property set = newProperty(0, BEnumSet.DEFAULT, BFacets.make("range", BEnumRange.make(ScheduleUtil.daysOfMonth)));
  public BEnumSet getSet() { return (BEnumSet)get(set); }
  public void setSet(BEnumSet v) { set(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDayOfMonthSchedule.class);

  /**
   * Ordinal 0 is the any-day entry, so the range is 0..31, not 1..31.
   */
  public int getMin() { return 0; }
  public int getMax() { return 31; }

  public boolean isAlwaysEffective()
  {
    // Selecting 0 (any day) counts as always effective, besides the base rules.
    return super.isAlwaysEffective() || contains(0);
  }

  public boolean isEffective(BAbsTime time)
  {
    return contains(0) || isEffective(time.getDay());
  }

  public BAbsTime nextEvent(BAbsTime time)
  {
    if (isAlwaysEffective() || isNeverEffective()) return null;
    // Looks 62 days ahead, two months' worth, since the set repeats by month.
    return nextDateChange(time, 62);
  }
}
