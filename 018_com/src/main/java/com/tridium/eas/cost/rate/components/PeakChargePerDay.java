package com.tridium.eas.cost.rate.components;

/**
 * The tag of the custom rate component "peak charge per day", one of the custom components the
 * service's licence options name (BCustomRateComponents); no class of it is deployed here.
 */
public class PeakChargePerDay
{
  /**
   * Only the type tag is defined here; nothing in this class prices anything.
   */
  public static String TYPE = "PeakChargePerDay";
}
