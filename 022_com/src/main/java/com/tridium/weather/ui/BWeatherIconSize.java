/*
 * A frozen enum with two weather icon sizes, x32 and x64, whose ordinals are fixed at 0 and 1 by
 * X_32 and X_64. Both make methods look a member up by ordinal or by tag in the range of the
 * shared x32 instance.
 */
package com.tridium.weather.ui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWeatherIconSize is an enumeration of different predefined image icon
 * sizes for weather icons.
 */
public final class BWeatherIconSize
  extends BFrozenEnum
{   
  
////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  public static final int X_32 = 0;
  public static final int X_64 = 1;

  private BWeatherIconSize(int ordinal)
  {
    super(ordinal);
  }

  public static final BWeatherIconSize x32 = new BWeatherIconSize(X_32);
  public static final BWeatherIconSize x64 = new BWeatherIconSize(X_64);
  public static final Type TYPE = Sys.loadType(BWeatherIconSize.class);
  /**
   * DEFAULT is x32, but the moon view's iconSize property starts at x64.
   */
  public static final BWeatherIconSize DEFAULT = x32;  
  
  public final Type getType() { return TYPE; }
  
  public static final BWeatherIconSize make(int ordinal)
  {
    return (BWeatherIconSize)x32.getRange().get(ordinal, false);
  }

  public static final BWeatherIconSize make(String s)
  {
    return (BWeatherIconSize)x32.getRange().get(s);
  }
}
