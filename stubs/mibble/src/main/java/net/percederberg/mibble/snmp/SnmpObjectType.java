// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibType;

/**
 * An OBJECT-TYPE: its SYNTAX, UNITS, access, status, description, reference and the INDEX (or
 * AUGMENTS) of a table row.
 */
public class SnmpObjectType extends SnmpType
{
  public SnmpObjectType(MibType syntax, String units, SnmpAccess access, SnmpStatus status,
                        String description, String reference, ArrayList index)
  {
    super("OBJECT-TYPE", description, reference);
    this.syntax = syntax;
    this.units = units;
    this.access = access;
    this.status = status;
    this.index = index;
  }

  public MibType getSyntax() { return syntax; }

  public String getUnits() { return units; }

  public SnmpAccess getAccess() { return access; }

  public SnmpStatus getStatus() { return status; }

  /** The values named by INDEX or AUGMENTS, empty for an object that is no row. */
  public ArrayList getIndex() { return index; }

  private final MibType syntax;
  private final String units;
  private final SnmpAccess access;
  private final SnmpStatus status;
  private final ArrayList index;
}
