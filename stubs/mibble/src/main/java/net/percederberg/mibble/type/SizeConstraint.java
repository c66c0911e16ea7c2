// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import java.util.ArrayList;

/**
 * A constraint on the length of a string, as in SIZE (0..8 | 16): its values are the alternative
 * lengths or ranges of lengths.
 */
public class SizeConstraint implements Constraint
{
  public SizeConstraint(ArrayList<Constraint> values) { this.values = values; }

  public ArrayList getValues() { return values; }

  public boolean isValid(long length)
  {
    for (Constraint c : values) if (c.isValid(length)) return true;
    return false;
  }

  public String toString() { return "SIZE (" + new CompoundConstraint(values) + ")"; }

  private final ArrayList<Constraint> values;
}
