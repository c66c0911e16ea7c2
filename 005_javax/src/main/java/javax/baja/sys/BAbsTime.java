package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import com.tridium.util.TimeFormat;

import javax.baja.data.BIDataValue;
import javax.baja.timezone.BTimeZone;

/**
 * BAbsTime is an absolute point in time: milliseconds since
 * 1970-01-01T00:00:00Z plus the time zone in which its fields
 * (year, month, day, hour, ...) are expressed.
 * <p>
 * Rules:
 * <ul>
 * <li>The fields are those of the instant in the time zone, with its
 *   daylight saving offset; the calendar is the proleptic Gregorian one.</li>
 * <li>Equality, hash and order follow the instant (millis) only: the same
 *   instant in two zones is equal. NULL equals only NULL.</li>
 * <li>add/subtract of a BRelTime move the instant and keep the zone.</li>
 * <li>Making from fields: a local time which occurs twice (when daylight
 *   saving ends) gives the earlier instant, the daylight one; a local time
 *   which does not occur (when daylight saving starts) is moved forward by
 *   the gap, for example 02:30 becomes 03:30 daylight time.</li>
 * <li>String encoding is ISO 8601 with milliseconds and offset, then the
 *   zone id in brackets unless the zone is UTC:
 *   "2005-03-01T14:05:09.007-05:00[America/New_York]", "2005-03-01T19:05:09.007Z";
 *   an offset with seconds (old local mean times) is written "-04:56:02".
 *   NULL encodes as "null". Decoding takes the instant from the text's
 *   fields and offset, and the zone from the id; without an id the zone is
 *   UTC for "Z", the local zone when its offset at that instant matches,
 *   else a fixed-offset zone.</li>
 * <li>Binary encoding: a boolean null flag, then the millis as a long and
 *   the time zone.</li>
 * </ul>
 */
