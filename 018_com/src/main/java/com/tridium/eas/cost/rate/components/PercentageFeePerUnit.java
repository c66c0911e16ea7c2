package com.tridium.eas.cost.rate.components;

/**
 * The tag of the custom rate component "percentage fee per unit", one of the custom components the
 * service's licence options name (BCustomRateComponents); no class of it is deployed here.
 */
public class PercentageFeePerUnit
{
  /**
   * Only the type tag is defined here; nothing in this class prices anything.
   */
  public static String TYPE = "PercentageFeePerUnit";
}
