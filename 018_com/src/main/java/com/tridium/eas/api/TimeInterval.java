package com.tridium.eas.api;

import com.tridium.eas.util.Alg;

import java.util.Calendar;

import javax.baja.timezone.BTimeZone;

/**
 * TimeInterval represents a length of time interval in years, months, weeks,
 * days, hours, minutes, seconds or milliseconds.
 **/
public class TimeInterval {
  public static final int INTERVAL_MILLS  = 1;
  /**
   * Same value as INTERVAL_MILLS, so both names select one case in every switch.
   */
  public static final int INTERVAL_MILLIS = 1;
  public static final int INTERVAL_SECOND = 2;
  public static final int INTERVAL_MINUTE = 3;
  public static final int INTERVAL_HOUR   = 4;
  public static final int INTERVAL_DAY    = 5;
  public static final int INTERVAL_WEEK   = 6;
  public static final int INTERVAL_MONTH  = 7;
  public static final int INTERVAL_YEAR   = 8;

  /**
   * 86,400,000 milliseconds.
   */
  public static int MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

  public static final TimeInterval INTERVAL_15_MINUTES = new TimeInterval(15, INTERVAL_MINUTE);
  public static final TimeInterval INTERVAL_20_MINUTES = new TimeInterval(20, INTERVAL_MINUTE);
  public static final TimeInterval HALF_HOUR           = new TimeInterval(30, INTERVAL_MINUTE);
  public static final TimeInterval ONE_HOUR            = new TimeInterval(1, INTERVAL_HOUR);
  public static final TimeInterval SIX_HOURS           = new TimeInterval(6, INTERVAL_HOUR);
  public static final TimeInterval HALF_DAY            = new TimeInterval(12, INTERVAL_HOUR);
  public static final TimeInterval ONE_DAY             = new TimeInterval(1, INTERVAL_DAY);
  public static final TimeInterval ONE_WEEK            = new TimeInterval(7, INTERVAL_DAY);
  public static final TimeInterval ONE_MONTH           = new TimeInterval(1, INTERVAL_MONTH);
  /**
   * Used as the identity in getGreatestCommonInterval; comparing against it is by millisecond
   * total.
   */
  public static final TimeInterval INFINITY            = new TimeInterval(Long.MAX_VALUE, INTERVAL_MILLS);

  public static final BTimeZone GMT = BTimeZone.getTimeZone("GMT");

  private int  timeUnit;
  private long nUnits;

  /**
   * Construct a TimeInterval of the given number of the given time units
   */
  public TimeInterval(long units, int timeUnit) {
    this.timeUnit = timeUnit;
    nUnits        = units;
  }

  /**
   * Set number units and type of interval
   * @param nUnits unit amount
   * @param timeUnit <code>TimeInterval.INTERVAL_MINUTE</code>,<code>TimeInterval.INTERVAL_HOUR</code> etc.
   */
  public void set(long nUnits, int timeUnit) {
    this.timeUnit = timeUnit;
    this.nUnits   = nUnits;
  }

  /**
   * Return true if this vime interval is equal to the given.
   * Different unit descriptions for the save time intervals
   * yield true
   */
  public boolean equals(TimeInterval inter) {

    // Compares millisecond totals, so 60 minutes equals 1 hour. Month and year totals are
    // approximations from getIntervalInMillis.
    return ( getMilliseconds() == inter.getMilliseconds() );
  }

  /**
   * Return true if this vime interval is equal to the given milliseconds
   */
  public boolean equals(long mills) {
    return ( getMilliseconds() == mills );

  }


  /**
   * Return true if this vime interval is longer then the given one
   */
  public boolean longer(TimeInterval inter) {
    return ( getMilliseconds() > inter.getMilliseconds() );
  }
  /**
   * Return true if this vime interval is longer then the given milliseconds
   */
  public boolean longer(long mills) {
    return ( getMilliseconds() > mills );
  }

  /**
   * Return true if this time interval is shorter then the given one
   */
  public boolean shorter(TimeInterval inter) {
    return ( getMilliseconds() < inter.getMilliseconds() );

  }
  /**
   * Return true if this time interval is shorter then the given milliseconds
   */
  public boolean shorter(long mills) {
    return ( getMilliseconds() < mills );

  }


  /**
   * Return true if this time interval is descibed in shorter units then the
   * given one. For example, this time interval is shorter than the given one
   * if it is descibed in hours and the given one is descibed in months.
   * Number of units has no effects on comparision.
   */
  public boolean shorterUnits(TimeInterval inter) {
    // Compares the length of one unit of each, so 100 hours is still in shorter units than 1 day.
    return ( getIntervalInMillis(1, getUnit()) < getIntervalInMillis(1, inter.getUnit()) );
  }


