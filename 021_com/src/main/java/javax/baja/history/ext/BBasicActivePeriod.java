package javax.baja.history.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTimeRange;

/**
 * BBasicActivePeriod is a simple implementation based on
 * a set of days of the week combined with time of day range.
 */
public final class BBasicActivePeriod
  extends BActivePeriod
{
  /**
   * Construct an active period with the default days and time of day range.
   */
  public BBasicActivePeriod()
  {
  }

  /**
   * Construct an active period from days and time of day range.
   */
  public BBasicActivePeriod(BDaysOfWeekBits daysOfWeek, BTimeRange timeRange)
  {
    // Both values go through the property setters, so they are stored as slots rather than plain
    // fields.
    setDaysOfWeek(daysOfWeek);
    setTimeRange(timeRange);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the days of week. */
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);

  /** Get the days of week */
  public final BDaysOfWeekBits getDaysOfWeek()
  {
    return (BDaysOfWeekBits)get(daysOfWeek);
  }

  /** Set the days of week. */
  public final void setDaysOfWeek(BDaysOfWeekBits day)
  {
    set(daysOfWeek, day, null);
  }

  /** Slot for the time of range. */
  public static final Property timeRange = newProperty(0, new BTimeRange(), null);

  /** Get the time of range */
  public final BTimeRange getTimeRange()
  {
    return (BTimeRange)get(timeRange);
  }

  /** Set the time of range. */
  public final void setTimeRange(BTimeRange t)
  {
    set(timeRange, t, null);
  }

////////////////////////////////////////////////////////////////
// BActivePeriod
////////////////////////////////////////////////////////////////

  /**
   * Return if this period is always active.
   */
  public final boolean isAlwaysActive()
  {
    // Always active needs both every weekday and an all day range; an all day range on only some
    // days is still bounded.
    return (getDaysOfWeek().isEveryDay() && getTimeRange().isAllDay());
  }

  /**
   * Return true if never active.
   */
  public final boolean isNeverActive()
  {
    // Only an empty day set counts as never active, so a time range with equal start and end is
    // not treated as never active here.
    return getDaysOfWeek().isEmpty();
  }

  /**
   * Return if the given time is active according to this
   * time period.
   */
  public final boolean isActive(BAbsTime time)
  {
    if (!getDaysOfWeek().includes(time.getWeekday()))
      return false;

    // A start later than the end means the range wraps past midnight, for example 22:00 to 06:00.
    if (getTimeRange().getStartTime().isAfter(getTimeRange().getEndTime()))
    {
      // For a wrapping range the active part is everything outside the end to start gap, so 22:00
      // to 06:00 tests against 06:00 to 22:00 and rejects times inside it.
      BTimeRange offTimeRange = new BTimeRange(getTimeRange().getEndTime(), getTimeRange().getStartTime());
      if (offTimeRange.includes(time))
        return false;
    }
    else
    {
      if (!getTimeRange().includes(time))
        return false;
    }

    return true;
  }

  /**
   * Given a time return the active start time.
   */
  public final BAbsTime getActiveStart(BAbsTime time)
  {
    if (!isActive(time)) return null;
    // With no bounds the start is taken as midnight of the given day instead of the range start.
    if (isAlwaysActive()) return BAbsTime.make(time, BTime.make(0, 0, 0, 0));
    return BAbsTime.make(time, getTimeRange().getStartTime());
  }

  /**
   * Given a time return the active end time.
   */
  public final BAbsTime getActiveEnd(BAbsTime time)
  {
    if (!isActive(time)) return null;
    // An always active period has no end, so null is returned even though the time is active.
    if (isAlwaysActive()) return null;
    BTime end = getTimeRange().getEndTime();
    // An end of midnight means the end of the day, so the end falls on the following day, for
    // example 08:00 to 00:00 on Monday ends at Tuesday 00:00.
    if (end.getTimeOfDayMillis() == 0) time = time.nextDay();
    return BAbsTime.make(time, end);
  }

  /**
   * Given a time return the next time this period is active
   * after the given time.
   */
  public final BAbsTime getNextActive(BAbsTime time)
  {
    // Both early returns guarantee at least one included day, so the search loop below always
    // stops within seven days.
    if (isAlwaysActive()) return null;
    if (isNeverActive()) return null;

    BDaysOfWeekBits dw = getDaysOfWeek();
    BTimeRange tr = getTimeRange();

    if (getDaysOfWeek().includes(time))
    {
      BTime startTime = BTime.make(time);
      // A time at or after today's start moves on to a later day, even if it is still inside
      // today's range.
      if (startTime.isBefore(tr.getStartTime()) )
        return BAbsTime.make(time, tr.getStartTime());
    }

    BAbsTime n = time.nextDay();
    while (true)
    {
      if (dw.includes(n.getWeekday()))
        break;
      n = n.nextDay();
    }

    return BAbsTime.make(n, tr.getStartTime());
  }

  /**
   * Given a time return the next time this period is inactive
   * after the given time
   */
  public final BAbsTime getNextInactive(BAbsTime time)
  {
    if (isAlwaysActive()) return null;
    if (isNeverActive()) return null;

    BDaysOfWeekBits dw = getDaysOfWeek();
    BTimeRange tr = getTimeRange();

    if (getDaysOfWeek().includes(time))
    {
      BTime end = tr.getEndTime();

      long endMillis = end.getTimeOfDayMillis();
      // A midnight end is always on the next day, so any time on an included day is before it.
      if (endMillis == 0) return BAbsTime.make(time.nextDay(), tr.getEndTime());
      if (time.getTimeOfDayMillis() < endMillis) return BAbsTime.make(time, tr.getEndTime());
    }

    BAbsTime n = time.nextDay();
    while (true)
    {
      if (dw.includes(n.getWeekday()))
        break;
      n = n.nextDay();
    }

    // As in getActiveEnd, a midnight end belongs to the day after the found day.
    if (tr.getEndTime().getTimeOfDayMillis() == 0)
      n = n.nextDay();
    return BAbsTime.make(n, tr.getEndTime());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The Type for this BObject. */
  public static final Type TYPE = Sys.loadType(BBasicActivePeriod.class);
  public Type getType() { return TYPE; }
}