public final class BAbsTime
  extends BSimple
  implements BIComparable, BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * The current time in the local time zone.
   */
  public static final BAbsTime make() { return make(Clock.millis(), BTimeZone.getLocal()); }

  /**
   * The current time in the local time zone.
   */
  public static final BAbsTime now() { return make(); }

  /**
   * The instant of millis in the local time zone.
   */
  public static final BAbsTime make(long millis) { return make(millis, BTimeZone.getLocal()); }

  /**
   * The instant of millis in the time zone.
   */
  public static final BAbsTime make(long millis, BTimeZone timeZone)
  {
    // The zone is rejected here because the constructor needs it at once to compute the offset.
    if (timeZone == null) throw new NullPointerException("timeZone");
    return new BAbsTime(millis, timeZone, false);
  }

  /**
   * The same instant as t, expressed in the time zone.
   */
  public static final BAbsTime make(BAbsTime t, BTimeZone timeZone)
  {
    // NULL is returned as it is, so it stays in UTC whatever zone is asked for.
    if (t.isNull()) return t;
    // The same zone returns t itself, with no new object.
    if (t.timeZone.equals(timeZone)) return t;
    return make(t.millis, timeZone);
  }

  /**
   * The instant of the local date and time in the time zone. Fields out
   * of range (day 31 of april, hour 24, ...) throw IllegalArgumentException.
   */
  public static final BAbsTime make(int year, BMonth month, int day,
                                    int hour, int min, int sec, int millis,
                                    BTimeZone timeZone)
  {
    // localMillis range-checks the fields; localToUtc then settles repeated and skipped local
    // times.
    long local = localMillis(year, month, day, hour, min, sec, millis);
    return make(localToUtc(local, timeZone), timeZone);
  }

  /**
   * Midnight of the date in the local time zone.
   */
  public static final BAbsTime make(int year, BMonth month, int day)
  {
    // A midnight which falls in a daylight saving gap moves forward, as make gives it.
    return make(year, month, day, 0, 0, 0, 0, BTimeZone.getLocal());
  }

  /**
   * The local date, hour and minute in the local time zone.
   */
  public static final BAbsTime make(int year, BMonth month, int day, int hour, int min)
  {
    return make(year, month, day, hour, min, 0, 0, BTimeZone.getLocal());
  }

  /**
   * The local date and time in the local time zone.
   */
  public static final BAbsTime make(int year, BMonth month, int day,
                                    int hour, int min, int sec, int millis)
  {
    return make(year, month, day, hour, min, sec, millis, BTimeZone.getLocal());
  }

  /**
   * As make(year, ..., timeZone). The facets are display hints of
   * the caller; this BAbsTime keeps none, so they are not stored.
   */
  public static final BAbsTime make(int year, BMonth month, int day,
                                    int hour, int min, int sec, int millis,
                                    BTimeZone timeZone, BFacets facets)
  {
    return make(year, month, day, hour, min, sec, millis, timeZone);
  }

  /**
   * The time that the string encodes (as encodeToString writes it); a bad
   * string throws IOException.
   */
  public static final BAbsTime make(String s)
    throws IOException
  {
    // NULL serves only as the receiver of decodeFromString; the result does not depend on it.
    return (BAbsTime)NULL.decodeFromString(s);
  }

  /**
   * The date of t with the time of day of time, in t's time zone.
   */
  public static final BAbsTime make(BAbsTime t, BTime time)
  {
    // The fields of time are range-checked by make, like any other fields.
    return make(t.getYear(), t.getMonth(), t.getDay(), time.getHour(), time.getMinute(),
                time.getSecond(), time.getMillisecond(), t.getTimeZone());
  }

  /**
   * The weekday of the date.
   */
  public static final BWeekday getWeekday(int year, BMonth month, int day)
  {
    // getDayOfWeek gives 1 for Monday to 7 for Sunday; % 7 makes Sunday 0 and leaves Monday 1.
    return BWeekday.make(java.time.LocalDate.of(year, month.getOrdinal()+1, day).getDayOfWeek().getValue() % 7);
  }

  /**
   * The number of days in the month of the year.
   */
  public static final int getDaysInMonth(int year, BMonth month)
  {
    // BMonth ordinals are 0 to 11; LocalDate months are 1 to 12.
    return LocalDate.of(year, month.getOrdinal() + 1, 1).lengthOfMonth();
  }

  /**
   * A calendar set to the fields in the time zone, with the locale
   * of the context's language (the default locale without one).
   */
  public static final Calendar makeCalendar(int year, BMonth month, int day,
                                            int hour, int min, int sec, int millis,
                                            BTimeZone timeZone, Context cx)
  {
    Locale locale = Locale.getDefault();
    // Only the language is taken from the context, so the locale has no country.
    if (cx != null && cx.getLanguage() != null) locale = new Locale(cx.getLanguage());
    GregorianCalendar cal = new GregorianCalendar(timeZone.getJavaTimeZone(), locale);
    // A change date of Long.MIN_VALUE makes the calendar Gregorian for all dates, so dates before
    // 1582 agree with the proleptic fields of this class.
    cal.setGregorianChange(new Date(Long.MIN_VALUE));
    cal.clear();
    cal.setTimeInMillis(make(year, month, day, hour, min, sec, millis, timeZone).millis);
    return cal;
  }

  private BAbsTime(long millis, BTimeZone timeZone, boolean isNull)
  {
    this.millis = millis;
    this.timeZone = timeZone;
    this.isNull = isNull;
    // The offset is taken at this instant, so it includes daylight saving; the local fields below
    // are millis plus offset.
    this.offset = timeZone.getUtcOffset(millis);

    long local = millis + offset;
    // floorDiv and floorMod keep the time of day in 0 to 86399999 before 1970: millis -1 in UTC
    // gives day -1 (1969-12-31) and 86399999 (23:59:59.999).
    long days = Math.floorDiv(local, DAY_MS);
    long ms = Math.floorMod(local, DAY_MS);
    LocalDate date = LocalDate.ofEpochDay(days);
    this.year = date.getYear();
    // The month is kept 0-based to match the BMonth ordinal.
    this.month = date.getMonthValue() - 1;
    this.day = date.getDayOfMonth();
    // Sunday becomes 0 and Monday to Saturday stay 1 to 6, as in the static getWeekday.
    this.weekday = date.getDayOfWeek().getValue() % 7;
    this.timeOfDay = (int)ms;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Milliseconds since 1970-01-01T00:00:00Z.
   */
  public final long getMillis() { return millis; }

  public final BTimeZone getTimeZone() { return timeZone; }

  /**
   * The offset from UTC of the time zone at this instant, daylight
   * saving included, in millis.
   */
  public final int getTimeZoneOffset() { return offset; }

  /**
   * Whether daylight saving time is in force in the time zone at this instant.
   */
  public final boolean inDaylightTime() { return timeZone.inDaylightTime(millis); }

  public final int getYear() { return year; }

  /**
   * month is 0-based, the ordinal BMonth.make takes.
   */
  public final BMonth getMonth() { return BMonth.make(month); }

  /**
   * The day of the month, 1 to 31.
   */
  public final int getDay() { return day; }

  /**
   * timeOfDay counts millis since local midnight: 50709007 gives 14:05:09.007.
   */
  public final int getHour() { return timeOfDay / (int)HOUR_MS; }

  public final int getMinute() { return (timeOfDay / (int)MINUTE_MS) % 60; }

  public final int getSecond() { return (timeOfDay / 1000) % 60; }

  public final int getMillisecond() { return timeOfDay % 1000; }

  public final BWeekday getWeekday() { return BWeekday.make(weekday); }

  /**
   * Millis since local midnight.
   */
  public final long getTimeOfDayMillis() { return timeOfDay; }

  public final boolean isNull() { return isNull; }

////////////////////////////////////////////////////////////////
// Arithmetic
////////////////////////////////////////////////////////////////

  public final BAbsTime add(BRelTime t) { return make(millis + t.getMillis(), timeZone); }

  public final BAbsTime subtract(BRelTime t) { return make(millis - t.getMillis(), timeZone); }

  /**
   * The time from this to t: t minus this.
   */
  /**
   * The same local time of day on the next calendar day (in a gap of
   * daylight saving time, as make gives it).
   */
  public final BAbsTime nextDay()
  {
    LocalDate d = LocalDate.of(year, month + 1, day).plusDays(1);
    // The next date and the same local time are converted again, so across a daylight saving
    // change the result is 23 or 25 hours later, not 24.
    return make(localToUtc(d.toEpochDay() * DAY_MS + timeOfDay, timeZone), timeZone);
  }

  /**
   * The same calendar day at the given local time of day.
   */
  public final BAbsTime timeOfDay(int hour, int min, int sec, int millis)
  {
    LocalDate d = LocalDate.of(year, month + 1, day);
    // The field products are long arithmetic because the constants are long.
    return make(localToUtc(d.toEpochDay() * DAY_MS + hour * HOUR_MS + min * MINUTE_MS + sec * 1000L + millis, timeZone), timeZone);
  }

  /**
   * The same local time of day on the previous calendar day.
   */
  public final BAbsTime prevDay()
  {
    LocalDate d = LocalDate.of(year, month + 1, day).minusDays(1);
    return make(localToUtc(d.toEpochDay() * DAY_MS + timeOfDay, timeZone), timeZone);
  }

  /**
   * The same day and time of the previous month; a day beyond the end of
   * that month becomes its last day.
   */
  public final BAbsTime prevMonth()
  {
    // minusMonths clamps the day: 31 March gives the last day of February.
    LocalDate d = LocalDate.of(year, month + 1, day).minusMonths(1);
    return make(localToUtc(d.toEpochDay() * DAY_MS + timeOfDay, timeZone), timeZone);
  }

  /**
   * The same day and time of the next month; a day beyond the end of
   * that month becomes its last day.
   */
  public final BAbsTime nextMonth()
  {
    LocalDate d = LocalDate.of(year, month + 1, day).plusMonths(1);
    return make(localToUtc(d.toEpochDay() * DAY_MS + timeOfDay, timeZone), timeZone);
  }

  /**
   * The same day and time of the next year (29 February becomes 28 February).
   */
  public final BAbsTime nextYear()
  {
    // plusYears turns 29 February into 28 February in a year that is not leap.
    LocalDate d = LocalDate.of(year, month + 1, day).plusYears(1);
    return make(localToUtc(d.toEpochDay() * DAY_MS + timeOfDay, timeZone), timeZone);
  }

  /**
   * t minus this; it is positive when t is after this: from 10:00 to 10:30 gives 30 minutes.
   */
  public final BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }

  /**
   * The same instant in UTC.
   */
  public final BAbsTime toUtcTime() { return make(this, BTimeZone.UTC); }

  /**
   * The same instant in the local time zone.
   */
  public final BAbsTime toLocalTime() { return make(this, BTimeZone.getLocal()); }

