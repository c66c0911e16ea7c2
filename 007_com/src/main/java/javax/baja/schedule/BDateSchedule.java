package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDateSchedule is in effect on the dates matching its fields: day of
 * month (1..31), month (ordinal 0..11), year and weekday (ordinal 0..6);
 * a field of -1 matches any.
 */
public class BDateSchedule
  extends BAbstractSchedule
{
  public static final Property day = newProperty(0, -1, null);
  public int getDay() { return getInt(day); }
  public void setDay(int v) { setInt(day, v, null); }

  public static final Property month = newProperty(0, -1, null);
  public int getMonth() { return getInt(month); }
  public void setMonth(int v) { setInt(month, v, null); }

  public static final Property year = newProperty(0, -1, null);
  public int getYear() { return getInt(year); }
  public void setYear(int v) { setInt(year, v, null); }

  public static final Property weekday = newProperty(0, -1, null);
  public int getWeekday() { return getInt(weekday); }
  public void setWeekday(int v) { setInt(weekday, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateSchedule.class);

  public BDateSchedule() {}

  /**
   * The date; -1 for any day, month (0..11) or year.
   */
  public BDateSchedule(int day, int month, int year)
  {
    setDay(day);
    setMonth(month);
    setYear(year);
  }

  public boolean isEffective(BAbsTime t)
  {
    if (getAlwaysEffective()) return true;
    // Each field set to -1 is skipped; all the others must match.
    if (getYear() >= 0 && t.getYear() != getYear()) return false;
    if (getMonth() >= 0 && t.getMonth().getOrdinal() != getMonth()) return false;
    if (getDay() >= 0 && t.getDay() != getDay()) return false;
    if (getWeekday() >= 0 && t.getWeekday().getOrdinal() != getWeekday()) return false;
    return true;
  }

  /**
   * The next midnight at which the date starts or stops matching; null
   * when it never will again (a past year, or no date matches within
   * eight years).
   */
  public BAbsTime nextEvent(BAbsTime t)
  {
    if (getAlwaysEffective()) return null;
    // A date in a past year will never match again.
    if (getYear() >= 0 && t.getYear() > getYear()) return null;
    // All fields -1 matches every date, so it never changes.
    if (getYear() < 0 && getMonth() < 0 && getDay() < 0 && getWeekday() < 0) return null;
    // Looks 2930 days ahead, eight years and a margin; a later first match is reported as null.
    return nextDateChange(t, 366 * 8 + 2);
  }

  /**
   * The year of this date as a year schedule (always effective for any
   * year); what is set on it is written back to this date.
   */
  public BYearSchedule getYearSchedule()
  {
    // Any year (-1) gives a year schedule with no year set.
    BYearSchedule s = getYear() < 0 ? new BYearSchedule() : new BYearSchedule(getYear());
    s.date = this;
    return s;
  }

  /**
   * The day of month of this date as a single selection set (empty for
   * any day); what is set on it is written back to this date.
   */
  public BDayOfMonthSchedule getDaySchedule()
  {
    return (BDayOfMonthSchedule)bind(new BDayOfMonthSchedule(), day);
  }

  /** The month (ordinal 0..11) as for getDaySchedule. */
  public BMonthSchedule getMonthSchedule()
  {
    return (BMonthSchedule)bind(new BMonthSchedule(), month);
  }

  /** The weekday (ordinal 0..6) as for getDaySchedule. */
  public BWeekdaySchedule getWeekdaySchedule()
  {
    return (BWeekdaySchedule)bind(new BWeekdaySchedule(), weekday);
  }

  private BEnumSetSchedule bind(BEnumSetSchedule s, Property field)
  {
    // Single selection makes each later add replace the ordinal, keeping one value per field.
    s.setSingleSelection(true);
    // A field of -1 leaves the set empty, which reads back as -1 in changed().
    if (getInt(field) >= 0) s.add(getInt(field));
    // Linked only after the add, so the add above does not write back into this date.
    s.date = this;
    s.dateField = field;
    return s;
  }

  public String toString(Context cx)
  {
    String y = getYear() < 0 ? "*" : String.valueOf(getYear());
    String m = getMonth() < 0 ? "*" : BMonth.make(getMonth()).getShortDisplayTag(cx);
    String d = getDay() < 0 ? "*" : String.valueOf(getDay());
    // Gives day-month-year with * for any, so day 5 of any month and year reads "5-*-*".
    return d + "-" + m + "-" + y;
  }
}
