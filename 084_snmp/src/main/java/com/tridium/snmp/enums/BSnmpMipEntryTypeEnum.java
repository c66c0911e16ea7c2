/*
 * Classifies the kind of entry a parsed MIB node represents: a plain value, a table and its rows,
 * columns or values, or a trap or notification. Each kind is a frozen singleton reached by ordinal
 * or tag through the enum range. isAccessibleValue marks the kinds that hold a readable value.
 */
package com.tridium.snmp.enums;

import javax.baja.sys.BEnum;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SnmpMipEntryType
 *
 */
public final class BSnmpMipEntryTypeEnum
  extends BFrozenEnum
{
  public static final int NONSEQUENCE  = 0;
  public static final int SEQUENCE = 1;
  public static final int SEQUENCE_ENTRY = 2;
  public static final int SEQUENCE_ELEMENT = 3;
  public static final int SEQUENCE_VALUE = 4;
  public static final int TRAP = 5;
  public static final int NOTIFICATION = 6;

  public static final BSnmpMipEntryTypeEnum nonsequence =
    new BSnmpMipEntryTypeEnum(NONSEQUENCE);

  public static final BSnmpMipEntryTypeEnum sequence =
    new BSnmpMipEntryTypeEnum(SEQUENCE);

  public static final BSnmpMipEntryTypeEnum sequenceEntry =
    new BSnmpMipEntryTypeEnum(SEQUENCE_ENTRY);

  public static final BSnmpMipEntryTypeEnum sequenceElement =
    new BSnmpMipEntryTypeEnum(SEQUENCE_ELEMENT);

  public static final BSnmpMipEntryTypeEnum sequenceValue =
    new BSnmpMipEntryTypeEnum(SEQUENCE_VALUE);

  public static final BSnmpMipEntryTypeEnum trap =
    new BSnmpMipEntryTypeEnum(TRAP);

  public static final BSnmpMipEntryTypeEnum notification =
    new BSnmpMipEntryTypeEnum(NOTIFICATION);

  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE =
    Sys.loadType(BSnmpMipEntryTypeEnum.class);

  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public static BSnmpMipEntryTypeEnum make(int ordinal)
  {
    // Every instance shares one range, so nonsequence is only a handle to reach it.
    return (BSnmpMipEntryTypeEnum)nonsequence.getRange().get(ordinal, false);
  }

  public static BSnmpMipEntryTypeEnum make(String tag)
  {
    return (BSnmpMipEntryTypeEnum)nonsequence.getRange().get(tag);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private BSnmpMipEntryTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  /**
   * DEFAULT is declared after the constants, so nonsequence is already set when it is assigned;
   * moving it above them would leave it null.
   */
  public static final BEnum DEFAULT = nonsequence;

////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////

  public boolean isAccessibleValue()
  {
    // Only NONSEQUENCE (0) and SEQUENCE_VALUE (4) are treated as holding a value; for example, a
    // SEQUENCE_ENTRY (2) returns false.
    switch (getOrdinal())
    {
      case NONSEQUENCE:
      case SEQUENCE_VALUE:
        return true;
      default:
        return false;
    }
  }

}
