package javax.baja.schedule;

import com.tridium.schedule.ScheduleUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * BWeekOfMonthSchedule represents an effective schedule by designated
 * interval by which weeks in a month are in or out of effect.  
 */
public class BWeekOfMonthSchedule 
  extends BEnumSetSchedule
{
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////
    
  public static final Property set = newProperty(268435456, BEnumSet.DEFAULT,
    BFacets.make("range", BEnumRange.make(ScheduleUtil.weeksOfMonth)));
 
  public BEnumSet getSet() { return (BEnumSet)get(set); }
  public void setSet(BEnumSet v) { set(set, v, null); }
 
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekOfMonthSchedule.class);

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /** 
   * Return the week (1 based) given the specified
   * day of month.
   */
  public static final int dayToWeek(int day)
  {
    while (day % 7 != 0) day++;
    // Rounds up to a multiple of 7 before dividing: days 1 to 7 give 1, 8 to 14 give 2, and 29 to
    // 31 give 5.
    return day / 7;
  }
  
  /**
   * Returns the 1-based week of the month, counting weeks that begin on the schedule's first day
   * of week. The first day of week is cached after the first lookup.
   */
  public final int dayToCalWeek(BAbsTime date)
  {
    // determine the default first of month day of week
    int d1 = BAbsTime.make(date.getYear(), date.getMonth(), 1).
      getWeekday().getOrdinal();

    // check the first day of week
    if (firstDayOfWeek == null) firstDayOfWeek = findFirstDayOfWeek();
    int d2 = firstDayOfWeek.getOrdinal();
    
    // if first day of week is greater than first of month
    // day of week, then we are still in the first calendar week
    if (d2 > d1) d1 += 7;

    // determine where we are in terms of the
    // number of days between
    int d = date.getDay() + d1 - d2;

    // round up if the week is not "fully aligned", meaning
    // that we have partial a week we will sandwich between 
    // the previous week and the next first of week
    if (d % 7 != 0) d += (7 - (d % 7));
    
    // return the 1 based calendar week of month
    return d / 7;
  }

  private final BWeekday findFirstDayOfWeek()
  {
    BAbstractSchedule root = getRootSchedule();

    // A refBase ord on the root takes precedence and is resolved; its target must be a
    // BAbstractSchedule or the cast fails.
    BOrd refBase = (BOrd)root.get("refBase");
    if (refBase != null)
      return getFirstDayOfWeekOrDefault((BAbstractSchedule)refBase.resolve().get());

    if (root.isMounted())
      return getFirstDayOfWeekOrDefault(root);

    return root.getFirstDayOfWeek(null, null);
  }

  private final BWeekday getFirstDayOfWeekOrDefault(BAbstractSchedule sch)
  {
    BWeekday ordinal = (BWeekday)sch.getComponentSpace().fw(109, sch, "reflect:getFirstDayOfWeek", null, null);
    // A null reply from the component space falls back to BWeekday.DEFAULT.
    return ordinal == null ? BWeekday.DEFAULT : ordinal;
  }

////////////////////////////////////////////////////////////////
// BAbstractSchedule
////////////////////////////////////////////////////////////////

  public int getMin() { return 1; }    

  public int getMax() { return 12; }    
  
  /**
   * If all weeks are selected, the day of week set may not be,
   * otherwise this schedule is always effective
   */
  public boolean isAlwaysEffective()
  { 
    // The checks below return true only when every calendar day is covered by some chosen ordinal.
    // Ordinals 1 to 5 are fixed weeks, 6 is the last seven days, and 7 to 12 are calendar weeks 1
    // to 6 (dayToCalWeek + 6, see isEffective).
    if (super.isAlwaysEffective()) return true;    

    BEnumSet set = getSet();
    if (
           !set.contains(1) 
        && !set.contains(7) 
    )
      return false;

    if (
        (
           !set.contains(1)
        || !set.contains(2)
        ) 
        && !set.contains(8) 
    )
      return false;

    if (
        (
           !set.contains(2)
        || !set.contains(3)
        ) 
        && !set.contains(9) 
    )
      return false;

    if (
        (
           !set.contains(3)
        || !set.contains(4)
        ) 
        && !set.contains(10) 
    )
      return false;

    // The tail of calendar week 5 can reach days covered only by week 5 or, near the month end, by
    // week 6 or the last-seven-days option.
    if (
        (
           !set.contains(4)
        || (
             !set.contains(5)
          && !set.contains(6)
          )
        ) 
        && !set.contains(11) 
    )
      return false;
    
    if (
      (!set.contains(5)
    && !set.contains(6)) 
      && !set.contains(12) 
    )
      return false;

    return true;
  }
    
  /**
   * Return true if the week of month schedule is in effect for 
   * the specified time.
   */
  public boolean isEffective(BAbsTime date)
  {
    // A day is effective if its fixed week, its calendar week (offset by 6), or the
    // last-seven-days option matches.
    int w = dayToWeek(date.getDay());
    int c = dayToCalWeek(date);
  
    //
    // Check to see if a regular week is opted.
    //
    if (isEffective(w)) return true;

    //
    // Check to see if a calendar week is opted
    //
    if (isEffective(c+6)) return true;

    //
    // If last week is opted, then effective if in the last
    // seven days of the month
    //
    if (contains(6))
    {
      // In a 30-day month the last seven days are days 24 to 30.
      return date.getDay() > 
        BAbsTime.getDaysInMonth(date.getYear(), date.getMonth()) - 7;
    }
    return false;
  }

  /**
   * Return the absolute time this schedule changes, null if never.
   */
  public BAbsTime nextEvent(BAbsTime time)
  {
    if (isAlwaysEffective()) return null;
    if (isNeverEffective()) return null;
    boolean isEffective = isEffective(time);

    // The search steps whole days from local midnight, so the event returned is always at 00:00 of
    // the first day whose effectiveness differs from the given time.
    BAbsTime next = BAbsTime.make(
      time.getYear(), 
      time.getMonth(), 
      time.getDay(), 
      0, 
      0, 
      0, 
      0, 
      time.getTimeZone());

    // This loop ends only because never and always effective sets were rejected above; a set that
    // is effective for no date in any month would loop forever.
    while (true)
    {
      if (isEffective(next) == isEffective) next = next.nextDay();
      else return next;
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  BWeekday firstDayOfWeek;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
     
  /**
   * Default constructor.
   */
  public BWeekOfMonthSchedule()
  {
    resetFirstDayOfWeek();
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  private final void resetFirstDayOfWeek() { firstDayOfWeek = null; }
  
}
