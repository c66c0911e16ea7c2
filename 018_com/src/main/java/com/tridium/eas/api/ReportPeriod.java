package com.tridium.eas.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.baja.util.Lexicon;

/**
 * The period of a report: a custom range of dates, or one of the periods named relative to the
 * current day (today, this week, last month, year to date...), whose dates applyCustomPeriod
 * works out for a given time.
 */
public class ReportPeriod extends Period
{
  public static final int CUSTOM = 0;
  public static final int TODAY = 1;
  public static final int YESTERDAY = 2;
  public static final int THIS_WEEK = 3;
  public static final int LAST_WEEK = 4;
  public static final int THIS_MONTH = 5;
  public static final int LAST_MONTH = 6;
  public static final int THIS_YEAR = 7;
  public static final int LAST_YEAR = 8;
  public static final int MONTH_TO_DATE = 9;
  public static final int YEAR_TO_DATE = 10;

  private static final String[] NAMES = { "custom", "today", "yesterday", "thisWeek", "lastWeek",
    "thisMonth", "lastMonth", "thisYear", "lastYear", "monthToDate", "yearToDate" };

  /**
   * Yesterday, on every day of the week.
   */
  public ReportPeriod(Lexicon lex)
  {
    this(YESTERDAY, null, null, EVERY_DAY, lex);
  }

  /**
   * A custom period.
   */
  public ReportPeriod(EasLocalTime start, EasLocalTime end, int daysOfWeek, Lexicon lex)
  {
    this(CUSTOM, start, end, daysOfWeek, lex);
  }

  /**
   * A period of the kind given; unless it is custom, its dates are those of the current time.
   */
  public ReportPeriod(int customPeriod, EasLocalTime start, EasLocalTime end, int daysOfWeek, Lexicon lex)
  {
    super(start, end, daysOfWeek, lex);
    this.customPeriod = customPeriod;
    // Named periods get their dates when the object is built. A custom period keeps the start and
    // end it was given.
    applyCustomPeriod(System.currentTimeMillis());
  }

  public int getCustomPeriod() { return customPeriod; }

  /**
   * This does not recompute the dates; call applyCustomPeriod afterwards.
   */
  public void setCustomPeriod(int customPeriod) { this.customPeriod = customPeriod; }

  public static String getCustomPeriodName(int period, Lexicon lex)
  {
    return name(NAMES, period, lex);
  }

  static String name(String[] names, int index, Lexicon lex)
  {
    // An index outside NAMES throws ArrayIndexOutOfBoundsException. With no lexicon, the key
    // itself is the name.
    String key = names[index];
    return lex == null ? key : lex.getText(key);
  }

  /**
   * Sets the dates of a named period from the time given (in the local time zone); a custom period
   * keeps its dates.
   */
  public void applyCustomPeriod(long now)
  {
    if (customPeriod == CUSTOM) return;
    EasLocalTime today = new EasLocalTime(now, javax.baja.timezone.BTimeZone.getLocal());
    // This is midnight of the current day. today keeps the time of day and is the end of the
    // to-date periods.
    EasLocalTime day = new EasLocalTime(today.getYear(), today.getMonth(), today.getDay());
    Calendar c = calendar(day);
    switch (customPeriod)
    {
      case TODAY:
        setRange(day, shift(day, Calendar.DATE, 1));
        break;
      case YESTERDAY:
        setRange(shift(day, Calendar.DATE, -1), day);
        break;
      case THIS_WEEK:
      case LAST_WEEK:
        // Calendar.SUNDAY is 1 and DAY_OF_WEEK runs from 1 to 7, so the shift is 0 to -6. A
        // Wednesday (4) goes back 3 days, and weeks run from Sunday to Sunday.
        EasLocalTime sunday = shift(day, Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        if (customPeriod == LAST_WEEK) sunday = shift(sunday, Calendar.DATE, -7);
        setRange(sunday, shift(sunday, Calendar.DATE, 7));
        break;
      case THIS_MONTH:
      case LAST_MONTH:
      case MONTH_TO_DATE:
        EasLocalTime first = new EasLocalTime(day.getYear(), day.getMonth(), 1);
        if (customPeriod == LAST_MONTH) first = shift(first, Calendar.MONTH, -1);
        // Month-to-date ends at the current time rather than at the first of the next month.
        setRange(first, customPeriod == MONTH_TO_DATE ? today : shift(first, Calendar.MONTH, 1));
        break;
      // This branch covers THIS_YEAR, LAST_YEAR, YEAR_TO_DATE and any value not handled above.
      default:
        EasLocalTime jan1 = new EasLocalTime(day.getYear(), 0, 1);
        if (customPeriod == LAST_YEAR) jan1 = shift(jan1, Calendar.YEAR, -1);
        setRange(jan1, customPeriod == YEAR_TO_DATE ? today : shift(jan1, Calendar.YEAR, 1));
    }
  }

  private void setRange(EasLocalTime start, EasLocalTime end)
  {
    setStartTime(start);
    setEndTime(end);
  }

  /**
   * The wall time moved by the amount of the calendar field.
   */
  static EasLocalTime shift(EasLocalTime time, int field, int amount)
  {
    Calendar c = calendar(time);
    c.add(field, amount);
    return new EasLocalTime(c);
  }

  private static Calendar calendar(EasLocalTime time)
  {
    // GMT has no daylight saving, so adding a day always moves the wall date by exactly one day.
    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    c.setTimeInMillis(time.toSerializedLong());
    return c;
  }

  public static int getDaysInMonth(int month, int year)
  {
    // Months count from 0 here, as in GregorianCalendar: getDaysInMonth(1, 2024) gives 29.
    Calendar c = new GregorianCalendar(year, month, 1);
    return c.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  public static int getDaysInYear(int year)
  {
    // Follows the Gregorian rule: 2000 gives 366 and 1900 gives 365.
    return new GregorianCalendar().isLeapYear(year) ? 366 : 365;
  }

  public void save(DataOutput out) throws IOException
  {
    // load reads these fields in the same order: the superclass fields first, then customPeriod.
    super.save(out);
    out.writeInt(customPeriod);
  }

  public void load(DataInput in) throws IOException, EasException
  {
    super.load(in);
    customPeriod = in.readInt();
  }

  private int customPeriod;
}
