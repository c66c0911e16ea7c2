package javax.baja.schedule;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWeeklySchedule drives its output from a week of daily time ranges and
 * from special events, which take priority over the week: the first
 * special event (in slot order) in effect gives the output, else the
 * week's range in effect, else the default output.
 * <p>
 * Its schedule property holds two children: "specialEvents" (a union of
 * the special events) and "week" (a BWeekSchedule).
 */
public abstract class BWeeklySchedule
  extends BControlSchedule
{
  /**
   * Its children "specialEvents" and "week" are looked up by those names below, so they must keep
   * them.
   */
  public static final Property schedule = newProperty(0, makeSchedule(), null);
  public BCompositeSchedule getSchedule() { return (BCompositeSchedule)get(schedule); }
  public void setSchedule(BCompositeSchedule v) { set(schedule, v, null); }

  /** The dates on which the schedule is in effect (always, by default); outside them the default output applies. */
  public static final Property effective = newProperty(0, makeEffective(), null);
  public BDateRangeSchedule getEffective() { return (BDateRangeSchedule)get(effective); }
  public void setEffective(BDateRangeSchedule v) { set(effective, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeeklySchedule.class);

  private static BDateRangeSchedule makeEffective()
  {
    BDateRangeSchedule s = new BDateRangeSchedule();
    // Always effective by default, so the date range only limits the output once this is turned
    // off.
    s.setAlwaysEffective(true);
    return s;
  }

  private static BCompositeSchedule makeSchedule()
  {
    BCompositeSchedule s = new BCompositeSchedule();
    s.add("specialEvents", new BCompositeSchedule());
    s.add("week", new BWeekSchedule());
    return s;
  }

  /**
   * The special events, highest priority first.
   */
  public BCompositeSchedule getSpecialEvents()
  {
    return (BCompositeSchedule)getSchedule().get("specialEvents");
  }

  /**
   * The special events: each a day schedule of the days it is in effect.
   */
  public BDailySchedule[] getSpecialEventsChildren()
  {
    // Only BDailySchedule children count as special events. Children of other types are skipped.
    return (BDailySchedule[])getSpecialEvents().getChildren(BDailySchedule.class);
  }

  public BWeekSchedule getWeek()
  {
    return (BWeekSchedule)getSchedule().get("week");
  }

  /**
   * In effect while one of its events is, within its effective period.
   */
  public boolean isEffective(BAbsTime time)
  {
    if (getAlwaysEffective()) return true;
    // Both must hold: the effective dates and one of the events.
    return getEffective().isEffective(time) && getSchedule().isEffective(time);
  }

  /**
   * The time ranges of the weekday in the week.
   */
  public BDaySchedule get(BWeekday day)
  {
    return getWeek().get(day).getDay();
  }

  /**
   * Where an output comes from, for people: the display names of the
   * source's slots below this schedule ("Special Events / xmas / ..."),
   * or the default output's display name when the source is this schedule.
   */
  public String getSummary(BAbstractSchedule source)
  {
    // A null source is treated as this schedule.
    if (source == this || source == null) return getDisplayName(defaultOutput, null);
    String s = "";
    // Walks up from the source and prepends each slot's display name in its parent. It stops below
    // this schedule, so the schedule slot itself is never named.
    for (BComplex c = source; c != null && c != this && c.getParent() != null; c = c.getParent())
    {
      if (c.getParent() == this) break;
      s = c.getParent().getDisplayName(c.getPropertyInParent(), null) + (s.length() == 0 ? "" : " / " + s);
    }
    return s;
  }

  /**
   * The schedule whose effective value is the output at the time: the
   * time range of the first special event in effect, else the week's time
   * range in effect, else this schedule (the default output).
   */
  public BAbstractSchedule getOutputSource(BAbsTime forTime)
  {
    // Outside the effective dates the default output applies, whatever the events say.
    if (!getEffective().isEffective(forTime)) return this;
    BAbstractSchedule[] events = getSpecialEventsChildren();
    // Slot order is priority: the first special event in effect wins, and later ones are not
    // consulted.
    for (int i = 0; i < events.length; ++i)
    {
      if (!events[i].isEffective(forTime)) continue;
      BAbstractSchedule src = valueSource(events[i], forTime);
      // An event in effect that carries no value still wins. getOutput then gives the default
      // output for it.
      return src == null ? events[i] : src;
    }
    BAbstractSchedule src = valueSource(getWeek(), forTime);
    return src == null ? this : src;
  }

  /**
   * The effective value of the source; the default output when the source
   * is this schedule or gives no value.
   */
  protected BStatusValue getOutput(BAbstractSchedule source)
  {
    BStatusValue v = source == this ? null : source.getEffectiveValue();
    if (v == null) v = getDefaultOutput();
    // A copy, so callers cannot change the default output or the source's value through it.
    return (BStatusValue)v.newCopy();
  }

  /**
   * Remove the special events that will never be in effect again.
   */
  public void doCleanup()
  {
    BAbstractSchedule[] events = getSpecialEventsChildren();
    for (int i = events.length; --i >= 0; )
      if (isExpired(events[i])) getSpecialEvents().remove(events[i]);
  }

  /**
   * Depth first, the first schedule in effect at the time that carries an
   * effective value; null if none.
   */
  static BAbstractSchedule valueSource(BAbstractSchedule s, BAbsTime t)
  {
    // This is depth first. A schedule not in effect hides its whole subtree, and a value on a
    // parent wins over its children.
    if (!s.isEffective(t)) return null;
    if (s.getEffectiveValue() != null) return s;
    if (!(s instanceof BCompositeSchedule)) return null;
    BAbstractSchedule[] kids = ((BCompositeSchedule)s).getSchedules();
    for (int i = 0; i < kids.length; ++i)
    {
      BAbstractSchedule r = valueSource(kids[i], t);
      if (r != null) return r;
    }
    return null;
  }
}
