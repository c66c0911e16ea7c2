/*
 * Lists the kinds of port a hardware scan can report, as a frozen enum whose ordinals 0 to 13
 * match the int constants. The option card parser reads a port's type tag from XML through
 * make(String) and uses noPort's tag when the attribute is absent. It adds a port to a card only
 * when the type is neither future nor noPort.
 */
package com.tridium.platHwScan.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of the port types supported by HardwareScan.  Accessible in the
 * public API by index or tag.
 *
 */

public final class BPortTypeEnum extends BFrozenEnum
{
  public final static int CONTROL = 0;
  public final static int ETHERNET = 1;
  public final static int GPRS = 2;
  public final static int LON = 3;
  public final static int MODEM = 4;
  public final static int NDIO = 5;
  public final static int NRIO = 6;
  public final static int RS_232 = 7;
  public final static int RS_485 = 8;
  public final static int WIRELESS = 9;
  public final static int ZWAVE = 10;
  public final static int UNKNOWN = 11;
  /**
   * future and noPort mark port entries that the card parser counts toward connectors but never
   * adds to a card as port children.
   */
  public final static int FUTURE = 12;
  public final static int NO_PORT = 13;

  
  public final static BPortTypeEnum control = new BPortTypeEnum(CONTROL);
  public final static BPortTypeEnum ethernet = new BPortTypeEnum(ETHERNET);
  public final static BPortTypeEnum gprs = new BPortTypeEnum(GPRS);
  public final static BPortTypeEnum lon = new BPortTypeEnum(LON);
  public final static BPortTypeEnum modem = new BPortTypeEnum(MODEM);
  public final static BPortTypeEnum ndio = new BPortTypeEnum(NDIO);
  public final static BPortTypeEnum nrio = new BPortTypeEnum(NRIO);
  public final static BPortTypeEnum rs232 = new BPortTypeEnum(RS_232);
  public final static BPortTypeEnum rs485 = new BPortTypeEnum(RS_485);
  public final static BPortTypeEnum wireless = new BPortTypeEnum(WIRELESS);
  public final static BPortTypeEnum zwave = new BPortTypeEnum(ZWAVE);
  public final static BPortTypeEnum unknown = new BPortTypeEnum(UNKNOWN);
  public final static BPortTypeEnum future = new BPortTypeEnum(FUTURE);
  public final static BPortTypeEnum noPort = new BPortTypeEnum(NO_PORT);

  public static final Type TYPE = Sys.loadType(BPortTypeEnum.class);
  /**
   * The default is unknown, ordinal 11, not the first value.
   */
  public static final BPortTypeEnum DEFAULT = unknown;
  
  public Type getType() { return TYPE; }
  
  private BPortTypeEnum(int ordinal) { super(ordinal); }

  public static BPortTypeEnum make(int ordinal)
  {
    return (BPortTypeEnum)control.getRange().get(ordinal, false);
  }

  /**
   * Tag lookup, used with attribute text from the card files.
   */
  public static BPortTypeEnum make(String tag)
  {
    return (BPortTypeEnum)control.getRange().get(tag);
  }
}
