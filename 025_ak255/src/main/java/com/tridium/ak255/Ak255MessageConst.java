/*
 * Shared constants for the ak255 driver: two alarm message name strings, four mode codes numbered
 * 0 to 3, six STYPE codes numbered 0 to 5, and a sample read_relays response. The sample's
 * elements hold type names such as int and string, which shows the element layout of that reply.
 */
package com.tridium.ak255;

/**
 * Ak255 Message Constants.
 *
 */
public interface Ak255MessageConst
{
  public final static String ALARM_SUMMARY     = "alarm_summary";
  public final static String ALARM_DETAIL      = "alarm_detail";

  /**
   * Four distinct codes, 0 to 3, one for each pairing of auto or manual with on or off.
   */
  public final static int    AUTO_ON              = 0;
  public final static int    AUTO_OFF             = 1;
  public final static int    MANUAL_ON            = 2;
  public final static int    MANUAL_OFF           = 3;

  public final static int    STYPE_TARGET         = 0;
  public final static int    STYPE_PREDELAY       = 1;
  public final static int    STYPE_POSTDELAY      = 2;
  public final static int    STYPE_RANGE          = 3;
  public final static int    STYPE_TYPE           = 4;
  public final static int    STYPE_CONTROL        = 5;

  /////////////////////////////////////////////////////////////////
  // sample responses
  /////////////////////////////////////////////////////////////////

  public final static String  RESP_READ_RELAYS = "<resp action=\"read_relays\" error=\"int\">" +
      "<relay>" +
      "<host>int</host>" +
      "<legacy>int</legacy>" +
      "<name>string</name>" +
      "<addr>string</addr>" +
      "<node>int</node>" +
      "<mod>int</mod>" +
      "<point>int</point>" +
      "<units>string</units>" +
      "</relay>" +
      "<total_count>int</total_count>" +
      "</resp>";
}
