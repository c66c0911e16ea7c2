package javax.baja.schedule;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeSchedule represents on a daily basis at what time of day
 * a schedule entry is in or out of effect.  
 */
public class BTimeSchedule
  extends BAbstractSchedule
{   
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////
  
  public static final Property start = newProperty(268435456, BTime.make(0, 0, 0), null);
  public static final Property finish = newProperty(268435456, BTime.make(0, 0, 0), null);
 
  public BTime getStart() { return (BTime)get(start); }
  public void setStart(BTime v) { set(start, v, null); }
 
  public BTime getFinish() { return (BTime)get(finish); }
  public void setFinish(BTime v) { set(finish, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSchedule.class);

////////////////////////////////////////////////////////////////
// BAbstractSchedule
////////////////////////////////////////////////////////////////
   
  /**
   * Return true if the schedule is in effect for the specified time.
   */
  public boolean isEffective(BAbsTime time)
  {
    if (getAlwaysEffective()) return true;
    return isEffective(time.getTimeOfDayMillis());
  }

  /**
   * Return true if the schedule is in effect for the specified time.
   */
  public boolean isEffective(BTime time)
  {
    if (getAlwaysEffective()) return true;
    return isEffective(time.getTimeOfDayMillis());
  }

  /**
   * Return the absolute time this schedule changes, null if never.
   */
  public BAbsTime nextEvent(BAbsTime time)
  {
    if (getAlwaysEffective()) return null;

    //
    //  If the schedule is not always effective and the effective
    //  duration is zero, then it is never effective.
    //
    BTime start    = getStart();
    BTime finish   = getFinish(); 
    long startMs   = start.getTimeOfDayMillis();
    long finishMs  = finish.getTimeOfDayMillis();
    // A finish of midnight (0 ms) is read as the end of the day, 86,400,000 ms, so 08:00 to 00:00
    // covers the rest of the day.
    long finMs     = finMillis(finishMs);
    // A start at or after the effective finish gives an empty window; because the window never
    // wraps past midnight, 22:00 to 06:00 is never effective.
    if (startMs >= finMs)
      return null;

    //
    //  The schedule does not go continuously as specified by an
    //  always effective flag.  Therefore there must be a change.
    //
    BAbsTime date = time;
    BTime    next = start;
    long      now = time.getTimeOfDayMillis();
    // After the window, the next change is tomorrow's start; before it, today's start.
    if      (now >= finMs)     date = date.nextDay();
    else if (now >= startMs) 
    {
      next = finish;
      // Inside a window ending at midnight, the finish event falls at 00:00 on the next day rather
      // than today.
      if (finishMs == 0) date = date.nextDay();
    }
    
    return BAbsTime.make(
      date.getYear(), 
      date.getMonth(), 
      date.getDay(), 
      next.getHour(), 
      next.getMinute(), 
      next.getSecond(), 
      next.getMillisecond(), 
      time.getTimeZone(), 
      BFacets.make("timeMode", 5));
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
   
  /** 
   * User readable string for the schedule.
   */
  public String toString(Context cx)
  {
    if (getEffectiveValue() == null)
      return lex.getText("timeSchedule.noEffective.toString",
        new Object[] {getStart().toString(cx),getFinish().toString(cx)});
    else
      return lex.getText("timeSchedule.toString",
        new Object[] {getStart().toString(cx),getFinish().toString(cx), getEffectiveValue().valueToString(cx)});
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
     
  /**
   * Construct an unspecified time schedule.
   */
  public BTimeSchedule() {}
  
  /**
   * Construct a schedule specifying the start and end times.
   */
  public BTimeSchedule(BTime start, BTime finish)
  {
    setStart(start);
    setFinish(finish);
  }

  /**
   * Construct a schedule specifying an effective value and 
   * the start and end times.
   */
  public BTimeSchedule(BTime start, BTime finish, BStatusValue effectiveValue)
  {
    setStart(start);
    setFinish(finish);
    setEffectiveValue(effectiveValue);
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  private final boolean isEffective(long time)
  {
    // The window is half-open: the start is included and the finish excluded, so 08:00 to 17:00 is
    // not in effect at exactly 17:00.
    long finMs = finMillis(getFinish().getTimeOfDayMillis());

    return 
       (getStart().getTimeOfDayMillis() <= time) 
    && (time < finMs);
  }  
  
  /**
   * A finish time of midnight means the end of the day.
   */
  private final long finMillis(long finishMs)
  {
    if (finishMs == 0)  
         return 86400000L;
    else return finishMs;
  }

}
