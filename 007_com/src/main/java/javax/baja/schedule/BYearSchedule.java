package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BYearSchedule is in effect during one year, or every year when always
 * effective (the default).
 */
public class BYearSchedule
  extends BAbstractSchedule
{
  public static final Property alwaysEffective = newProperty(0, true, null);

  /**
   * The year only counts once alwaysEffective is false.
   */
  public static final Property year = newProperty(0, 2000, null);
  public int getYear() { return getInt(year); }
  public void setYear(int v) { setInt(year, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BYearSchedule.class);

  public BYearSchedule() {}

  public BYearSchedule(int year)
  {
    setAlwaysEffective(false);
    setYear(year);
  }

  /**
   * Set the year, unless it is -1 (any year: the year is left as it is),
   * and return this schedule.
   */
  public BYearSchedule initYear(int year)
  {
    if (year != -1) setYear(year);
    return this;
  }

  public boolean isEffective(BAbsTime time)
  {
    return getAlwaysEffective() || time.getYear() == getYear();
  }

  public BAbsTime nextEvent(BAbsTime time)
  {
    if (getAlwaysEffective()) return null;
    int y = getYear();
    // Before the year, the next change is 1 january of it. During it, 1 january of the next year,
    // e.g. 2027 gives 2028-01-01 00:00. After it, never again, so null.
    if (time.getYear() < y) return BAbsTime.make(y, BMonth.january, 1, 0, 0, 0, 0, time.getTimeZone());
    if (time.getYear() == y) return BAbsTime.make(y + 1, BMonth.january, 1, 0, 0, 0, 0, time.getTimeZone());
    return null;
  }

  public String toString(Context cx)
  {
    return getAlwaysEffective() ? "*" : String.valueOf(getYear());
  }

  /**
   * Handed out by BDateSchedule.getYearSchedule: write the year (-1 for
   * any) back to the date.
   */
  public void changed(Property p, Context cx)
  {
    // Any property change writes back, alwaysEffective included, which writes -1. When date is
    // null the change goes nowhere.
    if (date != null) date.setYear(getAlwaysEffective() ? -1 : getYear());
  }

  BDateSchedule date;
}