  /**
   * Convert this time interval to units one order shorter.
   * For example, convert time interval represented as <i>2 weeks</i> to <i>14 days</i>
   */
  public TimeInterval toShorterUnit() {

    TimeInterval toReturn = null;

    switch ( getUnit() ) {

      case INTERVAL_SECOND:
        toReturn = new TimeInterval(getNUnits() * 1000, INTERVAL_MILLS);
        break;
      case INTERVAL_MINUTE:
        toReturn = new TimeInterval(getNUnits() * 60, INTERVAL_SECOND);
        break;
      case INTERVAL_HOUR:
        toReturn = new TimeInterval(getNUnits() * 60, INTERVAL_MINUTE);
        break;
      case INTERVAL_DAY:
        toReturn = new TimeInterval(getNUnits() * 24, INTERVAL_HOUR);
        break;
      case INTERVAL_WEEK:
        toReturn = new TimeInterval(getNUnits() * 7, INTERVAL_DAY);
        break;
      case INTERVAL_MONTH:
        // A month becomes 31 days here, while getIntervalInMillis counts it as 30.475 days, so
        // converting changes the millisecond total.
        toReturn = new TimeInterval(getNUnits() * 31, INTERVAL_DAY);
        break;
      case INTERVAL_YEAR:
        toReturn = new TimeInterval(getNUnits() * 12, INTERVAL_MONTH);
        break;
      case INTERVAL_MILLS:
        // Milliseconds are the shortest unit; returning this lets callers descending through units
        // stop here.
        return this;
      default:
        throw new IllegalArgumentException("Illegal time unit " + getUnit());
    }

    return toReturn;
  }


  /***
  * Return greatest common factor of the given interval and this time interval
  * represented by the time interval.
  * The greatest common factor is a vime interval that first aligns with
  * this given time interval ans first aligns with this
  * interval. The result of the method is never greater than each of the inputs.
  */
  public TimeInterval getGreatestCommonInterval(TimeInterval interval) {

    if ( interval.equals(INFINITY) ) {
      return this;

    }
    if ( equals(INFINITY) ) {
      return interval;

    }

    if ( getUnit() == interval.getUnit() ) {

      long g = Alg.getGreatestCommonDivisor(getNUnits(), interval.getNUnits());

      // A divisor of 1 in a coarse unit is refined in the next shorter unit, e.g. 2 hours and 3
      // hours become 120 and 180 minutes, giving 60 minutes.
      if ( ( g == 1 ) && ( getUnit() != INTERVAL_MILLS ) ) {
        // if gcd is 1 then it does not make sense for the units as long
        // as we can convert thwe given units to the shorter units
        return ( toShorterUnit().getGreatestCommonInterval(interval.toShorterUnit()) );
      }


      // Same unit with a divisor above 1, or milliseconds: e.g. 4 days and 6 days give 2 days.
      return ( new TimeInterval(g, getUnit()) );

    }

    // units are different

    TimeInterval thisCopy;
    // Refines the other interval step by step until its unit is no longer longer than this one's,
    // then recurses with matching or shorter units.
    if ( shorterUnits(interval) ) {
      // interval in shorter units
      TimeInterval otherCopy = interval.toShorterUnit();
      while ( shorterUnits(otherCopy) ) {
        otherCopy = otherCopy.toShorterUnit();
      }

      return ( getGreatestCommonInterval(otherCopy) );

    }

    // this interval is in shorter units
    thisCopy = toShorterUnit();

    // Refines this interval until its unit reaches or passes the other's.
    while ( interval.shorterUnits(thisCopy) ) {
      thisCopy = thisCopy.toShorterUnit();
    }


    return ( thisCopy.getGreatestCommonInterval(interval) );
  }


