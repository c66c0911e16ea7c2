package com.tridium.weather.test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The jobs of the weather part, each through the part's own code as the runtime loads it.
 */
public class WeatherJobTest
{
  @Test public void forecastReaderMainPrintsTheForecastFromTheLoopbackServer() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "forecastReaderMain");
    // The values are those of the feed file served for this place.
    assertTrue(out, out.contains("  high: 45.00 {ok}\n   low: 33.00 {ok}\n   cop: 5.00 {ok}\n   sum: Partly Cloudy {ok}"));
    assertTrue(out, out.contains("   sum: Snow Showers {ok}"));
    // Through the proxy, the kept request line holds the full URL with its port. startDate changes
    // from run to run, so only the text up to it is matched.
    assertTrue(out, out.contains("GET http://graphical.weather.gov:80/xml/sample_products/browser_interface/ndfdBrowserClientByDay.php?&lat=40.713&lon=-74.006&format=24+hourly&startDate="));
    assertTrue(out, out.contains("&numDays=3"));
  }

  @Test public void stationListLoaderWritesTheListSortedAndChecksItsInputs() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "stationListLoaderMain");
    // Three parts split by "----" lines: the first run's output, the list it wrote, and the run
    // without the zip code file.
    String[] parts = out.split("----\n");
    // This zone line has a latitude that is not a number.
    assertTrue(parts[0], parts[0].contains("Unable to process: VA|061|AKQ|Chesterfield"));
    assertTrue(parts[0], parts[0].contains("Writing nwsStationList.kml file...done"));
    // sorted by state, then id; nearest zone and zip code within 150 km; the station at 0,0 dropped
    assertTrue(parts[1], parts[1].contains(
      "\t<s s=\"IL\" i=\"KORD\" n=\"Chicago O&apos;Hare Airport &amp; Field\" x=\"41.98\" y=\"-87.9\" z=\"ILZ014\" c=\"60666\" />\n" +
      "\t<s s=\"VA\" i=\"KFCI\" n=\"Richmond/Chesterfield County Airport\" x=\"37.4\" y=\"-77.52\" z=\"VAZ060\" c=\"23235\" />\n" +
      "\t<s s=\"VA\" i=\"KRIC\" n=\"Richmond International Airport\" x=\"37.50517\" y=\"-77.31967\" z=\"VAZ060\" c=\"23250\" />\n" +
      "</nwsStationList>"));
    assertFalse(parts[1], parts[1].contains("KZZZ"));
    assertTrue(parts[2], parts[2].contains("Please ensure zip code file exists"));
  }

  @Test public void sunPositionMainPrintsSunriseAndSunsetForTwoPlacesAndDates() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "sunPositionMain");
    // Only the leading digits of each time are matched.
    assertTrue(out, out.contains("latitude 37.54, longitude -77.44, 2026-6-21 (America/New_York)\n  sunrise:    21-Jun-26 5:5"));
    assertTrue(out, out.contains("  sunset:     21-Jun-26 8:"));
    assertTrue(out, out.contains("latitude -33.87, longitude 151.21, 2026-1-15 (Australia/Sydney)\n  sunrise:    15-Jan-26 6:0"));
    assertTrue(out, out.contains("usage: BSunPosition <latitude> <longitude> [<yyyy-mm-dd>]"));
  }

  @Test public void sunPositionMainGivesSunriseAndSunsetAtTheEndsOfAMonth() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "sunPositionMainAtMonthEnds");
    // The printed day must stay the local day asked for, though in UTC the event falls on another
    // day.
    assertTrue(out, out.contains("  sunset:     31-Jul-26 8:"));
    assertTrue(out, out.contains("  sunrise:    01-Feb-26 6:"));
  }

  @Test public void weatherServiceShowsTheForecastOfItsReport() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "weatherServiceShowsForecast");
    assertTrue(out, out.contains("report richmond (Richmond International Airport, VA)"));
    assertTrue(out, out.contains("  Today: high 81.00 {ok}, low 62.00 {ok}, precip 15.00 {ok}, Mostly Sunny {ok}, state Mostly Sunny {ok}"));
    assertTrue(out, out.contains("  Tomorrow: high 84.00 {ok}"));
    // the three days asked for, today, tomorrow and the day after by its weekday
    assertEquals(out, 3, out.split(": high ", -1).length - 1);
    assertTrue(out, out.contains("current: 44.00"));
    assertTrue(out, out.contains("GET http://www.weather.gov:80/xml/current_obs/KRIC.xml"));
  }

  @Test public void weatherServiceReadsTheObservationTimeInAGermanLocale() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "weatherServiceInAGermanLocale");
    // "observed true" means the English observation time parsed under a German default locale.
    assertTrue(out, out.contains("current: 44.00") && out.contains(", observed true\n"));
  }

  @Test public void weatherManagerViewShowsTheForecastOfTheService() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "weatherManagerShowsForecast");
    assertTrue(out, out.startsWith("Name | Current | Today | Tomorrow | Advisories | Sunrise/Sunset\n"));
    // Today's and tomorrow's cells come from the first and second forecast days. The advisory and
    // sun columns are not matched.
    assertTrue(out, out.contains("\nrichmond | 44.0 \u00b0F, Partly Cloudy ok | 81.0 \u00b0F/62.0 \u00b0F, Mostly Sunny, 15 % ok | 84.0 \u00b0F/65.0 \u00b0F, Thunderstorms, 40 % ok | "));
  }

  @Test public void shellOffersTheWeatherViewsOnTheReportAndItsForecast() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "forecastViewOfTheReport");
    assertTrue(out, out.startsWith("weather:WeatherReport: weather:CurrentWeatherView weather:CurrentAirQualityView workbench:PropertySheet"));
    assertTrue(out, out.contains("\nweather:Forecast: weather:ForecastView weather:ForecastAirQualityView workbench:PropertySheet"));
    // the forecast view on the first day: high/low, its weather state and the chance of rain
    assertTrue(out, out.endsWith("\n81.0 \u00b0F/62.0 \u00b0F\nMostly Sunny\nPrecipitation: 15 %\n"));
  }

  @Test public void webWeatherManagerListsTheReportsOfTheService() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "hxWeatherManagerShowsForecast");
    assertTrue(out, out.startsWith("200\n<!DOCTYPE html>") && out.contains("1 objects</span>Weather Manager"));
    // one row for the report, with the forecast the loopback feed served
    assertTrue(out, out.contains(">44.0 \u00b0F, Partly Cloudy ok</td>") && out.contains(">81.0 \u00b0F/62.0 \u00b0F, Mostly Sunny, 15 % ok</td>"));
  }

  @Test public void foxProviderReadsTheReportOfTheRemoteStation() throws Throwable
  {
    String out = (String)ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherJobs", "foxProviderReadsTheRemoteReport");
    // The local report must carry the values set on the remote report over the session.
    assertEquals("status ok, current: 18.50 {ok}, Fog {ok}, day0: high 25.00 {ok}, Sunny {ok}", out);
  }
}
