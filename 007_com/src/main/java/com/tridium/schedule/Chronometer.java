package com.tridium.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BWeekday;

/**
 * Gregorian calendar object used for calendar work.
 * This object adds some functionality to GregorianCalendar
 * which makes it more of a "absTime" instead of a calendar.
 *
 */
public class Chronometer extends GregorianCalendar
{

  /**
   * Default constructor.
   */
  public Chronometer()
  {
    super();
  }

  /**
   * Convenience constructor.
   */
  public Chronometer(int year, int month, int day, int hour,
                     int min, int sec, int mSecs)
  {
    super(year,month,day,hour,min,sec);
    // Only a positive mSecs is applied; zero or negative leaves the millisecond field at the 0 the
    // superclass constructor sets.
    if (mSecs>0) set(GregorianCalendar.MILLISECOND, mSecs);
  }

/**
 * Constructor taking a long.
 * @param millis Milliseconds since January 1, 1970, 00:00:00.000 GMT.
 */
  public Chronometer(long millis)
  {
    super();
    setMillis(millis);
  }

/**
 * Constructor taking a BAbsTime.
 * @param abstime The BAbsTime instance.
 */
  public Chronometer(BAbsTime abstime)
  {
    super();
    setMillis(abstime.getMillis());
  }

//**< --- general utils ---

/**
 * Add one day.
 */
public void addDate()
{
  // Steps forward one day by hand: the last day of the month wraps to 1, December (11) wraps to
  // January (0), and the year goes up by one, so 31 Dec 2023 becomes 1 Jan 2024.
  int date = this.internalGet(Calendar.DATE);
  if (date == getActualMaximum(Calendar.DATE)) date = 1;
  else date++;
  set(DATE,date);
  if (date == 1)
  {
    int month = this.internalGet(Calendar.MONTH);
    if (month == 11) month = 0;
    else month++;
    this.set(Calendar.MONTH, month);
    if (month == 0)
    {
      int year = this.internalGet(Calendar.YEAR);
      this.set(Calendar.YEAR, year + 1);
    }
  }
}

/**
 * Compare a Chronometer object with this object.
 */
public int compareTo(Calendar other)
{
  // Throws ClassCastException unless other is a Chronometer.
  return compareTo((Chronometer)other);
}

/**
 * Compare a Chronometer object with this object.
 */
public int compareTo(Chronometer other)
{
  return compareTo(other.getMillis());
}

/**
 * Compare a long with the getTimeInMillis
 * of this instance.
 */
public int compareTo(long millis)
{
  long thisMillis = this.getTimeInMillis();
  if (thisMillis > millis) return 1;
  else if (thisMillis < millis) return -1;
  else return 0;
}

/**
 * Get BAbsTime...
 */
public BAbsTime getAbsTime()
{
  return BAbsTime.make(getTimeInMillis());
}

/**
 * Return the value of getTimeInMillis().
 */
public long getMillis()
{
  return getTimeInMillis();
}

/**
 * Get the month as a BMonth.
 */
public BMonth getMonth()
{
  return BMonth.make(this.internalGet(Calendar.MONTH));
}

/**
 * Get the weekday as a BWeekday.
 * Note: GregorianCalendar returns 1=SUNDAY ... 7=SATURDAY
 * BWeekday uses 0=SUNDAY ... 6=SATURDAY
 */
public BWeekday getWeekday()
{
  return BWeekday.make(this.get(Calendar.DAY_OF_WEEK)-1);
}

/**
 * Set the millisecond time.
 */
public void setMillis(long millis)
{
  setTimeInMillis(millis);
}

/**
 * Subtract one day from date.
 */
public void subtractDate()
{
  int date = this.internalGet(Calendar.DATE);
  // Days after the 1st only decrement. On the 1st the month is stepped back first (January wraps
  // to December of the previous year), so getActualMaximum reads the new month: 1 Mar 2024 becomes
  // 29 Feb 2024.
  if (date > 1) this.set(DATE,--date);
  else // have to subtract month
  {
    int month = this.internalGet(Calendar.MONTH);
    if (month == 0)
    {
      this.set(Calendar.MONTH, 11);
      int year = this.internalGet(Calendar.YEAR);
      this.set(Calendar.YEAR, year - 1);
    }
    else this.set(Calendar.MONTH, --month);
      // This runs for both month branches.
      this.set(DATE, this.getActualMaximum(DATE));
  }
}

//**< --- some defaults
public static final BRelTime _90_DAYS = BRelTime.make(7776000000L);
/**
 * 90 days is 90 × 86,400,000 = 7,776,000,000 ms, and 365 days is 365 × 86,400,000 = 31,536,000,000
 * ms, with no leap day.
 */
public static final BRelTime _365_DAYS = BRelTime.make(31536000000L);

};
