// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;

/**
 * A node of the OID tree: its arc number, its name, its parent and children, and the symbol
 * defined at it. One tree is shared by all the MIBs a loader loads, so a module's objects hang
 * below the nodes of the modules it imports.
 */
public class ObjectIdentifierValue extends MibValue
{
  public ObjectIdentifierValue(ObjectIdentifierValue parent, String name, long value)
  {
    super(name);
    this.parent = parent;
    this.value = value;
  }

  /** The child with the given arc, made (with the name given) when there is none yet. */
  public ObjectIdentifierValue child(long arc, String name)
  {
    ObjectIdentifierValue c = children.get(arc);
    if (c == null)
    {
      c = new ObjectIdentifierValue(this, name, arc);
      children.put(arc, c);
    }
    return c;
  }

  /** The last arc number. */
  public int getValue() { return (int)value; }

  public ObjectIdentifierValue getParent() { return parent; }

  public Collection<ObjectIdentifierValue> children() { return new ArrayList<ObjectIdentifierValue>(children.values()); }

  public MibValueSymbol getSymbol() { return symbol; }

  /** Sets the symbol defined at this node; the first definition stays. */
  public void setSymbol(MibValueSymbol symbol) { if (this.symbol == null) this.symbol = symbol; }

  public String getName() { return symbol != null ? symbol.getName() : super.getName(); }

  public Object toObject() { return toString(); }

  /** The dotted numeric form, as in 1.3.6.1.4.1. */
  public String toString()
  {
    return parent == null ? Long.toString(value) : parent.toString() + "." + value;
  }

  private final ObjectIdentifierValue parent;
  private final long value;
  private final TreeMap<Long, ObjectIdentifierValue> children = new TreeMap<Long, ObjectIdentifierValue>();
  private MibValueSymbol symbol;
}
