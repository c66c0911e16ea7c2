package javax.baja.schedule;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDailySchedule is a CompositeSchedule that combines a day schedule
 * with a schedule of the days on which it is effective.
 */
public class BDailySchedule extends BCompositeSchedule
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //region Property "union"

  /**
   * Slot for the `union` property.
   */
public static final Property union = newProperty(268435457, false, null);
  //endregion Property "union"

  //region Property "day"

  /**
   * Slot for the `day` property.
   * @see #getDay
   * @see #setDay
   */
public static final Property day = newProperty(1, new BDaySchedule(), null);

  /**
   * Get the `day` property.
   * @see #day
   */

public BDaySchedule getDay() { return (BDaySchedule)get(day); }
  /**
   * Set the `day` property.
   * @see #day
   */
public void setDay(BDaySchedule v) { set(day, v, null); }
  //endregion Property "day"

  //region Property "days"

  /**
   * Slot for the `days` property.
   * @see #getDays
   * @see #setDays
   */
public static final Property days = newProperty(0, new BDateSchedule(), null);

  /**
   * Get the `days` property.
   * @see #days
   */

public BAbstractSchedule getDays() { return (BAbstractSchedule)get(days); }
  /**
   * Set the `days` property.
   * @see #days
   */
public void setDays(BAbstractSchedule v) { set(days, v, null); }
  //endregion Property "days"

  //region Type

  /**
   * Return the type.
   */
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BDailySchedule.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a default schedule.
   */
  public BDailySchedule() {}

  /**
   * Construct a schedule with an empty day and the specified
   * days schedule.
   */
  public BDailySchedule(BAbstractSchedule days)
  {
    // Only days is replaced; day keeps its default empty day schedule.
    setDays(days);
  }

  /**
   * Construct a schedule with the specified days schedule and one
   * time range added to the day schedule.
   */
  public BDailySchedule(BAbstractSchedule days, BTime start, BTime end,
    BStatusValue value)
  {
    setDays(days);
    // Runs after setDays, so the added range lands in the day property's default day schedule,
    // which the days argument does not replace.
    add(start, end, value);
  }

////////////////////////////////////////////////////////////////
// Schedule
////////////////////////////////////////////////////////////////

  public boolean add(BTime start, BTime end, BStatusValue value)
  {
    return add(start, end, value, null);
  }

  /**
   * Time ranges always go into the day schedule, never the days schedule. The boolean result is
   * the day schedule's own answer.
   */
  public boolean add(BTime start, BTime end, BStatusValue value, Context cx)
  {
    return getDay().add(start, end, value, cx);
  }

  /**
   * When the day schedule has no further event, the composite has none either, whatever the days
   * schedule says. If t falls on an effective day, the combined schedule's next event is used;
   * otherwise the next event is wherever the days schedule changes, so days with no effect are
   * skipped over.
   */
  public BAbsTime nextEvent(BAbsTime t)
  {
    // day
    if (getDay().nextEvent(t) == null)
    {
      return null;
    }
    // days
    if (getDays().isEffective(t))
    {
      return super.nextEvent(t);
    }
    else
    {
      return getDays().nextEvent(t);
    }
  }

  /**
   * Only the days schedule is described; the times in the day schedule are left out.
   */
  public String toString(Context cx)
  {
    return getDays().toString(cx);
  }

}
