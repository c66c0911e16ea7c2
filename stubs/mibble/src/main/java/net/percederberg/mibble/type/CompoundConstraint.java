// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import java.util.ArrayList;

/**
 * Alternative constraints, as in (1..5 | 10): a value meets it when it meets one of them.
 */
public class CompoundConstraint implements Constraint
{
  public CompoundConstraint(ArrayList<Constraint> alternatives) { this.alternatives = alternatives; }

  public ArrayList getConstraintList() { return alternatives; }

  public boolean isValid(long v)
  {
    for (Constraint c : alternatives) if (c.isValid(v)) return true;
    return false;
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (Constraint c : alternatives) s.append(s.length() > 0 ? " | " : "").append(c);
    return s.toString();
  }

  private final ArrayList<Constraint> alternatives;
}
