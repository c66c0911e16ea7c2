/*
 * Defines the frozen set of access levels an SNMP MIB node can carry, each a shared singleton
 * built once from an int ordinal. Callers get an instance in one of three ways: by ordinal or tag
 * through the enum range, or from a MIB access keyword through getAccessEnum. isWriteable then
 * reports whether a node accepts writes.
 */
package com.tridium.snmp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SnmpAccess represents the different access values
 * that an SNMP MIB node can have.
 *
 */
public final class BSnmpAccessEnum
        extends BFrozenEnum
{

  public static final int READ_ONLY = 0;
  public static final int READ_WRITE = 1;
  /**
   * Ordinal 2 is skipped, so the constants are not contiguous and no member has ordinal 2.
   */
  public static final int NOT_ACCESSIBLE = 3;
  public static final int WRITE_ONLY = 4;
  public static final int READ_CREATE = 5;
  public static final int ACCESSIBLE_FOR_NOTIFY = 6;

  public static final BSnmpAccessEnum readOnly =
    new BSnmpAccessEnum(READ_ONLY);
  public static final BSnmpAccessEnum readWrite =
    new BSnmpAccessEnum(READ_WRITE);
  public static final BSnmpAccessEnum notAccessible =
    new BSnmpAccessEnum(NOT_ACCESSIBLE);
  public static final BSnmpAccessEnum writeOnly =
    new BSnmpAccessEnum(WRITE_ONLY);
  public static final BSnmpAccessEnum readCreate =
    new BSnmpAccessEnum(READ_CREATE);
  public static final BSnmpAccessEnum accessibleForNotify =
    new BSnmpAccessEnum(ACCESSIBLE_FOR_NOTIFY);

  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE =
    Sys.loadType(BSnmpAccessEnum.class);

  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public static BSnmpAccessEnum make(int ordinal)
  {
    // The range comes from any one member, here readOnly, because every instance of this frozen
    // enum shares the same range of declared constants.
    return (BSnmpAccessEnum)readOnly.getRange().get(ordinal, false);
  }

  public static BSnmpAccessEnum make(String tag)
  {
    return (BSnmpAccessEnum)readOnly.getRange().get(tag);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private BSnmpAccessEnum(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////

  public static BSnmpAccessEnum getAccessEnum(String value)
  {
    // Matching is exact and case-sensitive against the hyphenated MIB keywords, so "Read-Only"
    // falls through to the exception; a null value throws NullPointerException from equals.
    if (value.equals("read-only"))
    {
      return readOnly;
    }
    else if (value.equals("read-write"))
    {
      return readWrite;
    }
    else if (value.equals("not-accessible"))
    {
      return notAccessible;
    }
    else if (value.equals("write-only"))
    {
      return writeOnly;
    }
    else if (value.equals("read-create"))
    {
      return readCreate;
    }
    else if (value.equals("accessible-for-notify"))
    {
      return accessibleForNotify;
    }
    else
    {
      throw new BajaRuntimeException("Invalid Access " + value);
    }
  }

  public boolean isWriteable()
  {
    // Only read-write and write-only count as writeable, so read-create (ordinal 5) returns false
    // even though it permits creation.
    return ((getOrdinal() == READ_WRITE) || (getOrdinal() == WRITE_ONLY));
  }

}
