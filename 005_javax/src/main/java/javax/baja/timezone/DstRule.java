package javax.baja.timezone;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import com.tridium.timezone.HistoricalDstRule;
import com.tridium.timezone.HistoricalTimeZoneDate;

import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;

/**
 * DstRule is the annual date and time at which daylight saving time
 * starts or ends. The day is one of:
 * <ul>
 * <li>exact: a day of the month, "march 10";</li>
 * <li>weekday: the first to fourth, or last, weekday of the month,
 *   "second sunday of march";</li>
 * <li>on or after: the first weekday on or after a day of the month,
 *   "sunday on or after march 8";</li>
 * <li>on or before: the last weekday on or before a day of the month,
 *   "sunday on or before march 14".</li>
 * </ul>
 * The time of day is read as wall time (the time in force before the
 * change), standard time or UTC, as java.util.SimpleTimeZone does.
 * <p>
 * String encoding: the kind, month, day, week, weekday, time millis and
 * time mode joined by ',', for example "weekday,march,0,2,sunday,7200000,wall".
 */
public final class DstRule
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** Time of day is wall time. */
  public static final int WALL_TIME = SimpleTimeZone.WALL_TIME;
  /** Time of day is standard time. */
  public static final int STANDARD_TIME = SimpleTimeZone.STANDARD_TIME;
  /** Time of day is UTC. */
  public static final int UTC_TIME = SimpleTimeZone.UTC_TIME;

  /**
   * Kind codes index KINDS, so their order must stay the same as the KINDS array or encoded rules
   * will decode as the wrong kind.
   */
  public static final int EXACT = 0;
  public static final int WEEKDAY = 1;
  public static final int ON_OR_AFTER = 2;
  public static final int ON_OR_BEFORE = 3;

  /**
   * Week codes index WEEKS directly. Code 0 is unused, and 5 means the last week of the month, not
   * the fifth.
   */
  public static final int FIRST_WEEK = 1;
  public static final int SECOND_WEEK = 2;
  public static final int THIRD_WEEK = 3;
  public static final int FOURTH_WEEK = 4;
  public static final int LAST_WEEK = 5;

  /**
   * TIME_MODES is indexed by the time mode, so it must follow SimpleTimeZone's values WALL_TIME 0,
   * STANDARD_TIME 1, UTC_TIME 2.
   */
  static final String[] KINDS = { "exact", "weekday", "onOrAfter", "onOrBefore" };
  static final String[] TIME_MODES = { "wall", "std", "utc" };
  /**
   * Slot 0 is null so WEEKS[week] lines up with FIRST_WEEK = 1. Lookups start at index 1 and never
   * touch the null.
   */
  static final String[] WEEKS = { null, "first", "second", "third", "fourth", "last" };

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * The day of the month, for example march 10.
   */
  public static DstRule makeExact(BTime time, int timeMode, BMonth month, int day)
  {
    checkDay(month, day);
    return new DstRule(EXACT, time, timeMode, month, day, 0, null);
  }

  /**
   * The week-th weekday of the month, week FIRST_WEEK to FOURTH_WEEK
   * or LAST_WEEK, for example the second sunday of march.
   */
  public static DstRule makeWeekday(BTime time, int timeMode, int week, BWeekday weekday, BMonth month)
  {
    // The day is stored as 0 for this kind; only the week and weekday place the rule.
    if (week < FIRST_WEEK || week > LAST_WEEK) throw new IllegalArgumentException("Invalid week: " + week);
    return new DstRule(WEEKDAY, time, timeMode, month, 0, week, weekday);
  }

  /**
   * The first weekday on or after the day of the month.
   */
  public static DstRule makeOnOrAfter(BTime time, int timeMode, BMonth month, int day, BWeekday weekday)
  {
    checkDay(month, day);
    return new DstRule(ON_OR_AFTER, time, timeMode, month, day, 0, weekday);
  }

  /**
   * The last weekday on or before the day of the month.
   */
  public static DstRule makeOnOrBefore(BTime time, int timeMode, BMonth month, int day, BWeekday weekday)
  {
    checkDay(month, day);
    return new DstRule(ON_OR_BEFORE, time, timeMode, month, day, 0, weekday);
  }

  private DstRule(int kind, BTime time, int timeMode, BMonth month, int day, int week, BWeekday weekday)
  {
    // The range test relies on the three time modes being the consecutive values 0 to 2.
    if (timeMode < WALL_TIME || timeMode > UTC_TIME) throw new IllegalArgumentException("Invalid time mode: " + timeMode);
    // Every kind except EXACT places the rule by weekday. EXACT keeps a null weekday, which is
    // encoded as "-".
    if (kind != EXACT && weekday == null) throw new NullPointerException("weekday");
    this.kind = kind;
    this.time = time;
    this.timeMode = timeMode;
    this.month = month;
    this.day = day;
    this.week = week;
    this.weekday = weekday;
  }

  private static void checkDay(BMonth month, int day)
  {
    // February allows 29 so a leap-day rule is accepted. DAYS_IN_MONTH is indexed by the month
    // ordinal.
    int max = month.getOrdinal() == BMonth.FEBRUARY ? 29 : DAYS_IN_MONTH[month.getOrdinal()];
    if (day < 1 || day > max) throw new IllegalArgumentException("Invalid day: " + month.getTag() + ' ' + day);
  }

  private static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

