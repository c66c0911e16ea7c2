package com.tridium.eas.api;

import java.util.Calendar;

import javax.baja.util.Lexicon;

/**
 * The baseline period a report compares its period (the reference) with: a custom range, the
 * period just before the reference, or the reference a week, a month or a year earlier.
 */
public class BaselineReportPeriod extends ReportPeriod
{
  /**
   * CUSTOM comes from ReportPeriod; the values are indices into NAMES.
   */
  public static final int PREVIOUS_PERIOD = 1;
  public static final int PREVIOUS_WEEK = 2;
  public static final int PREVIOUS_MONTH = 3;
  public static final int PREVIOUS_YEAR = 4;

  private static final String[] NAMES = { "custom", "previousPeriod", "samePeriodLastWeek",
    "samePeriodLastMonth", "samePeriodLastYear" };

  /**
   * The period before the reference, which is yesterday until one is set.
   */
  public BaselineReportPeriod(Lexicon lex)
  {
    this(PREVIOUS_PERIOD, null, null, EVERY_DAY, lex);
  }

  public BaselineReportPeriod(EasLocalTime start, EasLocalTime end, int daysOfWeek, Lexicon lex)
  {
    this(CUSTOM, start, end, daysOfWeek, lex);
  }

  public BaselineReportPeriod(int customPeriod, EasLocalTime start, EasLocalTime end, int daysOfWeek, Lexicon lex)
  {
    // referencePeriod is still null while setCustomPeriod runs; the dates are derived on the line
    // after it is set.
    super(CUSTOM, start, end, daysOfWeek, lex);
    setCustomPeriod(customPeriod);
    referencePeriod = new ReportPeriod(lex);
    applyCustomPeriod(System.currentTimeMillis());
  }

  public static String getCustomPeriodName(int period, Lexicon lex)
  {
    return name(NAMES, period, lex);
  }

  public ReportPeriod getReferencePeriod() { return referencePeriod; }

  public void setReferencePeriod(ReportPeriod referencePeriod)
  {
    this.referencePeriod = referencePeriod;
    applyCustomPeriod(System.currentTimeMillis());
  }

  /**
   * Sets the dates from the reference's dates at the time given; a custom baseline keeps its own.
   */
  public void applyCustomPeriod(long now)
  {
    if (getCustomPeriod() == CUSTOM || referencePeriod == null) return;
    // Applied first, so the reference's dates are current at now.
    referencePeriod.applyCustomPeriod(now);
    EasLocalTime start = referencePeriod.getStartTime();
    EasLocalTime end = referencePeriod.getEndTime();
    switch (getCustomPeriod())
    {
      case PREVIOUS_PERIOD:
        // Same length, ending where the reference starts: a reference of 100 to 130 gives 70 to
        // 100.
        setStartTime(EasLocalTime.fromSerializedLong(2 * start.toSerializedLong() - end.toSerializedLong()));
        setEndTime(start);
        break;
      case PREVIOUS_WEEK:
        setStartTime(shift(start, Calendar.DATE, -7));
        setEndTime(shift(end, Calendar.DATE, -7));
        break;
      case PREVIOUS_MONTH:
        setStartTime(shift(start, Calendar.MONTH, -1));
        setEndTime(shift(end, Calendar.MONTH, -1));
        break;
      // Reached by PREVIOUS_YEAR and by any other kind that is not custom.
      default:
        setStartTime(shift(start, Calendar.YEAR, -1));
        setEndTime(shift(end, Calendar.YEAR, -1));
    }
  }

  private ReportPeriod referencePeriod;
}