  /**
   * Return true if this time interval is represented by integral number
   * aof units of the given time interval
   */
  public boolean isMultipleOf(TimeInterval interval) {

    if ( getUnit() == interval.getUnit() ) {
      // for now we neglect leap seconds, etc.
      long thisAmount = getNUnits();
      long thatAmount = interval.getNUnits();
      if ( thisAmount > thatAmount ) {
        // Accepts either direction of divisibility: 15 minutes and 60 minutes both count as
        // multiples of each other. A zero amount in the modulus throws ArithmeticException.
        return ( ( thisAmount % thatAmount ) == 0 );

      }
      if ( thatAmount > thisAmount ) {
        return ( ( thatAmount % thisAmount ) == 0 );
      }
      return true;
    }

    // units are different

    TimeInterval thisCopy;
    if ( shorterUnits(interval) ) {
      // interval in shorter units
      TimeInterval otherCopy = interval.toShorterUnit();
      while ( shorterUnits(otherCopy) ) {
        otherCopy = otherCopy.toShorterUnit();
      }

      return ( isMultipleOf(otherCopy) );

    }

    // this interval is in shorter units
    thisCopy = toShorterUnit();

    while ( interval.shorterUnits(thisCopy) ) {
      thisCopy = thisCopy.toShorterUnit();
    }


    return ( thisCopy.isMultipleOf(interval) );
  }

  public void setUnit(int timeUnit) {
    this.timeUnit = timeUnit;
  }

  public void setNUnits(long nUnits) {
    this.nUnits = nUnits;
  }

  public int getUnit() {
    return this.timeUnit;
  }

  public long getNUnits() {
    return this.nUnits;
  }
  /** Convert time interval into milliseconds */

  public long getMilliseconds() {
    return getIntervalInMillis(nUnits, timeUnit);

  }

  /** Convert given time interval into milliseconds */
  public static long getIntervalInMillis(long nUnits, int timeUnit) {
    switch ( timeUnit ) {
      case INTERVAL_MILLS:

        return nUnits;

      case INTERVAL_SECOND:
        return nUnits * 1000L;
      case INTERVAL_MINUTE:
        // Integer arithmetic in long because nUnits is long; e.g. 15 minutes gives 900,000.
        return nUnits * 60 * 1000;
      case INTERVAL_HOUR:
        return nUnits * 60 * 60 * 1000;
      case INTERVAL_DAY:
        return nUnits * 24 * 60 * 60 * 1000;
      case INTERVAL_WEEK:
        return nUnits * 7 * 24 * 60 * 60 * 1000;
      case INTERVAL_MONTH:
        // A month is taken as 30.475 days and a year as 365.25 days, truncated to whole
        // milliseconds.
        return (long)( nUnits * 30.475 * 24 * 60 * 60 * 1000 );
      case INTERVAL_YEAR:
        return (long)( nUnits * 365.25 * 24 * 60 * 60 * 1000 );


    }

    // Unknown units give 0 milliseconds rather than an exception.
    return 0;
  }


  public int getCalendarField() {

    return getCalendarField(timeUnit);
  }

  public static int getCalendarField(int timeUnit) {
    switch ( timeUnit ) {
      case INTERVAL_MILLS:
        return Calendar.MILLISECOND;
      case INTERVAL_SECOND:
        return Calendar.SECOND;
      case INTERVAL_MINUTE:
        return Calendar.MINUTE;
      case INTERVAL_HOUR:
        return Calendar.HOUR_OF_DAY;
      case INTERVAL_DAY:
        return Calendar.DATE;
      case INTERVAL_WEEK:
        return Calendar.WEEK_OF_MONTH;
      case INTERVAL_MONTH:
        return Calendar.MONTH;
      case INTERVAL_YEAR:
        return Calendar.YEAR;
      default:
        // should never get here

        return -1;

    }
  }


  /**
   * Number of whole intervals in the offset, e.g. 45 minutes with a 15 minute interval gives index
   * 3. Months and years are rejected since they have no fixed length here.
   */
  public int getIndexByOffset(long offsetMills) {


    switch ( timeUnit ) {
      case INTERVAL_MILLS:
        return (int)( offsetMills / nUnits );

      case INTERVAL_SECOND:
        return (int)( offsetMills / ( nUnits * 1000L ) );

      case INTERVAL_MINUTE:
        return (int)( offsetMills / ( nUnits * 1000L * 60L ) );

      case INTERVAL_HOUR:
        return (int)( offsetMills / ( nUnits * 1000L * 60L * 60L ) );

      case INTERVAL_DAY:
        return (int)( offsetMills / ( nUnits * 1000L * 60L * 60L * 24L ) );

      case INTERVAL_WEEK:
        return (int)( offsetMills / ( nUnits * 1000L * 60L * 60L * 24L * 7L ) );


      default:
        throw new IllegalArgumentException("Illegal intl_unit agument value " + timeUnit);
    }

  }

  public String toString() {
    return "TimeInterval[" + timeUnit + "," + nUnits + "]";

  }


} //end TimeInterval
