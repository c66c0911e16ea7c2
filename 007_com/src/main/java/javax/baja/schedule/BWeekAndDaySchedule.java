package javax.baja.schedule;

import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWeekAndDaySchedule is in effect on the dates that match its weekdays,
 * months and weeks of the month together (for example the first monday of
 * september).  A part left empty matches every date.
 */
public class BWeekAndDaySchedule
  extends BCompositeSchedule
{
  /**
   * Fixed at false and read-only: the parts are not combined as a union, which gives the
   * all-must-match rule of the class comment.
   */
  public static final Property union = newProperty(Flags.HIDDEN | Flags.READONLY, false, null);

  public static final Property weekdays = newProperty(0, new BWeekdaySchedule(), null);
  public BWeekdaySchedule getWeekdays() { return (BWeekdaySchedule)get(weekdays); }
  public void setWeekdays(BWeekdaySchedule v) { set(weekdays, v, null); }

  public static final Property months = newProperty(0, new BMonthSchedule(), null);
  public BMonthSchedule getMonths() { return (BMonthSchedule)get(months); }
  public void setMonths(BMonthSchedule v) { set(months, v, null); }

  public static final Property weeksOfMonth = newProperty(0, new BWeekOfMonthSchedule(), null);
  public BWeekOfMonthSchedule getWeeksOfMonth() { return (BWeekOfMonthSchedule)get(weeksOfMonth); }
  public void setWeeksOfMonth(BWeekOfMonthSchedule v) { set(weeksOfMonth, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekAndDaySchedule.class);

  /**
   * The one weekday (BWeekday ordinal) the schedule is limited to, -1 for
   * any; the web schedulers edit a single weekday, week and month.
   */
  public int getWeekday() { return getOne(getWeekdays()); }
  public void setWeekday(int v) { setOne(getWeekdays(), v); }

  /**
   * The one week of the month (1 to 5, 6 for the last seven days), -1 for any.
   */
  public int getWeek() { return getOne(getWeeksOfMonth()); }
  public void setWeek(int v) { setOne(getWeeksOfMonth(), v); }

  /**
   * The one month (BMonth ordinal, 12 and 13 for the months of even and odd
   * ordinal), -1 for any.
   */
  public int getMonth() { return getOne(getMonths()); }
  public void setMonth(int v) { setOne(getMonths(), v); }

  private static int getOne(BEnumSetSchedule s)
  {
    int[] o = s.getSet().getOrdinals();
    // Always effective or an empty set reads as -1. With several ordinals set, only the first is
    // reported.
    return s.getAlwaysEffective() || o.length == 0 ? -1 : o[0];
  }

  private static void setOne(BEnumSetSchedule s, int v)
  {
    // Clearing first leaves exactly the one value. For -1 it leaves an empty set, which matches
    // every date.
    s.clear();
    if (v != -1) s.add(v);
  }

  public String toString(Context cx)
  {
    // Week, weekday, then month, in the order they are said, as in "first monday september".
    return getWeeksOfMonth().toString(cx) + " " + getWeekdays().toString(cx) + " " + getMonths().toString(cx);
  }
}
