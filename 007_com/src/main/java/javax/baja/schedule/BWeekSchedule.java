package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWeekSchedule holds one daily schedule for each weekday; each is in
 * effect on its weekday while one of its time ranges is.
 */
public class BWeekSchedule
  extends BCompositeSchedule
{
  /**
   * Each day's daily schedule is limited by its own weekday schedule, so its ranges apply only on
   * that weekday.
   */
  public static final Property sunday = newProperty(0, new BDailySchedule(new BWeekdaySchedule(BWeekday.sunday)), null);
  public BDailySchedule getSunday() { return (BDailySchedule)get(sunday); }
  public void setSunday(BDailySchedule v) { set(sunday, v, null); }
  public static final Property monday = newProperty(0, new BDailySchedule(new BWeekdaySchedule(BWeekday.monday)), null);
  public BDailySchedule getMonday() { return (BDailySchedule)get(monday); }
  public void setMonday(BDailySchedule v) { set(monday, v, null); }
  public static final Property tuesday = newProperty(0, new BDailySchedule(new BWeekdaySchedule(BWeekday.tuesday)), null);
  public BDailySchedule getTuesday() { return (BDailySchedule)get(tuesday); }
  public void setTuesday(BDailySchedule v) { set(tuesday, v, null); }
  public static final Property wednesday = newProperty(0, new BDailySchedule(new BWeekdaySchedule(BWeekday.wednesday)), null);
  public BDailySchedule getWednesday() { return (BDailySchedule)get(wednesday); }
  public void setWednesday(BDailySchedule v) { set(wednesday, v, null); }
  public static final Property thursday = newProperty(0, new BDailySchedule(new BWeekdaySchedule(BWeekday.thursday)), null);
  public BDailySchedule getThursday() { return (BDailySchedule)get(thursday); }
  public void setThursday(BDailySchedule v) { set(thursday, v, null); }
  public static final Property friday = newProperty(0, new BDailySchedule(new BWeekdaySchedule(BWeekday.friday)), null);
  public BDailySchedule getFriday() { return (BDailySchedule)get(friday); }
  public void setFriday(BDailySchedule v) { set(friday, v, null); }
  public static final Property saturday = newProperty(0, new BDailySchedule(new BWeekdaySchedule(BWeekday.saturday)), null);
  public BDailySchedule getSaturday() { return (BDailySchedule)get(saturday); }
  public void setSaturday(BDailySchedule v) { set(saturday, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekSchedule.class);

  /**
   * The daily schedule of the weekday.
   */
  public BDailySchedule get(BWeekday day)
  {
    // The property names equal the weekday tags, sunday to saturday. Renaming a property breaks
    // this lookup.
    return (BDailySchedule)get(day.getTag());
  }

  /**
   * The daily schedule of the time's weekday.
   */
  public BDailySchedule get(BAbsTime time)
  {
    return get(time.getWeekday());
  }

  /**
   * The seven weekdays starting at the first day of the week.
   */
  public static BWeekday[] daysInOrder(Context cx)
  {
    // The lexicon may name the tag of the first day of the week. Sunday is used when it does not.
    String tag = lex.get("weekday.firstDayOfWeek", null);
    BWeekday first = BWeekday.sunday;
    if (tag != null)
    {
      // The tag is trimmed, and a tag BWeekday.make rejects is ignored, keeping sunday.
      try { first = BWeekday.make(tag.trim()); } catch (Exception e) {}
    }
    BWeekday[] days = new BWeekday[7];
    // With monday first (ordinal 1) this gives ordinals 1,2,3,4,5,6,0, monday through sunday.
    for (int i = 0; i < 7; ++i) days[i] = BWeekday.make((first.getOrdinal() + i) % 7);
    return days;
  }

  /**
   * The daily schedules in the order of daysInOrder.
   */
  public BDailySchedule[] schedulesInOrder(Context cx)
  {
    BWeekday[] days = daysInOrder(cx);
    BDailySchedule[] s = new BDailySchedule[7];
    for (int i = 0; i < 7; ++i) s[i] = get(days[i]);
    return s;
  }
}
