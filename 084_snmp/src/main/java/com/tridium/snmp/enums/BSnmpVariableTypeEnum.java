package com.tridium.snmp.enums;

import javax.baja.sys.BEnum;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import net.percederberg.mibble.MibTypeTag;

/**
 * SnmpVariableType
 *
 */
public final class BSnmpVariableTypeEnum
  extends BFrozenEnum
{

  public static final int INTEGER_TYPE = 0;
  public static final int STRING_TYPE  = 1;
  public static final int COUNTER = 2;
  public static final int GAUGE = 3;
  public static final int TIMETICKS = 4;
  public static final int COUNTER_64 = 5;
  public static final int IP_ADDRESS = 6;
  public static final int OID = 7;

/*
Please note the following information on SNMP Data Types:
 Here is a list the valid SNMP data types that can be specified in the VariableType property:
Value
Description
INTEGER_TYPE
Integer
STRING_TYPE
Octet String
COUNTER
Counter
GAUGE
Gauge
TIMETICKS
TimeTicks
COUNTER_64
Counter 64
IP_ADDRESS
IP Address
OID
Object Id
 */
  public static final BSnmpVariableTypeEnum integerType =
    new BSnmpVariableTypeEnum(INTEGER_TYPE);
  public static final BSnmpVariableTypeEnum stringType =
    new BSnmpVariableTypeEnum(STRING_TYPE);
  public static final BSnmpVariableTypeEnum counter =
    new BSnmpVariableTypeEnum(COUNTER);
  public static final BSnmpVariableTypeEnum gauge =
    new BSnmpVariableTypeEnum(GAUGE);
  public static final BSnmpVariableTypeEnum timeticks =
    new BSnmpVariableTypeEnum(TIMETICKS);
  public static final BSnmpVariableTypeEnum counter64 =
    new BSnmpVariableTypeEnum(COUNTER_64);
  public static final BSnmpVariableTypeEnum ipAddress =
    new BSnmpVariableTypeEnum(IP_ADDRESS);
  public static final BSnmpVariableTypeEnum oid =
    new BSnmpVariableTypeEnum(OID);


  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSnmpVariableTypeEnum.class);

  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public static BSnmpVariableTypeEnum make(int ordinal)
  {
    return (BSnmpVariableTypeEnum)integerType.getRange().get(ordinal, false);
  }

  public static BSnmpVariableTypeEnum make(String tag)
  {
    return (BSnmpVariableTypeEnum)integerType.getRange().get(tag);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private BSnmpVariableTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  /**
   * DEFAULT must stay declared after integerType, or static initialization would leave it null.
   */
  public static final BEnum DEFAULT = integerType;

  /**
   * Return an SnmpVariableType value for the given MibTypeTag
   *
   * @param   mtt     the MIB type tag to map
   * @return  SnmpVariableType value for the given MibTypeTag
   */
  public static BSnmpVariableTypeEnum getVariableTypeFromTag(MibTypeTag mtt)
  {
    // universal category
    if (mtt.getCategory() == 0)
    {
      // In the universal category, tag 2 maps to integerType, 4 to stringType and 6 to oid; any
      // other value falls through to the exception.
      switch (mtt.getValue())
      {
        case 2 : return integerType;
        case 4 : return stringType;
        case 6 : return oid;
      }
    }

    // application category
    if (mtt.getCategory() == 1)
    {
      // In the application category, tags 0 to 3 map in order to IP address, counter, gauge and
      // timeticks, and tag 6 maps to counter64.
      switch (mtt.getValue())
      {
        case 0 : return ipAddress;
        case 1 : return counter;
        case 2 : return gauge;
        case 3 : return timeticks;
        case 6 : return counter64;
      }
    }

    // Reached for every unmapped category or value, so callers get an exception rather than null.
    throw new BajaRuntimeException("Invalid MibTypeTag " + mtt);
  }

  public boolean isNumeric()
  {
    // Timeticks is not counted as numeric here, and neither are string, IP address or OID.
    switch (getOrdinal())
    {
      case INTEGER_TYPE :
      case COUNTER :
      case GAUGE :
      case COUNTER_64 :
        return true;
      default :
        return false;
    }
  }

  public boolean isBoolean()
  {
    // No variable type is boolean, so this always returns false.
    return false;
  }

}
