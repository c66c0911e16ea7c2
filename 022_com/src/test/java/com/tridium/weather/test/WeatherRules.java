package com.tridium.weather.test;

import static org.junit.Assert.*;

import java.util.TimeZone;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.timezone.BTimeZone;
import javax.baja.weather.BForecast;
import javax.baja.weather.BSunPosition;
import javax.baja.weather.BWeatherState;

import com.tridium.weather.nws.BNwsWeatherProvider;
import com.tridium.weather.nws.NwsForecastReader;
import com.tridium.weather.nws.NwsStationList;

/**
 * The rules that the weather jobs rest on, run through the part's code as the runtime loads it.
 */
public final class WeatherRules
{
  /**
   * Forecast parsing: one day for each pair of high and low, chances of precipitation averaged
   * from two 12 hour values, bad numbers as null values, no summaries as "Unknown", and an error
   * document from the service as its problem text.
   */
  public static void forecastParsing()
    throws Exception
  {
    // The feed server sits in try-with-resources, so it is closed even when an assertion fails
    // partway through.
    try (FeedServer server = FeedServer.start())
    {
      NwsForecastReader reader = new NwsForecastReader(new BNwsWeatherProvider());

      BForecast[] f = reader.getForecast(place(40.713, -74.006), 3);
      assertEquals(3, f.length);
      assertEquals(45.0, f[0].getHigh().getValue(), 0);
      assertEquals(30.0, f[2].getLow().getValue(), 0);
      assertEquals(5.0, f[0].getPrecipChance().getValue(), 0);   // (0 + 10) / 2
      assertEquals(85.0, f[1].getPrecipChance().getValue(), 0);  // (80 + 90) / 2
      assertEquals("Rain", f[1].getWeatherSummary().getValue());
      assertEquals(BWeatherState.make("Snow Showers"), f[2].getState().getValue());
      // one day apart, from today
      assertEquals(BAbsTime.now().getDay(), f[0].getDate().getDay());
      assertEquals(f[0].getDate().nextDay().getDay(), f[1].getDate().getDay());

      // three highs and two lows give two days; "n/a" and "x" give null values
      f = reader.getForecast(place(1.5, -1.5), 3);
      assertEquals(2, f.length);
      assertEquals(70.0, f[0].getHigh().getValue(), 0);
      assertTrue(f[1].getHigh().getStatus().isNull());
      assertEquals(15.0, f[0].getPrecipChance().getValue(), 0);  // (10 + 21) / 2, truncated
      assertTrue(f[1].getPrecipChance().getStatus().isNull());
      assertEquals("Unknown", f[0].getWeatherSummary().getValue());
      assertEquals(BWeatherState.unknown, f[1].getState().getValue());

      try
      {
        reader.getForecast(place(2.5, -2.5), 3);
        fail("an error document is refused");
      }
      catch (Exception e)
      {
        // The exception is matched by simple class name only, so a class of that name in any
        // package passes.
        assertEquals("NwsException", e.getClass().getSimpleName());
        assertTrue(e.getMessage(), e.getMessage().contains("not on an NDFD grid"));
      }
      // Each of the three getForecast calls makes one request, the refused one included.
      assertEquals(3, server.requests().size());
      // Index 1 is the second call. Its query carries the coordinates as passed and the 24 hourly
      // format; "+" is the form-encoded space.
      assertTrue(server.requests().get(1), server.requests().get(1).contains("lat=1.5&lon=-1.5&format=24+hourly"));
    }
  }

  /** The station list that ships with the part: lookups by id, by name and state, and states. */
  public static void stationList()
  {
    NwsStationList list = new NwsStationList();
    assertEquals("Richmond International Airport, VA", list.getStation("KRIC").toString());
    assertEquals("VAZ060", list.getStation("KRIC").zone);
    assertNull(list.getStation("KXXX"));
    assertEquals("KFCI", list.searchStationId("chesterfield", "va"));
    assertEquals("KRIC", list.getStationId("Richmond International Airport", "VA"));
    assertEquals("", list.getStationId("Richmond International Airport", "NY"));
    assertEquals("[IL, NY, VA]", java.util.Arrays.toString(list.getStates()));
  }

