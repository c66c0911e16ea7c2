package javax.baja.schedule;

import com.tridium.schedule.ScheduleUtil;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * MonthSchedule is an EnumSetSchedule over the months, using the month
 * ordinals 0 to 11.  The entries 12 and 13 match months with an even
 * and an odd ordinal respectively.
 * 
 */
public class BMonthSchedule
  extends BEnumSetSchedule
{ 

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Properties  -----------------------------------------------------------

  /**
   * Slot for the {@code set} property.
   * @see javax.baja.schedule.BMonthSchedule#getSet
   * @see javax.baja.schedule.BMonthSchedule#setSet
   */
  public static final Property set = newProperty(268435456, BEnumSet.DEFAULT, BFacets.make("range", BEnumRange.make(ScheduleUtil.months)));
  
  /**
   * Get the {@code set} property.
   * @see javax.baja.schedule.BMonthSchedule#set
   */
  public BEnumSet getSet() { return (BEnumSet)get(set); }
  
  /**
   * Set the {@code set} property.
   * @see javax.baja.schedule.BMonthSchedule#set
   */
  public void setSet(BEnumSet v) { set(set, v, null); }

//  Type  ------------------------------------------------------------------

  /** 
   * Return the Type for this class.
   */
  public Type getType() { return TYPE; }
  /**
   * The enum set range comes from ScheduleUtil.months, so entries outside 0 to 11 carry no month
   * names even though getMax allows 12 and 13.
   */
  public static final Type TYPE = Sys.loadType(BMonthSchedule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * The maximum value for the set: the month ordinals 0 to 11
   * plus 12 and 13 for even and odd months.
   */
  public int getMax() { return 13; }

  /**
   * The minimum value for the set.
   */
  public int getMin() { return 0; }

  /**
   * Also counts as always effective when every month 0 to 11 is set, whatever 12 and 13 hold.
   */
  public boolean isAlwaysEffective()
  {
    if (super.isAlwaysEffective())
      return true;
    else
    {
      // Effective every month if all twelve months are set
      for (int i=0; i <=11; ++i)
      {
        if (contains(i)==false)
          return false;
      }
      return true;
    }
  }


  /**
   * Effective if the month itself is set, or the even or odd
   * entry matching the month ordinal is set.
   */
  public boolean isEffective(BAbsTime now)
  {
    int ord = now.getMonth().getOrdinal();
    if (isEffective(ord))
      return true;
    // January has ordinal 0, so entry 12 (even) matches January, March, May and so on, and entry
    // 13 (odd) matches February, April, June and so on.
    if (ord%2==0) return this.contains(12);  // even ordinal check
    else return this.contains(13);           // odd ordinal check
  }

  /**
   * @see javax.baja.schedule.BAbstractSchedule#nextEvent
   */
  public BAbsTime nextEvent(BAbsTime now)
  {        
    // A schedule that never changes state has no next event, so callers get null instead of a
    // time.
    if (isAlwaysEffective() || isNeverEffective()) return null;

    // The next event is always the first instant of the following month, whether or not the
    // effective state changes there; for example, mid-December gives January 1 of the next year at
    // midnight.
    int month = now.getMonth().getOrdinal();

    // at the end of year?
    if (++month > 11)
      return BAbsTime.make(now.getYear()+1, BMonth.january, 1, 0, 0, 0, 0, now.getTimeZone());
    else
      return BAbsTime.make(now.getYear(), BMonth.make(month), 1, 0, 0, 0, 0, now.getTimeZone());
      
  }

  
}
