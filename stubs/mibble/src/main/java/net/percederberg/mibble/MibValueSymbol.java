// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

import java.util.ArrayList;

import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * A value assignment of a MIB module: an OBJECT IDENTIFIER, an OBJECT-TYPE, a notification or a
 * trap, with its type and its value (an object identifier, or a number for traps and for the
 * named numbers of an enumerated INTEGER).
 */
public class MibValueSymbol extends MibSymbol
{
  public MibValueSymbol(Mib mib, String name, MibType type, MibValue value)
  {
    super(mib, name);
    this.type = type;
    this.value = value;
  }

  public MibType getType() { return type; }

  public MibValue getValue() { return value; }

  /** The symbols one arc below this one in the OID tree, in the order of their arcs. */
  public MibValueSymbol[] getChildren()
  {
    ArrayList<MibValueSymbol> list = new ArrayList<MibValueSymbol>();
    if (value instanceof ObjectIdentifierValue)
      for (ObjectIdentifierValue child : ((ObjectIdentifierValue)value).children())
        if (child.getSymbol() != null) list.add(child.getSymbol());
    return list.toArray(new MibValueSymbol[list.size()]);
  }

  /** The symbol one arc above this one, or null. */
  public MibValueSymbol getParent()
  {
    if (!(value instanceof ObjectIdentifierValue)) return null;
    ObjectIdentifierValue parent = ((ObjectIdentifierValue)value).getParent();
    return parent == null ? null : parent.getSymbol();
  }

  /** An object that is neither a table, nor a row, nor a column of a row. */
  public boolean isScalar()
  {
    if (!(type instanceof SnmpObjectType)) return false;
    MibType syntax = ((SnmpObjectType)type).getSyntax();
    if (syntax instanceof SequenceType || syntax instanceof SequenceOfType) return false;
    MibValueSymbol parent = getParent();
    return parent == null || !(parent.getType() instanceof SnmpObjectType)
      || !(((SnmpObjectType)parent.getType()).getSyntax() instanceof SequenceType);
  }

  MibType type;
  private final MibValue value;
}
