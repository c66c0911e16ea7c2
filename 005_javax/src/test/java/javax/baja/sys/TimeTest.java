package javax.baja.sys;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.timezone.BTimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

/**
 * BAbsTime: an instant with the fields of its time zone (daylight saving time included), its
 * arithmetic and its text and binary forms; BRelTime: a duration in millis and its text.
 */
public class TimeTest
{
  @BeforeClass public static void boot() throws Exception
  {
    TestHome.boot();
    NY = BTimeZone.getTimeZone("America/New_York");
  }

  static BTimeZone NY;
  static final int HOUR = 3600000;

  static BAbsTime ny(int y, BMonth m, int d, int h, int min)
  {
    return BAbsTime.make(y, m, d, h, min, 0, 0, NY);
  }

  @Test public void fieldsFollowTheZoneAcrossDaylightSavingTime()
  {
    BAbsTime t = ny(2021, BMonth.july, 4, 12, 30);
    // July is daylight time (UTC−4), so 12:30 local is 16:30 UTC; Date.UTC takes months 1-12,
    // while BMonth ordinals start at 0.
    assertEquals(Date.UTC(2021, 7, 4, 16, 30), t.getMillis());
    assertEquals(-4 * HOUR, t.getTimeZoneOffset());
    assertEquals(BWeekday.sunday, t.getWeekday());
    assertEquals(0, BWeekday.sunday.getOrdinal());
    assertEquals(0, BMonth.january.getOrdinal());
    assertEquals(12, t.getHour());

    // the repeated hour in the fall gives the earlier instant, the skipped one in spring moves on
    BAbsTime fall = ny(2021, BMonth.november, 7, 1, 30);
    assertEquals(-4 * HOUR, fall.getTimeZoneOffset());
    // 02:30 on Mar 14 does not exist, so it moves on to 03:30 daylight time.
    BAbsTime spring = ny(2021, BMonth.march, 14, 2, 30);
    assertEquals(3, spring.getHour());
    assertEquals(-4 * HOUR, spring.getTimeZoneOffset());

    // April has 30 days, and hour 24 is out of range.
    try { ny(2021, BMonth.april, 31, 0, 0); fail(); } catch (IllegalArgumentException e) {}
    try { ny(2021, BMonth.april, 1, 24, 0); fail(); } catch (IllegalArgumentException e) {}
    assertEquals(29, BAbsTime.getDaysInMonth(2024, BMonth.february));
    // 2100 is divisible by 100 but not by 400, so it is not a leap year.
    assertEquals(28, BAbsTime.getDaysInMonth(2100, BMonth.february));
  }

  @Test public void arithmeticKeepsTheZoneAndCountsRealTime()
  {
    BAbsTime fall = ny(2021, BMonth.november, 7, 1, 30);
    // One real hour after 01:30 EDT is 01:30 EST: the same clock time with the offset now −5.
    BAbsTime later = fall.add(BRelTime.makeHours(1));
    assertEquals(1, later.getHour());
    assertEquals(30, later.getMinute());
    assertEquals(-5 * HOUR, later.getTimeZoneOffset());
    assertSame(NY, later.getTimeZone());
    assertEquals(fall, later.subtract(BRelTime.makeHours(1)));
    // delta is the argument minus the receiver: +1h one way and −1h the other.
    assertEquals(BRelTime.makeHours(1), fall.delta(later));
    assertEquals(-HOUR, later.delta(fall).getMillis());

    // nextDay keeps the local time of day across the change: 25 hours later
    BAbsTime day = ny(2021, BMonth.november, 6, 12, 0).nextDay();
    assertEquals(7, day.getDay());
    assertEquals(12, day.getHour());
    // March 31 has no day 31 in February 2021, so prevMonth clamps to the 28th.
    assertEquals(BMonth.february, ny(2021, BMonth.march, 31, 0, 0).prevMonth().getMonth());
    assertEquals(28, ny(2021, BMonth.march, 31, 0, 0).prevMonth().getDay());

    BRelTime r = BRelTime.makeDays(1).add(BRelTime.makeMinutes(90)).subtract(BRelTime.makeSeconds(30));
    // 86,400,000 + 5,400,000 − 30,000 = 90,370,000 ms, about 25.1 h, which getHours cuts to 25.
    assertEquals(86400000L + 5400000L - 30000L, r.getMillis());
    assertEquals(25, r.getHours());
  }

