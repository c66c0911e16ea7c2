// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibValue;

/**
 * A single allowed value, as in (6) or SIZE (6).
 */
public class ValueConstraint implements Constraint
{
  public ValueConstraint(MibValue value) { this.value = value; }

  public MibValue getValue() { return value; }

  public boolean isValid(long v) { return ((Number)value.toObject()).longValue() == v; }

  public String toString() { return value.toString(); }

  private final MibValue value;
}
