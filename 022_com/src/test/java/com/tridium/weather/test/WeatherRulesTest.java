package com.tridium.weather.test;

import com.tridium.sys.ModuleTestHome;

import org.junit.Test;

/**
 * The rules that the weather jobs rest on: forecast parsing, the station list, sun position math.
 */
public class WeatherRulesTest
{
  /**
   * Each test names its WeatherRules method as a string, so renaming a method there needs the
   * string changed too.
   */
  @Test public void forecastParsing() throws Throwable { ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherRules", "forecastParsing"); }

  @Test public void stationList() throws Throwable { ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherRules", "stationList"); }

  @Test public void sunPositionMath() throws Throwable { ModuleTestHome.run("weather", "com.tridium.weather.test.WeatherRules", "sunPositionMath"); }
}
