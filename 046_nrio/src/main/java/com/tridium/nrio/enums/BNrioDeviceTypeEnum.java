package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The kinds of IO module; each ordinal is the module type that the module
 * itself reports (its raw value).
 */
public final class BNrioDeviceTypeEnum
  extends BFrozenEnum
{
  /**
   * The ordinals are the raw module types; 2 to 9 belong to no kind.
   */
  public static final int UNKNOWN = 0;
  public static final int REMOTE_INPUT_OUTPUT = 1;
  public static final int IO16 = 10;
  public static final int IO34 = 11;
  public static final int IO34SEC = 12;

  public static final BNrioDeviceTypeEnum unknown = new BNrioDeviceTypeEnum(UNKNOWN);
  public static final BNrioDeviceTypeEnum remoteInputOutput = new BNrioDeviceTypeEnum(REMOTE_INPUT_OUTPUT);
  public static final BNrioDeviceTypeEnum io16 = new BNrioDeviceTypeEnum(IO16);
  public static final BNrioDeviceTypeEnum io34 = new BNrioDeviceTypeEnum(IO34);
  public static final BNrioDeviceTypeEnum io34sec = new BNrioDeviceTypeEnum(IO34SEC);

  /**
   * The false lets get answer for an ordinal outside the range without checking.
   */
  public static final BNrioDeviceTypeEnum make(int ordinal) { return (BNrioDeviceTypeEnum)unknown.getRange().get(ordinal, false); }
  public static final BNrioDeviceTypeEnum make(String key) { return (BNrioDeviceTypeEnum)unknown.getRange().get(key); }

  /** The kind of the raw module type; unknown for a type this driver does not know. */
  public static final BNrioDeviceTypeEnum makeFromRaw(int raw)
  {
    // The range is checked first, so raw types such as 5 give unknown and do not fail.
    return unknown.getRange().isOrdinal(raw) ? make(raw) : unknown;
  }

  /** The raw module type. */
  public int getRawInt() { return getOrdinal(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioDeviceTypeEnum.class);

  private BNrioDeviceTypeEnum(int ordinal) { super(ordinal); }
}
