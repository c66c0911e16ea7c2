/*
 * Stores a wall-clock date and time as seven int fields with no zone attached. Converting to or
 * from an instant goes through a BTimeZone, so the same fields name different instants in
 * different zones. Months follow java.util.Calendar numbering, where January is 0, because the
 * field is copied to and from Calendar.MONTH unchanged. Values are written either as seven ints
 * through save and load, or as a single long read as GMT wall time.
 */
package com.tridium.eas.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;

/**
 * A simple object that holds dates and times but no time zone. This is used
 * to hold dates that are local to the time zone of a site.
 */
public class EasLocalTime implements Cloneable
{

  /**
   * Leaves every field at 0. Day 0 is not a valid day of the month, and a lenient Calendar rolls
   * it back to the previous month's last day.
   */
  public EasLocalTime()
  {
  }

  public EasLocalTime(int year, int month, int day)
  {
    this(year, month, day, 0, 0, 0, 0);
  }

  public EasLocalTime(int year, int month, int day, int hour, int minute, int second)
  {
    this(year, month, day, hour, minute, second, 0);
  }

  public EasLocalTime(int year, int month, int day, int hour, int minute, int second, int ms)
  {
    this.year = year;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    millisecond = ms;
  }

  public EasLocalTime(Calendar c)
  {
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    hour = c.get(Calendar.HOUR_OF_DAY);
    minute = c.get(Calendar.MINUTE);
    second = c.get(Calendar.SECOND);
    millisecond = c.get(Calendar.MILLISECOND);
  }

  /**
   * Takes only the date from c; the time of day comes from the arguments, so c's own time is
   * ignored.
   */
  public EasLocalTime(Calendar c, int h, int min, int s, int ms)
  {
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    hour = h;
    minute = min;
    second = s;
    millisecond = ms;
  }

  /**
   * Splits the instant into wall-clock fields as seen in tz.
   */
  public EasLocalTime(long timestamp, BTimeZone tz)
  {
    Calendar c = Calendar.getInstance((TimeZone) tz.tzSupport());
    c.setTime(new Date(timestamp));
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    hour = c.get(Calendar.HOUR_OF_DAY);
    minute = c.get(Calendar.MINUTE);
    second = c.get(Calendar.SECOND);
    millisecond = c.get(Calendar.MILLISECOND);
  }


  public static EasLocalTime getCurrentTime()
  {
    BTimeZone tz = BTimeZone.getLocal();
    return new EasLocalTime(System.currentTimeMillis(), tz);
  }

  public long getTimestamp(BTimeZone tz)
  {
    return getCalendar(tz).getTime().getTime();
  }

  /**
   * Calendar.getInstance starts at the current time, so every field down to milliseconds is set to
   * leave none of it behind. Out-of-range values are rolled over by the lenient calendar, so hour
   * 24 becomes hour 0 of the next day.
   */
  public Calendar getCalendar(BTimeZone tz)
  {
    Calendar c = Calendar.getInstance((TimeZone) tz.tzSupport());
    c.set(Calendar.YEAR, year);
    c.set(Calendar.MONTH, month);
    c.set(Calendar.DAY_OF_MONTH, day);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, second);
    c.set(Calendar.MILLISECOND, millisecond);
    return c;
  }

  public Date getDate(BTimeZone tz)
  {
    Calendar c = getCalendar(tz);
    return c.getTime();
  }

  public int getYear()
  {
    return year;
  }

  public int getMonth()
  {
    return month;
  }

  public int getDay()
  {
    return day;
  }

  public int getHour()
  {
    return hour;
  }

  public int getMinute()
  {
    return minute;
  }

  public int getSecond()
  {
    return second;
  }

  public int getMillisecond()
  {
    return millisecond;
  }

  /**
   * Compares field by field from the year down and stops at the first field that differs. For
   * example, with equal year and month, day 5 against day 3 returns true without looking at the
   * hour.
   */
  public boolean isAfter(EasLocalTime ltm)
  {
    if (year > ltm.year) return true;
    if (year == ltm.year)
    {
      if (month > ltm.month) return true;
      if (month == ltm.month)
      {
        if (day > ltm.day) return true;
        if (day == ltm.day)
        {
          if (hour > ltm.hour) return true;
          if (hour == ltm.hour)
          {
            if (minute > ltm.minute) return true;
            if (minute == ltm.minute)
            {
              if (second > ltm.second) return true;
              if (second == ltm.second) return millisecond > ltm.millisecond;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * This takes an EasLocalTime, so it sits beside Object.equals rather than replacing it, and
   * hashCode is not overridden.
   */
  public boolean equals(EasLocalTime ltm)
  {
    return (year == ltm.year &&
       month == ltm.month &&
       day == ltm.day &&
       hour == ltm.hour &&
       minute == ltm.minute &&
       second == ltm.second &&
       millisecond == ltm.millisecond);
  }

  /**
   * Means strictly earlier: equal times count as neither before nor after.
   */
  public boolean isBefore(EasLocalTime ltm)
  {
    return !equals(ltm) && !isAfter(ltm);
  }

  /**
   * Treats the fields as GMT wall time, so the long does not depend on the local zone and
   * fromSerializedLong rebuilds the same fields.
   */
  public long toSerializedLong()
  {
    return getTimestamp(GMT);
  }

  public static EasLocalTime fromSerializedLong(long time)
  {
    Calendar c = Calendar.getInstance((TimeZone) GMT.tzSupport());
    c.setTime(new Date(time));
    return new EasLocalTime(
       c.get(Calendar.YEAR),
       c.get(Calendar.MONTH),
       c.get(Calendar.DAY_OF_MONTH),
       c.get(Calendar.HOUR_OF_DAY),
       c.get(Calendar.MINUTE),
       c.get(Calendar.SECOND),
       c.get(Calendar.MILLISECOND));
  }

  /**
   * The month is printed raw, so January shows as 0.
   */
  public String toString()
  {
    return year + "-" + month + "-" + day + " " +
       hour + ":" + minute + ":" + second + "." + millisecond + "; ";
  }

  /**
   * Writes seven ints, 28 bytes, in the same order that load reads them; changing one side means
   * changing the other.
   */
  public void save(DataOutput os) throws IOException
  {
    os.writeInt(year);
    os.writeInt(month);
    os.writeInt(day);
    os.writeInt(hour);
    os.writeInt(minute);
    os.writeInt(second);
    os.writeInt(millisecond);
  }

  public void load(DataInput is) throws IOException
  {
    year = is.readInt();
    month = is.readInt();
    day = is.readInt();
    hour = is.readInt();
    minute = is.readInt();
    second = is.readInt();
    millisecond = is.readInt();
  }

  private static final BTimeZone GMT = BTimeZone.getTimeZone("GMT");

  private int year;
  private int month;
  private int day;
  private int hour;
  private int minute;
  private int second;
  private int millisecond;
}