////////////////////////////////////////////////////////////////
// Decoding helpers
////////////////////////////////////////////////////////////////

  /**
   * "wall", "std" or "standard", "utc" (any case) to WALL_TIME,
   * STANDARD_TIME, UTC_TIME; anything else throws IllegalArgumentException.
   */
  public static int decodeTimeMode(String s)
  {
    String t = s.trim().toLowerCase();
    if (t.equals("wall")) return WALL_TIME;
    if (t.equals("std") || t.equals("standard")) return STANDARD_TIME;
    if (t.equals("utc")) return UTC_TIME;
    throw new IllegalArgumentException("Invalid time mode: " + s);
  }

  /**
   * "first", "second", "third", "fourth", "last" (any case), or the
   * numbers 1 to 5, to FIRST_WEEK to LAST_WEEK; anything else throws
   * IllegalArgumentException.
   */
  public static int decodeWeek(String s)
  {
    String t = s.trim().toLowerCase();
    // Names are tried before numbers; "last" and "5" both give LAST_WEEK.
    for (int i = FIRST_WEEK; i <= LAST_WEEK; ++i)
      if (WEEKS[i].equals(t)) return i;
    try
    {
      int w = Integer.parseInt(t);
      if (w >= FIRST_WEEK && w <= LAST_WEEK) return w;
    }
    catch (NumberFormatException e)
    {
    }
    throw new IllegalArgumentException("Invalid week: " + s);
  }