  @Test public void equalityAndOrderAreByInstantWithNullFirst()
  {
    BAbsTime ny = ny(2021, BMonth.july, 4, 12, 0);
    BAbsTime utc = ny.toUtcTime();
    // toUtcTime is the same instant with UTC fields, so it is equal and has the same hash.
    assertEquals(16, utc.getHour());
    assertEquals(ny, utc);
    assertEquals(ny.hashCode(), utc.hashCode());
    assertTrue(ny.isBefore(ny.add(BRelTime.make(1))));
    // NULL orders before every instant, even one this far in the past, and is not equal to epoch
    // 0.
    assertTrue(BAbsTime.NULL.isBefore(BAbsTime.make(Long.MIN_VALUE / 2)));
    assertEquals(BAbsTime.NULL, BAbsTime.NULL);
    assertFalse(BAbsTime.NULL.equals(BAbsTime.make(0, BTimeZone.UTC)));
    assertTrue(BRelTime.makeSeconds(1).isAfter(BRelTime.make(999)));
  }

  @Test public void absTimeTextNamesTheOffsetAndTheZone() throws Exception
  {
    BAbsTime fall = ny(2021, BMonth.november, 7, 1, 30).add(BRelTime.makeHours(1));
    // The text form carries both the offset and the zone id.
    String s = "2021-11-07T01:30:00.000-05:00[America/New_York]";
    assertEquals(s, fall.encodeToString());
    BAbsTime back = BAbsTime.make(s);
    assertEquals(fall, back);
    assertEquals(-5 * HOUR, back.getTimeZoneOffset());

    assertEquals("1970-01-01T00:00:01.500Z", BAbsTime.make(1500, BTimeZone.UTC).encodeToString());
    // The fraction ".5" reads as 500 ms.
    assertEquals(1500, BAbsTime.make("1970-01-01T00:00:01.5Z").getMillis());
    assertEquals("null", BAbsTime.NULL.encodeToString());
    assertSame(BAbsTime.NULL, BAbsTime.make("null"));

    // an unknown zone id keeps its offset
    BAbsTime odd = BAbsTime.make("2021-01-01T10:00:00.000+05:30[Nowhere/Land]");
    assertEquals(5 * HOUR + 30 * 60000, odd.getTimeZoneOffset());
    assertEquals(10, odd.getHour());

    // A month of 13, a missing offset, a bare date and plain junk all fail with IOException.
    for (String bad : new String[] { "2021-13-01T00:00:00.000Z", "2021-01-01T00:00:00.000", "2021-01-01", "x" })
    {
      try { BAbsTime.make(bad); fail(bad); } catch (IOException e) {}
    }
  }

  @Test public void absTimeBinaryFormRoundTrips() throws Exception
  {
    for (BAbsTime t : new BAbsTime[] { ny(2021, BMonth.november, 7, 1, 30), BAbsTime.NULL, BAbsTime.make(0, BTimeZone.UTC) })
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      t.encode(new DataOutputStream(buf));
      // Decoding is called on NULL; NULL and the UTC epoch must both come back with the same text,
      // zone included.
      BAbsTime back = (BAbsTime)BAbsTime.NULL.decode(new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
      assertEquals(t, back);
      assertEquals(t.encodeToString(), back.encodeToString());
    }
  }

  @Test public void relTimeTextIsMillisAndReadableFormIsPartsOfADay() throws Exception
  {
    // 90,061,001 = 86,400,000 (1 day) + 3,600,000 (1h) + 60,000 (1m) + 1,001 (1.001s).
    BRelTime r = BRelTime.make(90061001L);
    assertEquals("90061001", r.encodeToString());
    assertEquals(r, BRelTime.DEFAULT.decodeFromString("90061001"));
    assertEquals("1day 1h 1m 1.001s", BRelTime.toString(90061001L));
    // Zero parts are left out, anything under a second shows as ms, and seconds keep three
    // decimals, with a sign when negative.
    assertEquals("2days 5m", BRelTime.toString(2 * 86400000L + 300000L));
    assertEquals("250ms", BRelTime.toString(250));
    assertEquals("-3.500s", BRelTime.toString(-3500));
    assertEquals("0ms", BRelTime.toString(0));
    // The text form is plain millis only, so "1h" is refused.
    try { BRelTime.DEFAULT.decodeFromString("1h"); fail(); } catch (IOException e) {}
  }

  /** Millis of a UTC date, month 1-12. */
  static class Date
  {
    static long UTC(int y, int m, int d, int h, int min)
    {
      return java.time.LocalDateTime.of(y, m, d, h, min).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
    }
  }
}