  /**
   * Sun position math: sunrise and sunset near the almanac's (which count the sun's upper limb
   * and refraction, a few minutes earlier and later than the sun's centre), day length long in
   * the summer and short in the winter of each hemisphere, solar noon halfway between.
   */
  public static void sunPositionMath()
  {
    // The default zone is changed per block and restored in finally, so the change never outlasts
    // this method, even on a failed assertion.
    TimeZone old = TimeZone.getDefault();
    try
    {
      TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
      // Richmond, VA: 21 June 2026 sunrise 05:48, sunset 20:36 EDT; 21 December 07:20, 16:56 EST
      BSunPosition june = sun(37.54, -77.44, 2026, 6, 21);
      // Expected times are UTC. EDT is UTC-4, so 05:48 is 09:48, and 20:36 is 00:36 on the next
      // day.
      near(june.getSunrise(), 2026, 6, 21, 9, 48);
      near(june.getSunset(), 2026, 6, 22, 0, 36);
      BSunPosition dec = sun(37.54, -77.44, 2026, 12, 21);
      // EST is UTC-5, so 07:20 is 12:20 and 16:56 is 21:56.
      near(dec.getSunrise(), 2026, 12, 21, 12, 20);
      near(dec.getSunset(), 2026, 12, 21, 21, 56);
      // Day length is in hours. 05:48 to 20:36 is 14.8 h and 07:20 to 16:56 is 9.6 h, both within
      // the 0.3 h tolerance.
      assertEquals(14.7, june.getDayLength(), 0.3);
      assertEquals(9.5, dec.getDayLength(), 0.3);
      // The midpoint of sunrise and sunset in millis; solar noon must fall within two minutes of
      // it.
      long mid = (june.getSunrise().getMillis() + june.getSunset().getMillis()) / 2;
      assertEquals(mid, june.getNoon().getMillis(), 2 * 60000L);

      TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
      // Sydney: 15 January 2026 sunrise 05:59, sunset 20:09 AEDT; 21 June 07:00, 16:54 AEST
      BSunPosition jan = sun(-33.87, 151.21, 2026, 1, 15);
      // AEDT is UTC+11, so 05:59 on 15 January is 18:59 UTC on 14 January, and 20:09 is 09:09 UTC.
      near(jan.getSunrise(), 2026, 1, 14, 18, 59);
      near(jan.getSunset(), 2026, 1, 15, 9, 9);
      BSunPosition winter = sun(-33.87, 151.21, 2026, 6, 21);
      // 05:59 to 20:09 is 14.2 h and 07:00 to 16:54 is 9.9 h, clear of the 13.8 and 10.2 bounds.
      assertTrue(jan.getDayLength() > 13.8);
      assertTrue(winter.getDayLength() < 10.2);

      TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
      // at the equinox the day is about 12 hours at any latitude
      assertEquals(12.0, sun(51.48, 0.0, 2026, 3, 20).getDayLength(), 0.25);
      // The equator checks the same 12 hours without any latitude effect.
      assertEquals(12.0, sun(0.0, 0.0, 2026, 3, 20).getDayLength(), 0.25);
    }
    finally
    {
      TimeZone.setDefault(old);
    }
  }

  static BSunPosition sun(double lat, double lon, int y, int m, int d)
  {
    // Callers pass months 1 to 12, and m - 1 gives the index BMonth.make takes. The time is noon
    // of that day.
    return BSunPosition.make(lat, lon, BAbsTime.make(y, BMonth.make(m - 1), d, 12, 0));
  }

  /** Within 10 minutes of the UTC time given. */
  static void near(BAbsTime t, int y, int m, int d, int h, int min)
  {
    // Built in UTC, so the expected instant does not depend on the default zone set by the caller.
    BAbsTime want = BAbsTime.make(y, BMonth.make(m - 1), d, h, min, 0, 0, BTimeZone.UTC);
    // The tolerance is 10 minutes, 600000 ms. The message shows both times on failure.
    assertEquals(t + " vs " + want, want.getMillis(), t.getMillis(), 10 * 60000L);
  }

  static NwsStationList.Station place(double lat, double lon)
  {
    // Only latitude and longitude are set; the forecast query is built from these two.
    NwsStationList.Station s = new NwsStationList.Station();
    s.latitude = lat;
    s.longitude = lon;
    return s;
  }
}