////////////////////////////////////////////////////////////////
// Compare
////////////////////////////////////////////////////////////////

  /**
   * Order of the instants; NULL comes before all other times.
   */
  public final int compareTo(Object obj)
  {
    BAbsTime that = (BAbsTime)obj;
    // NULL orders before every other time; two NULLs compare equal, since both have millis 0.
    if (isNull != that.isNull) return isNull ? -1 : 1;
    return millis < that.millis ? -1 : millis == that.millis ? 0 : 1;
  }

  public final boolean isBefore(BAbsTime t) { return compareTo(t) < 0; }

  public final boolean isAfter(BAbsTime t) { return compareTo(t) > 0; }

  /**
   * Whether t falls on the same date (year, month, day) as this time.
   */
  public final boolean dateEquals(BAbsTime t) { return year == t.year && month == t.month && day == t.day; }

  /**
   * The zone is left out of the hash, as it is of equals; NULL hashes to 0.
   */
  public final int hashCode() { return isNull ? 0 : (int)(millis ^ (millis >>> 32)); }

  public final boolean equals(Object obj)
  {
    if (!(obj instanceof BAbsTime)) return false;
    BAbsTime that = (BAbsTime)obj;
    // The zone is not compared: the same instant in New York and in UTC is equal.
    return that.isNull == isNull && that.millis == millis;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public final String toString(Context cx)
  {
    if (isNull) return "null";
    return TimeFormat.format(this, cx);
  }

  /** The time of day only, as the context's facets and the user's format give it. */
  public final String toTimeString(Context cx)
  {
    if (isNull) return "null";
    return TimeFormat.formatTime(this, cx);
  }

  /** The date only, as the context's facets and the user's format give it. */
  public final String toDateString(Context cx)
  {
    if (isNull) return "null";
    return TimeFormat.formatDate(this, cx);
  }

  /** The short name of the time zone in force at this time, for the context's language. */
  public final String getTimeZoneShortName(Context cx)
  {
    return timeZone.getShortDisplayName(this, cx);
  }

  public final void encode(DataOutput out)
    throws IOException
  {
    // NULL writes only the flag, and decode reads nothing more after a true flag.
    out.writeBoolean(isNull);
    if (isNull) return;
    out.writeLong(millis);
    timeZone.encode(out);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    if (in.readBoolean()) return NULL;
    long m = in.readLong();
    // UTC serves only as the receiver that decodes a zone.
    BTimeZone tz = (BTimeZone)BTimeZone.UTC.decode(in);
    return make(m, tz);
  }

  public final String encodeToString()
  {
    if (isNull) return "null";
    StringBuffer s = new StringBuffer(48);
    int y = year;
    // A negative year gets a leading '-' and is then padded like any other: year -44 gives
    // "-0044".
    if (y < 0) { s.append('-'); y = -y; }
    // Years past 9999 write more than four digits; decoding reads the year up to the next '-'.
    pad(s, y, 4).append('-');
    pad(s, month + 1, 2).append('-');
    pad(s, day, 2).append('T');
    pad(s, getHour(), 2).append(':');
    pad(s, getMinute(), 2).append(':');
    pad(s, getSecond(), 2).append('.');
    pad(s, getMillisecond(), 3);
    // A zero offset is written as Z in any zone, so a zone at UTC+0 still gets its id:
    // "...Z[Europe/London]".
    if (offset == 0)
    {
      s.append('Z');
    }
    else
    {
      int off = offset;
      s.append(off < 0 ? '-' : '+');
      if (off < 0) off = -off;
      // The offset is written as a magnitude, because its sign has already been written.
      pad(s, off / (int)HOUR_MS, 2).append(':');
      pad(s, (off / (int)MINUTE_MS) % 60, 2);
      // Seconds are written only when the offset is not a whole number of minutes: -17762000 gives
      // "-04:56:02".
      if (off % (int)MINUTE_MS != 0) pad(s.append(':'), (off / 1000) % 60, 2);
    }
    // UTC is the only zone whose id is left out; decoding turns a bare Z back into UTC.
    if (!timeZone.equals(BTimeZone.UTC))
      s.append('[').append(timeZone.getId()).append(']');
    return s.toString();
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    if (s.equals("null")) return NULL;
    try
    {
      int n = 0;
      boolean neg = false;
      // A leading '-' is the sign of the year; the search for the next '-' starts after it.
      if (s.charAt(0) == '-') { neg = true; n++; }
      int dash = s.indexOf('-', n);
      int y = Integer.parseInt(s.substring(n, dash));
      if (neg) y = -y;
      n = dash + 1;
      int mon = num(s, n, 2); n += 2; expect(s, n++, '-');
      int d = num(s, n, 2); n += 2; expect(s, n++, 'T');
      int h = num(s, n, 2); n += 2; expect(s, n++, ':');
      int mi = num(s, n, 2); n += 2; expect(s, n++, ':');
      int sec = num(s, n, 2); n += 2;
      int ms = 0;
      if (n < s.length() && s.charAt(n) == '.')
      {
        n++;
        int start = n;
        while (n < s.length() && Character.isDigit(s.charAt(n))) n++;
        // The fraction is padded or cut to three digits: ".5" gives 500 and ".1234" gives 123. A
        // '.' with no digits throws and is reported as an invalid time.
        String frac = (s.substring(start, n) + "00").substring(0, 3);
        ms = Integer.parseInt(frac);
      }

      int off;
      // Text that ends before the offset throws here and is reported as an invalid time.
      char c = s.charAt(n);
      if (c == 'Z')
      {
        off = 0;
        n++;
      }
      else if (c == '+' || c == '-')
      {
        int oh = num(s, n + 1, 2);
        expect(s, n + 3, ':');
        int om = num(s, n + 4, 2);
        off = (int)(oh * HOUR_MS + om * MINUTE_MS);
        n += 6;
        // An optional ":ss" follows an offset with seconds, as encodeToString writes it.
        if (n < s.length() && s.charAt(n) == ':')
        {
          off += num(s, n + 1, 2) * 1000;
          n += 3;
        }
        // The sign is applied once the hours, minutes and seconds have been added up.
        if (c == '-') off = -off;
      }
      else throw new IOException("Missing offset");

      // Subtracting the offset gives the instant: "2005-03-01T14:05:09.007-05:00" has an offset of
      // -18000000, so the result is 19:05:09.007Z. Fields out of range throw here.
      long utc = localMillis(y, BMonth.make(mon - 1), d, h, mi, sec, ms) - off;

      BTimeZone tz;
      if (n < s.length())
      {
        // Whatever follows the offset has to be the whole of "[id]".
        expect(s, n, '[');
        if (s.charAt(s.length() - 1) != ']') throw new IOException("Missing ]");
        String id = s.substring(n + 1, s.length() - 1);
        tz = BTimeZone.getTimeZone(id);
        // An unknown id gets a zone with that id and the offset of the text.
        if (tz == null) tz = BTimeZone.makeIgnoringCache(id, off);
      }
      else if (off == 0)
      {
        tz = BTimeZone.UTC;
      }
      else
      {
        tz = BTimeZone.getLocal();
        // The local zone is kept only when its offset at this instant matches the text; otherwise
        // a fixed zone named like "UTC-05:00" is made.
        if (tz.getUtcOffset(utc) != off) tz = BTimeZone.makeIgnoringCache(offsetId(off), off);
      }
      return make(utc, tz);
    }
    catch (IOException e)
    {
      throw new IOException("Invalid BAbsTime: " + s + " (" + e.getMessage() + ")");
    }
    catch (RuntimeException e)
    {
      // Index and number errors and IllegalArgumentException from bad fields all become
      // IOException.
      throw new IOException("Invalid BAbsTime: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * The fields read as if they were UTC, in millis.
   */
  static long localMillis(int year, BMonth month, int day, int hour, int min, int sec, int millis)
  {
    // Times are checked here because the date arithmetic below would roll hour 24 into the next
    // day without complaint.
    if (hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59 || millis < 0 || millis > 999)
      throw new IllegalArgumentException("Invalid time: " + hour + ':' + min + ':' + sec + '.' + millis);
    long days;
    try
    {
      days = LocalDate.of(year, month.getOrdinal() + 1, day).toEpochDay();
    }
    catch (DateTimeException e)
    {
      // LocalDate rejects days such as 31 April; its exception becomes IllegalArgumentException,
      // as for bad times.
      throw new IllegalArgumentException("Invalid date: " + year + '-' + (month.getOrdinal() + 1) + '-' + day);
    }
    return days * DAY_MS + hour * HOUR_MS + min * MINUTE_MS + sec * 1000L + millis;
  }

  /**
   * The UTC millis of local millis in the time zone. Of two instants
   * with the same local time, the earlier; a local time in a gap gives
   * the instant of the same time in the offset before the gap.
   */
  static long localToUtc(long local, BTimeZone tz)
  {
    // Reading local as UTC gives a guess within a day of the true instant.
    int raw = tz.getUtcOffset(local);
    // Only the offsets one day either side of the guess are candidates; with no change nearby the
    // two are equal.
    int before = tz.getUtcOffset(local - raw - DAY_MS);
    int after = tz.getUtcOffset(local - raw + DAY_MS);
    int hi = Math.max(before, after);
    int lo = Math.min(before, after);
    // The larger offset gives the earlier instant, so a repeated local time gets the daylight
    // instant: 01:30 in New York on the last day of daylight time gives 05:30Z, which is 01:30
    // EDT.
    if (tz.getUtcOffset(local - hi) == hi) return local - hi;
    if (tz.getUtcOffset(local - lo) == lo) return local - lo;
    // No offset fits in a gap; the smaller one, the one in force before the gap, moves the time
    // forward: 02:30 in New York gives 07:30Z, which is 03:30 EDT.
    return local - lo;
  }

  /**
   * Seconds of the offset are dropped from the id: -17762000 gives "UTC-04:56".
   */
  private static String offsetId(int off)
  {
    StringBuffer s = new StringBuffer("UTC");
    s.append(off < 0 ? '-' : '+');
    if (off < 0) off = -off;
    pad(s, off / (int)HOUR_MS, 2).append(':');
    pad(s, (off / (int)MINUTE_MS) % 60, 2);
    return s.toString();
  }

  /**
   * Adds leading zeros up to width and never cuts: 12345 at width 4 stays "12345". Callers pass
   * values that are not negative.
   */
  private static StringBuffer pad(StringBuffer s, int v, int width)
  {
    String str = String.valueOf(v);
    for (int i = str.length(); i < width; ++i) s.append('0');
    return s.append(str);
  }

  private static int num(String s, int n, int len)
    throws IOException
  {
    // Each character is checked because parseInt would also accept a sign. A read past the end
    // throws and is reported as an invalid time.
    for (int i = n; i < n + len; ++i)
      if (!Character.isDigit(s.charAt(i))) throw new IOException("Expected digit at " + i);
    return Integer.parseInt(s.substring(n, n + len));
  }

  private static void expect(String s, int n, char c)
    throws IOException
  {
    if (s.charAt(n) != c) throw new IOException("Expected '" + c + "' at " + n);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /**
   * The constants are long so that products such as hour * HOUR_MS do not overflow int; (int)
   * casts are used only when dividing offsets and times of day, which fit in int.
   */
  static final long MINUTE_MS = 60L * 1000L;
  static final long HOUR_MS   = 60L * MINUTE_MS;
  static final long DAY_MS    = 24L * HOUR_MS;

  /**
   * The null time: 1970-01-01T00:00:00.000Z, flagged as null.
   */
  public static final BAbsTime NULL = new BAbsTime(0L, BTimeZone.getTimeZone("UTC"), true);
  public static final BAbsTime DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;
  private final BTimeZone timeZone;
  private final boolean isNull;
  /**
   * The UTC offset in millis at this instant, daylight saving included.
   */
  private final int offset;
  private final int year;
  /**
   * 0 to 11, the BMonth ordinal.
   */
  private final int month;
  private final int day;
  /**
   * 0 for Sunday to 6 for Saturday.
   */
  private final int weekday;
  /**
   * Millis since local midnight, 0 to 86399999.
   */
  private final int timeOfDay;
}
