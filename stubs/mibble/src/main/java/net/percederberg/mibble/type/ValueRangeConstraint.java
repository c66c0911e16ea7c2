// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibValue;

/**
 * A range of allowed values, as in (0..255).
 */
public class ValueRangeConstraint implements Constraint
{
  public ValueRangeConstraint(MibValue lower, MibValue upper)
  {
    this.lower = lower;
    this.upper = upper;
  }

  public MibValue getLowerBound() { return lower; }

  public MibValue getUpperBound() { return upper; }

  public boolean isValid(long v)
  {
    return ((Number)lower.toObject()).longValue() <= v && v <= ((Number)upper.toObject()).longValue();
  }

  public String toString() { return lower + ".." + upper; }

  private final MibValue lower;
  private final MibValue upper;
}
