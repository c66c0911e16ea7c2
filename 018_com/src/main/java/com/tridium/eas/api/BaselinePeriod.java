package com.tridium.eas.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;

import javax.baja.util.Lexicon;

/**
 * The baseline of an exception report: a number of days from a start day. The start is chosen by
 * hand (custom), or set from the report period: that many days before it, or the report period's
 * start a week, a month or a year earlier, for as many days as the report period lasts.
 */
public class BaselinePeriod extends Period
{
  /**
   * The values are indices into NAMES, so their order must match it.
   */
  public static final int CUSTOM = 0;
  public static final int DAYS_BEFORE = 1;
  public static final int PREVIOUS_WEEK = 2;
  public static final int PREVIOUS_MONTH = 3;
  public static final int PREVIOUS_YEAR = 4;

  private static final String[] NAMES = { "custom", "daysBeforeReport", "weekBeforeReport",
    "monthBeforeReport", "yearBeforeReport" };

  public BaselinePeriod(Lexicon lex)
  {
    this(new ReportPeriod(lex), lex);
  }

  /**
   * The day before the report period.
   */
  public BaselinePeriod(Period reportPeriod, Lexicon lex)
  {
    // Starts as the single instant of the report start; update() then moves it to the day before.
    super(reportPeriod.getStartTime(), reportPeriod.getStartTime(), EVERY_DAY, lex);
    this.reportPeriod = reportPeriod;
    this.customPeriod = DAYS_BEFORE;
    update();
  }

  /**
   * A custom baseline of the days from the start day.
   */
  public BaselinePeriod(Period reportPeriod, EasLocalTime startDay, int durationDays, Lexicon lex)
  {
    super(startDay, startDay, EVERY_DAY, lex);
    this.reportPeriod = reportPeriod;
    this.customPeriod = CUSTOM;
    this.durationDays = durationDays;
    // Truncates to the day's start and ends durationDays later.
    setStartDay(startDay);
  }

  public static String getCustomPeriodName(int period, Lexicon lex)
  {
    return ReportPeriod.name(NAMES, period, lex);
  }

  public int getCustomPeriod() { return customPeriod; }

  public void setCustomPeriod(int customPeriod)
  {
    this.customPeriod = customPeriod;
    update();
  }

  public Period getReportPeriod() { return reportPeriod; }

  public void setReportPeriod(ReportPeriod reportPeriod)
  {
    this.reportPeriod = reportPeriod;
    update();
  }

  public int getDurationDays() { return durationDays; }

  public void setDurationDays(int durationDays)
  {
    this.durationDays = durationDays;
    // DAYS_BEFORE moves the start back from the report start; any other kind keeps the start and
    // moves only the end.
    if (customPeriod == DAYS_BEFORE) update();
    else setEndTime(ReportPeriod.shift(getStartTime(), Calendar.DATE, durationDays));
  }

  public int getDurationMinutes()
  {
    // For example, 7 days give 10080 minutes.
    return durationDays * 24 * 60;
  }

  /**
   * Starts the baseline at the beginning of the day of the time given.
   */
  public void setStartDay(EasLocalTime time)
  {
    EasLocalTime day = new EasLocalTime(time.getYear(), time.getMonth(), time.getDay());
    setStartTime(day);
    setEndTime(ReportPeriod.shift(day, Calendar.DATE, durationDays));
  }

  private void update()
  {
    // A custom baseline keeps its dates, and with no report start there is nothing to derive from.
    if (customPeriod == CUSTOM || reportPeriod == null || reportPeriod.getStartTime() == null) return;
    EasLocalTime start = reportPeriod.getStartTime();
    if (customPeriod == DAYS_BEFORE)
    {
      setStartDay(ReportPeriod.shift(start, Calendar.DATE, -durationDays));
      return;
    }
    long length = reportPeriod.getEndTime().toSerializedLong() - start.toSerializedLong();
    // Rounded up to whole days, at least 1: a 36 hour report gives 2 days, and a zero length
    // report gives 1 day.
    durationDays = Math.max(1, (int)((length + MILLIS_PER_DAY - 1) / MILLIS_PER_DAY));
    int field = customPeriod == PREVIOUS_WEEK ? Calendar.WEEK_OF_YEAR :
                customPeriod == PREVIOUS_MONTH ? Calendar.MONTH : Calendar.YEAR;
    // The report start one week, month or year back, cut to that day's start, with the end
    // durationDays after it.
    setStartDay(ReportPeriod.shift(start, field, -1));
  }

  public void save(DataOutput out) throws IOException
  {
    super.save(out);
    // Written after the base period's fields; load reads them in the same order. reportPeriod is
    // not saved, and load does not call update().
    out.writeInt(customPeriod);
    out.writeInt(durationDays);
  }

  public void load(DataInput in) throws IOException, EasException
  {
    super.load(in);
    customPeriod = in.readInt();
    durationDays = in.readInt();
  }

  private Period reportPeriod;
  private int customPeriod;
  private int durationDays = 1;
}
