package com.tridium.weather.test;

import org.junit.Test;

/**
 * The rules that the weather jobs rest on: forecast parsing, the station list, sun position math.
 */
public class WeatherRulesTest
{
  @Test public void forecastParsing() throws Throwable { TestHome.run("weather", "WeatherRules", "forecastParsing"); }

  @Test public void stationList() throws Throwable { TestHome.run("weather", "WeatherRules", "stationList"); }

  @Test public void sunPositionMath() throws Throwable { TestHome.run("weather", "WeatherRules", "sunPositionMath"); }
}
