/*
 * Holds one BHxWeatherManager, set once when constructed.
 */
package com.tridium.weather.hx;

final class BHxWeatherManagerClosure
{

  BHxWeatherManagerClosure( BHxWeatherManager m )
  {
    manager = m;
  }

  final BHxWeatherManager manager;

}
