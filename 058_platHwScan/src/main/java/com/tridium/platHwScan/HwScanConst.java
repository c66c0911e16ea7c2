/*
 * Groups public string constants for port-related names: a generic "Port" and the kinds NDIO,
 * NRIO, LAN, COM and LON.
 */
package com.tridium.platHwScan;

public class HwScanConst
{
  public static final String PORT = "Port";
  public static final String NDIO = "NDIO";
  public static final String NRIO = "NRIO";
  public static final String LAN = "LAN";
  public static final String COM = "COM";
  public static final String LON = "LON";
}
