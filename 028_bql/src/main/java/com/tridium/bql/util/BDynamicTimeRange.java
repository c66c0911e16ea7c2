/*
 * Represents a reporting period that is either one of a set of named relative periods, whose
 * bounds are worked out against a current time supplied by the caller, or a fixed range holding
 * explicit start and end times. Relative periods are shared instances, reached through make with a
 * range type or a case-insensitive id lookup in byId; fixed ranges come from make with two times.
 * getStartTime and getEndTime turn a period into concrete bounds. toOrdParams and fromOrdParams
 * convert to and from "period=" ord parameters, while encode/decode and
 * encodeToString/decodeFromString give the binary and text forms.
 */
package com.tridium.bql.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BDynamicTimeRange is either one of the predefined relative periods
 * or a fixed range with a start and end time.
 */
public final class BDynamicTimeRange
  extends BSimple
{
////////////////////////////////////////////////////////////////
// Static factories
////////////////////////////////////////////////////////////////

  public static final BDynamicTimeRange TODAY         = new BDynamicTimeRange(BDynamicTimeRangeType.today);
  public static final BDynamicTimeRange LAST_24_HOURS = new BDynamicTimeRange(BDynamicTimeRangeType.last24Hours);

  public static final BDynamicTimeRange YESTERDAY     = new BDynamicTimeRange(BDynamicTimeRangeType.yesterday);

  public static final BDynamicTimeRange WEEK_TO_DATE  = new BDynamicTimeRange(BDynamicTimeRangeType.weekToDate);
  public static final BDynamicTimeRange LAST_WEEK     = new BDynamicTimeRange(BDynamicTimeRangeType.lastWeek);
  public static final BDynamicTimeRange LAST_7_DAYS   = new BDynamicTimeRange(BDynamicTimeRangeType.last7Days);

  public static final BDynamicTimeRange MONTH_TO_DATE = new BDynamicTimeRange(BDynamicTimeRangeType.monthToDate);
  public static final BDynamicTimeRange LAST_MONTH    = new BDynamicTimeRange(BDynamicTimeRangeType.lastMonth);

  public static final BDynamicTimeRange YEAR_TO_DATE  = new BDynamicTimeRange(BDynamicTimeRangeType.yearToDate);
  public static final BDynamicTimeRange LAST_YEAR     = new BDynamicTimeRange(BDynamicTimeRangeType.lastYear);

  /**
   * A fixed range with both bounds BAbsTime.NULL; the inversion check in make is skipped for null
   * bounds, so this open range is accepted and its start and end resolve to NULL.
   */
  public static final BDynamicTimeRange DEFAULT = BDynamicTimeRange.make(BAbsTime.NULL, BAbsTime.NULL);

  /**
   * Static initializers run in text order, so this map must be created before the static block
   * below fills it; moving the block above this line would make it put into a null map.
   */
  private static final HashMap byId = new HashMap();

  static
  {
    // Keys are lowercased tags and make(String) lowercases its argument too, so an id that differs
    // from a tag only in case still matches; timeRange is never registered, so it cannot be looked
    // up by id.
    byId.put(BDynamicTimeRangeType.today.getTag().toLowerCase(), TODAY);
    byId.put(BDynamicTimeRangeType.last24Hours.getTag().toLowerCase(), LAST_24_HOURS);
    byId.put(BDynamicTimeRangeType.yesterday.getTag().toLowerCase(), YESTERDAY);
    byId.put(BDynamicTimeRangeType.weekToDate.getTag().toLowerCase(), WEEK_TO_DATE);
    byId.put(BDynamicTimeRangeType.lastWeek.getTag().toLowerCase(), LAST_WEEK);
    byId.put(BDynamicTimeRangeType.last7Days.getTag().toLowerCase(), LAST_7_DAYS);
    byId.put(BDynamicTimeRangeType.monthToDate.getTag().toLowerCase(), MONTH_TO_DATE);
    byId.put(BDynamicTimeRangeType.lastMonth.getTag().toLowerCase(), LAST_MONTH);
    byId.put(BDynamicTimeRangeType.yearToDate.getTag().toLowerCase(), YEAR_TO_DATE);
    byId.put(BDynamicTimeRangeType.lastYear.getTag().toLowerCase(), LAST_YEAR);
  }

  /**
   * Returns the shared instance for a relative type; timeRange is rejected because it needs
   * bounds, and any other value, including null, reaches the bare IllegalArgumentException at the
   * end.
   */
  public static final BDynamicTimeRange make(final BDynamicTimeRangeType rangeType)
  {
    if (rangeType == BDynamicTimeRangeType.today)         return TODAY;
    if (rangeType == BDynamicTimeRangeType.last24Hours)   return LAST_24_HOURS;

    if (rangeType == BDynamicTimeRangeType.yesterday)     return YESTERDAY;

    if (rangeType == BDynamicTimeRangeType.weekToDate)    return WEEK_TO_DATE;
    if (rangeType == BDynamicTimeRangeType.lastWeek)      return LAST_WEEK;
    if (rangeType == BDynamicTimeRangeType.last7Days)     return LAST_7_DAYS;

    if (rangeType == BDynamicTimeRangeType.monthToDate)   return MONTH_TO_DATE;
    if (rangeType == BDynamicTimeRangeType.lastMonth)     return LAST_MONTH;

    if (rangeType == BDynamicTimeRangeType.yearToDate)    return YEAR_TO_DATE;
    if (rangeType == BDynamicTimeRangeType.lastYear)      return LAST_YEAR;

    if (rangeType == BDynamicTimeRangeType.timeRange)    throw new IllegalArgumentException("Must provide time bounds with timeRange.");

    throw new IllegalArgumentException();
  }

  public static final BDynamicTimeRange make(final String id)
  {
    // A null id throws NullPointerException here; an unknown id becomes null from the map and is
    // reported as IllegalArgumentException below.
    final String key = id.toLowerCase();
    final BDynamicTimeRange result = (BDynamicTimeRange)byId.get(key);

    if (result != null)
      return result;
    else
      throw new IllegalArgumentException("Invalid period id: " + id);
  }

  /**
   * Always builds a new instance. Equal bounds pass, since isAfter is false for them, and a Java
   * null argument throws NullPointerException on isNull.
   */
  public static final BDynamicTimeRange make(final BAbsTime startTime, final BAbsTime endTime)
  {
    final BDynamicTimeRange result = new BDynamicTimeRange();
    result.rangeType = BDynamicTimeRangeType.timeRange;

    // sanity check:  make sure the time bounds aren't inverted
    if (!startTime.isNull() && !endTime.isNull() && startTime.isAfter(endTime))
      throw new IllegalArgumentException("Start time is after endTime time.");

    result.startTime = startTime;
    result.endTime   = endTime;

    return result;
  }

////////////////////////////////////////////////////////////////
// Ord factories
////////////////////////////////////////////////////////////////

  public static final BDynamicTimeRange fromOrdParams(final String params)
  {
    // remove the leading "period=", then see if we're even going to have a start or end.
    final String s = params.substring("period=".length());

    // if we aren't specifying a timeRange, we're done
    if (!s.startsWith(BDynamicTimeRangeType.timeRange.getTag()))
      return BDynamicTimeRange.make(BDynamicTimeRangeType.make(s));

    // we were given a timeRange to work with:  collect whatever start and end
    // were sent, then make a timeRange instance from them
    BAbsTime startTime = BAbsTime.NULL;
    // Bounds not present in the parameters stay NULL, so "period=" with the timeRange tag and
    // nothing else gives an open range equal to DEFAULT.
    BAbsTime endTime = BAbsTime.NULL;

    // The first piece is the type tag itself; it matches neither prefix, so the loop passes over
    // it, as it does any other unknown piece.
    final String[] params2 = TextUtil.splitAndTrim(s, ';');

    for (int i = 0; i < params2.length; i++)
    {
      // A bound that fails to parse is only printed and left NULL, so bad text widens the range
      // instead of failing the call.
      try
      {
        if (params2[i].startsWith("start="))
        {
          startTime = BAbsTime.make(params2[i].substring("start=".length()));
        }
        else if (params2[i].startsWith("end="))
        {
          endTime = BAbsTime.make(params2[i].substring("end=".length()));
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // make checks the parsed bounds again, so a start later than the end still throws
    // IllegalArgumentException.
    return BDynamicTimeRange.make(startTime, endTime);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public final BDynamicTimeRangeType getRangeType() { return rangeType; }

  /**
   * Raw stored bounds; for relative periods these are BAbsTime.NULL, not computed values.
   */
  public final BAbsTime getFixedStartTime() { return startTime; }

  public final BAbsTime getFixedEndTime() { return endTime; }

  public final BAbsTime getStartTime(final BAbsTime currentTime)
  {
    return getStartTime(currentTime, null);
  }

  /**
   * The zone is used only by the month and year branches, which build times from fields; the other
   * branches derive from currentTime and ignore it.
   */
  public final BAbsTime getStartTime(final BAbsTime currentTime, final BTimeZone zone)
  {
    // use the given zone, or the current time's zone when none is given
    final BTimeZone additionalTimeInfoZone = (zone != null) ? zone : currentTime.getTimeZone();

    // fixed range
    if (rangeType == BDynamicTimeRangeType.timeRange)
      return startTime;
    else
    // cascade down daily
    if (rangeType == BDynamicTimeRangeType.today)
      return BAbsTime.make(currentTime, BTime.MIDNIGHT);
    else
    if (rangeType == BDynamicTimeRangeType.last24Hours)
      return currentTime.subtract(BRelTime.DAY);
    else
    // cascade down daily
    if (rangeType == BDynamicTimeRangeType.yesterday)
      return BAbsTime.make(currentTime.prevDay(), BTime.MIDNIGHT);
    else
    // cascade down weekly
    if (rangeType == BDynamicTimeRangeType.weekToDate)
    {
      // Walks back one day at a time to Sunday, zero to six steps; on a Wednesday the 17th this
      // gives Sunday the 14th at midnight.
      BAbsTime startTime = currentTime;
      while (startTime.getWeekday() != BWeekday.sunday)
        startTime = startTime.prevDay();
      return BAbsTime.make(startTime, BTime.MIDNIGHT);
    }
    else
    if (rangeType == BDynamicTimeRangeType.lastWeek)
    {
      // we can cheat here and just find the previous full week
      BAbsTime startTime = currentTime;
      // First reaches this week's Sunday; on Wednesday the 17th that is the 14th.
      while (startTime.getWeekday() != BWeekday.sunday)
        startTime = startTime.prevDay();

      // we're now at the last sunday
      // step back one day, then keep going back until we hit the sunday before it
      startTime = startTime.prevDay();
      // After stepping back to Saturday the 13th, six more steps reach Sunday the 7th, giving a
      // full previous week that starts at midnight.
      while (startTime.getWeekday() != BWeekday.sunday)
        startTime = startTime.prevDay();

      return BAbsTime.make(startTime, BTime.MIDNIGHT);
    }
    else
    if (rangeType == BDynamicTimeRangeType.last7Days)
    {
      // Seven steps back then midnight: on Wednesday the 17th the start is Wednesday the 10th at
      // 00:00, and getEndTime ends on the 16th, so today is excluded.
      BAbsTime startTime = currentTime;
      for (int i = 0; i < 7; i++)
        startTime = startTime.prevDay();
      return BAbsTime.make(startTime, BTime.MIDNIGHT);
    }
    else
    // cascade down monthly
    if (rangeType == BDynamicTimeRangeType.monthToDate)
    {
      // First day of the current month at midnight in the chosen zone.
      return BAbsTime.make(currentTime.getYear(), currentTime.getMonth(), 1,
                           0, 0, 0, 0, additionalTimeInfoZone);
    }
    else
    if (rangeType == BDynamicTimeRangeType.lastMonth)
    {
      // Year and month are both read from previousMonth, so any year change made by prevMonth
      // carries into the result.
      final BAbsTime previousMonth = currentTime.prevMonth();

      return BAbsTime.make(previousMonth.getYear(), previousMonth.getMonth(), 1,
                           0, 0, 0, 0, additionalTimeInfoZone);
    }
    else
    // cascade down yearly
    if (rangeType == BDynamicTimeRangeType.yearToDate)
    {
      return BAbsTime.make(currentTime.getYear(), BMonth.january, 1,
                           0, 0, 0, 0, additionalTimeInfoZone);
    }
    else
    if (rangeType == BDynamicTimeRangeType.lastYear)
    {
      // One year back from the current year, starting 1 January at midnight.
      return BAbsTime.make(currentTime.getYear() - 1, BMonth.january, 1,
                           0, 0, 0, 0, additionalTimeInfoZone);
    }
    else
      throw new IllegalStateException("Unsupported range type: " + rangeType);
  }

  public final BAbsTime getEndTime(final BAbsTime currentTime)
  {
    return getEndTime(currentTime, null);
  }

  /**
   * To-date periods end at currentTime itself; completed periods end at LAST_INSTANT of their
   * final day, so consecutive days do not overlap.
   */
  public final BAbsTime getEndTime(final BAbsTime currentTime, final BTimeZone zone)
  {
    // use the given zone, or the current time's zone when none is given
    final BTimeZone additionalTimeInfoZone = (zone != null) ? zone : currentTime.getTimeZone();

    // fixed range
    if (rangeType == BDynamicTimeRangeType.timeRange)
      return endTime;
    else
    // cascade down daily
    if (rangeType == BDynamicTimeRangeType.today)
      return BAbsTime.make(currentTime, LAST_INSTANT);
    else
    if (rangeType == BDynamicTimeRangeType.last24Hours)
      return currentTime;
    else
    // cascade down daily
    if (rangeType == BDynamicTimeRangeType.yesterday)
      return BAbsTime.make(currentTime.prevDay(), LAST_INSTANT);
   else
    // cascade down weekly
    if (rangeType == BDynamicTimeRangeType.weekToDate)
    {
      return currentTime;
    }
    else
    if (rangeType == BDynamicTimeRangeType.lastWeek)
    {
      // we can end right at the previous sunday, we'll be just to the left of it (still in the prev day).
      // from that, go back one day to see Saturday before that
      BAbsTime endTime = currentTime;
      // Same walk as the start: from Wednesday the 17th it reaches Sunday the 14th, then one step
      // back gives Saturday the 13th at 23:59:59.999, closing the week that started on the 7th.
      while (endTime.getWeekday() != BWeekday.sunday)
        endTime = endTime.prevDay();

      endTime = endTime.prevDay();
      return BAbsTime.make(endTime, LAST_INSTANT);
    }
    else
    if (rangeType == BDynamicTimeRangeType.last7Days)
    {
      // Yesterday's last instant, closing the seven whole days that begin at the computed start.
      return BAbsTime.make(currentTime.prevDay(), LAST_INSTANT);
    }
    else
    // cascade down monthly
    if (rangeType == BDynamicTimeRangeType.monthToDate)
    {
      return currentTime;
    }
    else
    if (rangeType == BDynamicTimeRangeType.lastMonth)
    {
      final BAbsTime previousMonth = currentTime.prevMonth();

      // getDaysInMonth supplies the last day, so February ends on the 28th or 29th by year.
      return BAbsTime.make(previousMonth.getYear(), previousMonth.getMonth(),
                           BAbsTime.getDaysInMonth(previousMonth.getYear(), previousMonth.getMonth()),
                           LAST_INSTANT.getHour(), LAST_INSTANT.getMinute(), LAST_INSTANT.getSecond(),
                           LAST_INSTANT.getMillisecond(), additionalTimeInfoZone);
    }
    else
    // cascade down yearly
    if (rangeType == BDynamicTimeRangeType.yearToDate)
    {
      return currentTime;
    }
    else
    if (rangeType == BDynamicTimeRangeType.lastYear)
    {
      // Last instant of 31 December in the previous year, matching the lastYear start.
      return BAbsTime.make(currentTime.getYear() - 1, BMonth.december,
                           BAbsTime.getDaysInMonth(currentTime.getYear() - 1, BMonth.december),
                           LAST_INSTANT.getHour(), LAST_INSTANT.getMinute(), LAST_INSTANT.getSecond(),
                           LAST_INSTANT.getMillisecond(), additionalTimeInfoZone);
    }
    else
      throw new IllegalStateException("Unsupported range type: " + rangeType);
  }

////////////////////////////////////////////////////////////////
// Conversion
////////////////////////////////////////////////////////////////

  public final String toOrdParams()
  {
    // Relative periods carry only their tag, so fromOrdParams rebuilds them through the shared
    // instances.
    if (rangeType != BDynamicTimeRangeType.timeRange)
      return "period=" + rangeType.getTag();

    final StringBuffer sb = new StringBuffer(32);

    sb.append("period=").append(rangeType.getTag());

    BAbsTime absTime = getFixedStartTime();
    // NULL bounds are left out; fromOrdParams then leaves them NULL, so the output parses back to
    // an equal value.
    if (absTime != null && !absTime.isNull())
      sb.append(';').append("start=").append(absTime.encodeToString());

    absTime = getFixedEndTime();
    if (absTime != null && !absTime.isNull())
      sb.append(';').append("end=").append(absTime.encodeToString());

    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode()
  {
    // Uses the same three fields as equals, so equal values hash alike; this needs the bounds to
    // be BAbsTime.NULL rather than Java null.
    int code = 23;
    code = code + rangeType.hashCode();
    code = code * 37 + startTime.hashCode();
    code = code * 37 + endTime.hashCode();
    return code;
  }

  public final boolean equals(final Object obj)
  {
    if (obj instanceof BDynamicTimeRange)
    {
      final BDynamicTimeRange t = (BDynamicTimeRange)obj;
      // Range types are compared by reference and bounds by value, so a decoded copy of a relative
      // period equals the shared instance.
      return ((rangeType == t.rangeType) && startTime.equals(t.startTime) && endTime.equals(t.endTime));
    }

    return false;
  }

////////////////////////////////////////////////////////////////
// Property handling
////////////////////////////////////////////////////////////////

  public final void encode(final DataOutput out)
    throws IOException
  {
    // decode reads back in this exact order: type, start, end.
    rangeType.encode(out);
    startTime.encode(out);
    endTime.encode(out);
  }

  public final BObject decode(final DataInput in)
    throws IOException
  {
    final BDynamicTimeRange decoded = new BDynamicTimeRange();

    // The timeRange constant only acts as the decoder; the type returned is whatever was written.
    decoded.rangeType = (BDynamicTimeRangeType)BDynamicTimeRangeType.timeRange.decode(in);
    decoded.startTime = (BAbsTime)BAbsTime.DEFAULT.decode(in);
    decoded.endTime   = (BAbsTime)BAbsTime.DEFAULT.decode(in);

    return decoded;
  }

  public final String encodeToString()
    throws IOException
  {
    // A relative period's text form is its type encoding alone; a fixed range becomes the type,
    // then ":startTime=" value, ';', "endTime=" value.
    if (rangeType != BDynamicTimeRangeType.timeRange)
      return rangeType.encodeToString();

    return rangeType.encodeToString() + ":startTime=" + startTime.encodeToString() + ';' +
                                        "endTime="   + endTime.encodeToString();
  }

  public final BObject decodeFromString(final String str)
    throws IOException
  {
    // if there's no colon, then we're just encoding a single range type
    final int colonIdx = str.indexOf(':');

    // With no colon the string goes to the id lookup, so an unknown value throws
    // IllegalArgumentException rather than IOException.
    if (colonIdx == -1)
      return BDynamicTimeRange.make(str);

    // it's more interesting, so we're dealing with a custom time range
    final int semiColonIdx = str.indexOf(';');

    // Starts as a default instance; the type and both bounds are overwritten below once each part
    // checks out.
    final BDynamicTimeRange result = new BDynamicTimeRange();

    // check the leader to make sure we're what we expect
    String s = str.substring(0, colonIdx);

    if (!s.equals(BDynamicTimeRangeType.timeRange.getTag()))
      throw new IOException("Invalid string encoding: " + str);

    result.rangeType = BDynamicTimeRangeType.timeRange;

    // now, get the start time
    s = str.substring(colonIdx + 1, semiColonIdx);

    // The text between the first colon and the first semicolon must read "startTime=" followed by
    // the encoded time.
    final int equalsIdx = s.indexOf('=');

    if (equalsIdx == -1)
      throw new IOException("Invalid string encoding: " + str);

    if (!s.substring(0, equalsIdx).equals("startTime"))
      throw new IOException("Invalid string encoding: " + str);

    result.startTime = (BAbsTime)BAbsTime.DEFAULT.decodeFromString(s.substring(equalsIdx + 1));

    // now, get the end time
    s = str.substring(semiColonIdx + 1);
    // Everything after the first semicolon must read "endTime=" followed by the encoded time.
    final int equalsIdx2 = s.indexOf('=');

    if (equalsIdx2 == -1)
      throw new IOException("Invalid string encoding: " + str);

    if (!s.substring(0, equalsIdx2).equals("endTime"))
      throw new IOException("Invalid string encoding: " + str);

    result.endTime = (BAbsTime)BAbsTime.DEFAULT.decodeFromString(s.substring(equalsIdx2 + 1));

    // return what we got
    return result;
  }

////////////////////////////////////////////////////////////////
// Boilerplate
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRange.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BDynamicTimeRange()
  {
    // Defaults to today only as a placeholder; make and the decoders overwrite the fields they
    // need.
    this(BDynamicTimeRangeType.today);
  }

  private BDynamicTimeRange(final BDynamicTimeRangeType rangeType)
  {
    this.rangeType = rangeType;
    // Relative periods keep NULL bounds, which getFixedStartTime, hashCode and equals depend on.
    this.startTime = this.endTime = BAbsTime.NULL;
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final BTime LAST_INSTANT = BTime.make(23, 59, 59, 999);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BDynamicTimeRangeType rangeType;

  /**
   * Meaningful only for timeRange; either may be NULL to leave that side open.
   */
  private BAbsTime startTime;
  private BAbsTime endTime;
}
