package javax.baja.schedule;

import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BAbstractSchedule is the base of every schedule: it says whether it is
 * in effect at a time, and when that next changes.  A schedule may carry
 * an effective value (the output while it is in effect) and may be made
 * always effective.
 */
public abstract class BAbstractSchedule
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property alwaysEffective = newProperty(0, false, null);
  /**
   * Part of isAlwaysEffective below; subclasses widen that test, so read isAlwaysEffective rather
   * than this getter when deciding effect.
   */
  public boolean getAlwaysEffective() { return getBoolean(alwaysEffective); }
  public void setAlwaysEffective(boolean v) { setBoolean(alwaysEffective, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractSchedule.class);

////////////////////////////////////////////////////////////////
// Schedule
////////////////////////////////////////////////////////////////

  /**
   * Return true if the schedule is in effect at the time.
   */
  public abstract boolean isEffective(BAbsTime time);

  /**
   * Return the next time after the time given at which the schedule may
   * change, or null if it never does.
   */
  public abstract BAbsTime nextEvent(BAbsTime time);

  /**
   * The first time from the time given (on or after it) and before until
   * at which isEffective is as asked; null if none.
   */
  public BAbsTime next(boolean effective, BAbsTime from, BAbsTime until)
  {
    // Walks from event to event, so this ends only if nextEvent returns a strictly later time or
    // null; an equal time would loop forever.
    BAbsTime t = from;
    while (t != null && t.isBefore(until))
    {
      // If the schedule is already as asked at from, from itself is returned.
      if (isEffective(t) == effective) return t;
      t = nextEvent(t);
    }
    return null;
  }

  /**
   * True when the schedule is always in effect.
   */
  public boolean isAlwaysEffective()
  {
    return getAlwaysEffective();
  }

  /**
   * The value this schedule gives while in effect, null if it gives none
   * (kept in the dynamic property "effectiveValue").
   */
  public BStatusValue getEffectiveValue()
  {
    // The property is dynamic, so this is null until setEffectiveValue first runs.
    return (BStatusValue)get("effectiveValue");
  }

  public void setEffectiveValue(BStatusValue v)
  {
    // The slot is created on the first call and replaced in place afterwards.
    if (get("effectiveValue") == null) add("effectiveValue", v);
    else set("effectiveValue", v);
  }

  /**
   * The topmost schedule of the tree this one is in.
   */
  public BAbstractSchedule getRootSchedule()
  {
    BAbstractSchedule root = this;
    BComplex p = getParent();
    // Stops at the first parent that is not a schedule, so a lone schedule is its own root.
    while (p instanceof BAbstractSchedule)
    {
      root = (BAbstractSchedule)p;
      p = p.getParent();
    }
    return root;
  }

  /**
   * The first day of the week: the weekday tag under "weekday.firstDayOfWeek"
   * in this module's lexicon, else sunday.
   */
  public BWeekday getFirstDayOfWeek(BObject arg, Context cx)
  {
    String tag = lex.get("weekday.firstDayOfWeek", null);
    // A missing or unparsable lexicon entry falls back to sunday rather than failing.
    if (tag == null) return BWeekday.sunday;
    try { return BWeekday.make(tag.trim()); }
    catch (Exception e) { return BWeekday.sunday; }
  }

////////////////////////////////////////////////////////////////
// References
////////////////////////////////////////////////////////////////

  /**
   * Note a schedule reference that resolved to this schedule.
   */
  public synchronized void addReference(BScheduleReference ref)
  {
    // Each reference is kept at most once, so removeReference takes it out fully.
    if (!references.contains(ref)) references.add(ref);
  }

  public synchronized void removeReference(BScheduleReference ref)
  {
    references.remove(ref);
  }

  public synchronized BScheduleReference[] getReferences()
  {
    // Returns a new array, so callers can walk it without holding this lock while references
    // change.
    return (BScheduleReference[])references.toArray(new BScheduleReference[references.size()]);
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /**
   * For schedules whose effect depends only on the date: midnight of the
   * first day after the time's day on which isEffective differs from its
   * value at the time, looking at most maxDays ahead; null if none.
   */
  protected BAbsTime nextDateChange(BAbsTime time, int maxDays)
  {
    boolean now = isEffective(time);
    // Midnight of the time's day in its own zone; each step below tests the next midnight.
    BAbsTime d = BAbsTime.make(time.getYear(), time.getMonth(), time.getDay(), 0, 0, 0, 0, time.getTimeZone());
    // maxDays 3 from 10:30 on day D tests midnight of D+1, D+2 and D+3 only; a change within a day
    // is never seen.
    for (int i = 0; i < maxDays; ++i)
    {
      d = d.nextDay();
      if (isEffective(d) != now) return d;
    }
    return null;
  }

  private final ArrayList references = new ArrayList();

  static final Lexicon lex = Lexicon.make("schedule");
  static final Log log = Log.getLog("schedule");
}
