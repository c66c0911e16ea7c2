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

  public String toString(Context cx)
  {
    return getWeeksOfMonth().toString(cx) + " " + getWeekdays().toString(cx) + " " + getMonths().toString(cx);
  }
}
