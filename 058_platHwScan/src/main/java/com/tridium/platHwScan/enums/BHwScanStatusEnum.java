/*
 * Defines the fixed set of status values a hardware-scan port can carry, as a Baja frozen enum
 * whose int constants are the ordinals of the matching singleton instances. The option card parser
 * turns a status tag read from XML into an instance through make(String), and uses the available
 * tag when the status is absent.
 */
package com.tridium.platHwScan.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of the internal port status information used by the HardwareScan services.
 *
 */

public final class BHwScanStatusEnum extends BFrozenEnum
{
  /**
   * Each int here must equal the ordinal passed to the instance of the same meaning below, since
   * make(int) resolves through that ordinal.
   */
  public final static int AVAILABLE = 0;
  public final static int DEDICATED = 1;
  public final static int DISABLED = 2;
  public final static int EMPTY = 3;
  public final static int INCOMPATIBLE = 4;
  public final static int IN_USE = 5;
  public final static int NORMAL_OPERATION = 6;
  public final static int NOT_LICENSED = 7;
  public final static int SERIAL_SHELL = 8;
  public final static int UNAVAILABLE = 9;
  public final static int UNKNOWN = 10;
  public final static int NONE = 11;
  
  public final static BHwScanStatusEnum available = new BHwScanStatusEnum(AVAILABLE);
  public final static BHwScanStatusEnum dedicated = new BHwScanStatusEnum(DEDICATED);
  public final static BHwScanStatusEnum disabled = new BHwScanStatusEnum(DISABLED);
  public final static BHwScanStatusEnum empty = new BHwScanStatusEnum(EMPTY);
  public final static BHwScanStatusEnum incompatible = new BHwScanStatusEnum(INCOMPATIBLE);
  public final static BHwScanStatusEnum inUse = new BHwScanStatusEnum(IN_USE);
  public final static BHwScanStatusEnum normalOperation = new BHwScanStatusEnum(NORMAL_OPERATION);
  public final static BHwScanStatusEnum notLicensed = new BHwScanStatusEnum(NOT_LICENSED);
  public final static BHwScanStatusEnum serialShell = new BHwScanStatusEnum(SERIAL_SHELL);
  public final static BHwScanStatusEnum unavailable = new BHwScanStatusEnum(UNAVAILABLE);
  public final static BHwScanStatusEnum unknown = new BHwScanStatusEnum(UNKNOWN);
  public final static BHwScanStatusEnum none = new BHwScanStatusEnum(NONE);

  public static final Type TYPE = Sys.loadType(BHwScanStatusEnum.class);
  /**
   * DEFAULT and the parser's value for an absent status attribute are both available.
   */
  public static final BHwScanStatusEnum DEFAULT = available;

  public Type getType() { return TYPE; }

  private BHwScanStatusEnum(int ordinal) { super(ordinal); }

  public static BHwScanStatusEnum make(int ordinal)
  {
    return (BHwScanStatusEnum)available.getRange().get(ordinal, false);
  }

  /**
   * Resolves by tag, the text getTag() returns, so status tags in card files must match these
   * instances' tags.
   */
  public static BHwScanStatusEnum make(String tag)
  {
    return (BHwScanStatusEnum)available.getRange().get(tag);
  }
}
