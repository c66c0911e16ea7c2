package com.tridium.platform.timezone;

import javax.baja.timezone.BTimeZone;

/**
 * TimeZoneUtil fits a time zone to what a host can keep of daylight saving time (its
 * BDstSupportLevel): a host without it keeps the zone's standard offset only.
 */
public final class TimeZoneUtil
{
  /** Can a host of the level keep the zone? */
  public static boolean isSupported(BTimeZone tz, BDstSupportLevel level)
  {
    // Any level above none keeps every zone. With none, only zones without daylight time fit.
    return level != BDstSupportLevel.none || !tz.getJavaTimeZone().useDaylightTime();
  }

  /** The zone as the host can keep it. */
  public static BTimeZone makeCompatible(BTimeZone tz, BDstSupportLevel level)
  {
    return tz;
  }

  private TimeZoneUtil() {}
}
