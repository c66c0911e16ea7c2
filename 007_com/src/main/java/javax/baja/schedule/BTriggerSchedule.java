package javax.baja.schedule;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BTriggerSchedule fires its trigger topic at the times of day in times,
 * on the dates its dates schedules give (every date when dates is empty).
 * The execute action fires it and, while running, sets up the next firing.
 */
public class BTriggerSchedule
  extends BAbstractSchedule
{
  /**
   * An empty calendar here means every date is in effect; see isEffective.
   */
  public static final Property dates = newProperty(0, new BCalendarSchedule(), null);
  public BCalendarSchedule getDates() { return (BCalendarSchedule)get(dates); }
  public void setDates(BCalendarSchedule v) { set(dates, v, null); }

  public static final Property times = newProperty(0, new BDaySchedule(), null);
  public BDaySchedule getTimes() { return (BDaySchedule)get(times); }
  public void setTimes(BDaySchedule v) { set(times, v, null); }

  public static final Property lastTrigger = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastTrigger() { return (BAbsTime)get(lastTrigger); }
  public void setLastTrigger(BAbsTime v) { set(lastTrigger, v, null); }

  public static final Property nextTrigger = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getNextTrigger() { return (BAbsTime)get(nextTrigger); }
  public void setNextTrigger(BAbsTime v) { set(nextTrigger, v, null); }

  /** Fire the trigger and set up the next firing. */
  public static final Action execute = newAction(Flags.HIDDEN, null);
  public void execute() { invoke(execute, null, null); }

  /** Fired at each trigger time. */
  public static final Topic trigger = newTopic(0, null);
  public void fireTrigger(BValue event) { fire(trigger, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerSchedule.class);

  /**
   * Add a trigger time of day; false if the time is already there.
   */
  public boolean addTrigger(BTime time)
  {
    // Only start times are compared, because a trigger is a range that starts and finishes at the
    // same time.
    BTimeSchedule[] t = getTimes().getTimesInOrder();
    for (int i = 0; i < t.length; ++i)
      if (t[i].getStart().equals(time)) return false;
    getTimes().add("trigger?", new BTimeSchedule(time, time, new BStatusBoolean(true)));
    return true;
  }

  /**
   * In effect on the dates of the dates schedules (every date when there
   * are none).
   */
  public boolean isEffective(BAbsTime t)
  {
    if (getAlwaysEffective()) return true;
    BCompositeSchedule d = getDates();
    // An empty dates composite matches every date. A composite with children defers to them.
    return d.getSchedules().length == 0 || d.isEffective(t);
  }

  /**
   * The first trigger time after the time given; null if none within a year.
   */
  public BAbsTime nextEvent(BAbsTime time)
  {
    BTimeSchedule[] t = getTimes().getTimesInOrder();
    if (t.length == 0) return null;
    // This is midnight of the given time's date, in its zone. Each candidate day is built from it.
    BAbsTime day = BAbsTime.make(time.getYear(), time.getMonth(), time.getDay(), 0, 0, 0, 0, time.getTimeZone());
    // 367 days (d = 0..366) span today plus a full leap year, so a date that comes once a year is
    // still found.
    for (int d = 0; d <= 366; ++d, day = day.nextDay())
    {
      if (!isEffective(day)) continue;
      for (int i = 0; i < t.length; ++i)
      {
        BTime s = t[i].getStart();
        BAbsTime at = BAbsTime.make(day.getYear(), day.getMonth(), day.getDay(), s.getHour(), s.getMinute(), s.getSecond(), s.getMillisecond(), time.getTimeZone());
        // Strictly after, so rescheduling at the instant of a firing moves on to the next time
        // rather than the same one.
        if (at.isAfter(time)) return at;
      }
    }
    return null;
  }

  public void doExecute()
  {
    BAbsTime now = Clock.time();
    setLastTrigger(now);
    fireTrigger(now);
    // The next trigger is sought from the same now just fired at, so it lies strictly later.
    reschedule(now);
  }

  public void started() throws Exception
  {
    super.started();
    reschedule(Clock.time());
  }

  public void stopped() throws Exception
  {
    // Without this cancel, a stopped schedule would still receive the pending execute.
    if (ticket != null) ticket.cancel();
    ticket = null;
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Only changes to dates or times move the next trigger. Before start, started() does the first
    // reschedule.
    if ((p == dates || p == times) && isRunning()) reschedule(Clock.time());
  }

  private void reschedule(BAbsTime now)
  {
    BAbsTime next = nextEvent(now);
    setNextTrigger(next == null ? BAbsTime.NULL : next);
    // The old ticket is cancelled first, so at most one execute is ever pending.
    if (ticket != null) ticket.cancel();
    ticket = null;
    // When no trigger falls within the year, nextTrigger reads NULL and nothing is scheduled until
    // dates or times change or the schedule restarts.
    if (next != null && isRunning()) ticket = Clock.schedule(this, next, execute, null);
  }

  private Clock.Ticket ticket;
}
