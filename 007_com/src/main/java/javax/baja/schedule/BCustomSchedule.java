package javax.baja.schedule;

import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCustomSchedule is in effect on the dates that match all of its parts:
 * days of the month, months, weeks of the month, weekdays and year.  A part
 * left empty matches every date.
 */
public class BCustomSchedule
  extends BCompositeSchedule
{
  /**
   * Hidden, read only and false by default; false selects intersection in
   * BCompositeSchedule.isEffective, so a date must match every part.
   */
  public static final Property union = newProperty(Flags.HIDDEN | Flags.READONLY, false, null);

  /**
   * Each part starts with an empty set, and an enum-set part that is empty matches every date
   * while effectiveWhenEmpty keeps its default of true.
   */
  public static final Property daysOfMonth = newProperty(0, new BDayOfMonthSchedule(), null);
  public BDayOfMonthSchedule getDaysOfMonth() { return (BDayOfMonthSchedule)get(daysOfMonth); }
  public void setDaysOfMonth(BDayOfMonthSchedule v) { set(daysOfMonth, v, null); }

  public static final Property months = newProperty(0, new BMonthSchedule(), null);
  public BMonthSchedule getMonths() { return (BMonthSchedule)get(months); }
  public void setMonths(BMonthSchedule v) { set(months, v, null); }

  public static final Property weeksOfMonth = newProperty(0, new BWeekOfMonthSchedule(), null);
  public BWeekOfMonthSchedule getWeeksOfMonth() { return (BWeekOfMonthSchedule)get(weeksOfMonth); }
  public void setWeeksOfMonth(BWeekOfMonthSchedule v) { set(weeksOfMonth, v, null); }

  public static final Property weekdays = newProperty(0, new BWeekdaySchedule(), null);
  public BWeekdaySchedule getWeekdays() { return (BWeekdaySchedule)get(weekdays); }
  public void setWeekdays(BWeekdaySchedule v) { set(weekdays, v, null); }

  public static final Property year = newProperty(0, new BYearSchedule(), null);
  public BYearSchedule getYear() { return (BYearSchedule)get(year); }
  public void setYear(BYearSchedule v) { set(year, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCustomSchedule.class);

  public String toString(Context cx)
  {
    return getDaysOfMonth().toString(cx) + " " + getMonths().toString(cx) + " " + getWeeksOfMonth().toString(cx)
      + " " + getWeekdays().toString(cx) + " " + getYear().toString(cx);
  }
}