////////////////////////////////////////////////////////////////
// SimpleTimeZone
////////////////////////////////////////////////////////////////

  /**
   * The rule's day as the day-of-month and day-of-week arguments of a
   * java.util.SimpleTimeZone rule.
   */
  int javaDayOfMonth()
  {
    switch (kind)
    {
      // SimpleTimeZone reads a positive day with a positive weekday as the n-th weekday, and -1 as
      // the last one. For example, the second sunday of march gives 2 and Calendar.SUNDAY.
      case WEEKDAY: return week == LAST_WEEK ? -1 : week;
      // A negative day with a negative weekday means on or before; a positive day with a negative
      // weekday means on or after.
      case ON_OR_BEFORE: return -day;
      default: return day;
    }
  }

  int javaDayOfWeek()
  {
    // Weekday ordinal 0 maps to Calendar.SUNDAY (1). EXACT returns 0 whatever the weekday.
    int dow = weekday == null ? 0 : weekday.getOrdinal() + Calendar.SUNDAY;
    switch (kind)
    {
      case EXACT: return 0;
      case WEEKDAY: return dow;
      default: return -dow;
    }
  }

  /**
   * A time of day is under 86,400,000 ms, so it fits in an int.
   */
  int javaTime() { return (int)time.getTimeOfDayMillis(); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // The weekday is left out of the hash. That is still consistent with equals, because equal
    // rules hash alike.
    return (kind << 24) ^ (month.getOrdinal() << 16) ^ (day << 8) ^ week ^ time.hashCode() ^ timeMode;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof DstRule)) return false;
    DstRule r = (DstRule)obj;
    // Month and weekday are compared by reference.
    return r.kind == kind && r.timeMode == timeMode && r.month == month && r.day == day &&
           r.week == week && r.weekday == weekday && r.time.equals(time);
  }

  /**
   * For example "second sunday of march at 02:00:00.000 wall".
   */
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    switch (kind)
    {
      case EXACT: s.append(month.getTag()).append(' ').append(day); break;
      case WEEKDAY: s.append(WEEKS[week]).append(' ').append(weekday.getTag()).append(" of ").append(month.getTag()); break;
      case ON_OR_AFTER: s.append(weekday.getTag()).append(" on or after ").append(month.getTag()).append(' ').append(day); break;
      default: s.append(weekday.getTag()).append(" on or before ").append(month.getTag()).append(' ').append(day); break;
    }
    s.append(" at ").append(time.encodeToString()).append(' ').append(TIME_MODES[timeMode]);
    return s.toString();
  }

  public String encodeToString()
  {
    StringBuffer s = new StringBuffer();
    // Unused fields are still written: day 0 for WEEKDAY, week 0 for the other kinds, and "-" for
    // a missing weekday.
    s.append(KINDS[kind]).append(',').append(month.getTag()).append(',').append(day)
     .append(',').append(week).append(',').append(weekday == null ? "-" : weekday.getTag())
     .append(',').append(time.getTimeOfDayMillis()).append(',').append(TIME_MODES[timeMode]);
    return s.toString();
  }

  /**
   * Decode the form of encodeToString(); bad text throws IllegalArgumentException.
   */
  public static DstRule decode(String s)
  {
    StringTokenizer st = new StringTokenizer(s, ",");
    // StringTokenizer skips empty tokens, so a blank field lowers the count and the text is
    // rejected.
    if (st.countTokens() != 7) throw new IllegalArgumentException("Invalid DstRule: " + s);
    String kindStr = st.nextToken();
    int k = -1;
    for (int i = 0; i < KINDS.length; ++i)
      if (KINDS[i].equals(kindStr)) k = i;
    if (k < 0) throw new IllegalArgumentException("Invalid DstRule: " + s);
    BMonth mon = BMonth.make(st.nextToken());
    // NumberFormatException is an IllegalArgumentException, so bad numbers keep the documented
    // contract.
    int d = Integer.parseInt(st.nextToken());
    int w = Integer.parseInt(st.nextToken());
    String wdStr = st.nextToken();
    BWeekday wd = wdStr.equals("-") ? null : BWeekday.make(wdStr);
    BTime t = BTime.make(BRelTime.make(Long.parseLong(st.nextToken())));
    int mode = decodeTimeMode(st.nextToken());
    // Decoding goes through the factories so a decoded rule gets the same checks as a made one.
    // The day is ignored for WEEKDAY, and the week for the others.
    switch (k)
    {
      case EXACT: return makeExact(t, mode, mon, d);
      case WEEKDAY: return makeWeekday(t, mode, w, wd, mon);
      case ON_OR_AFTER: return makeOnOrAfter(t, mode, mon, d, wd);
      default: return makeOnOrBefore(t, mode, mon, d, wd);
    }
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Framework access. id 1103: the DstRule of the annual date of a
   * HistoricalDstRule.
   */
  public static Object fw(int id, Object a)
  {
    // Any other argument type fails the cast with ClassCastException.
    if (id == 1103) return fromHistorical((HistoricalDstRule)a);
    throw new IllegalArgumentException("Unknown fw id: " + id);
  }

  /**
   * A historical day with a calendar day is exact (0), on or after (1)
   * or on or before (2) that day; without one, its code 0 to 5 is the
   * first to fifth week, the fifth and the last both meaning the last.
   */
  private static DstRule fromHistorical(HistoricalDstRule r)
  {
    HistoricalTimeZoneDate date = r.getOccursOnAnnualDate();
    HistoricalTimeZoneDate.HistoricalTimeZoneDay d = date.getTheDay();
    BTime t = date.getTheTimeOfDay();
    int mode = date.getTheTimeOfDayIsExpressedAs();
    BMonth mon = date.getTheMonth();
    int cal = d.getCalendarDay();
    int how = d.getDayExpressedAs();
    // A calendar day of 0 means the day is given by week and weekday instead.
    if (cal != 0)
    {
      if (how == 1) return makeOnOrAfter(t, mode, mon, cal, d.getDayOfWeek());
      if (how == 2) return makeOnOrBefore(t, mode, mon, cal, d.getDayOfWeek());
      // Any other expression code is treated as an exact day.
      return makeExact(t, mode, mon, cal);
    }
    // Codes 0 to 3 give FIRST_WEEK to FOURTH_WEEK, and 4 or more give LAST_WEEK; for example, code
    // 1 gives SECOND_WEEK.
    int week = how >= 4 ? LAST_WEEK : how + 1;
    return makeWeekday(t, mode, week, d.getDayOfWeek(), mon);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final int kind;
  final BTime time;
  final int timeMode;
  final BMonth month;
  final int day;
  final int week;
  final BWeekday weekday;
}
