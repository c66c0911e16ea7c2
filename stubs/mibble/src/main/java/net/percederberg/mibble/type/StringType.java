// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * An OCTET STRING type (and the types built on it) with its SIZE constraint.
 */
public class StringType extends MibType
{
  public StringType(MibTypeTag tag, Constraint constraint)
  {
    super("OCTET STRING", tag);
    this.constraint = constraint;
  }

  public boolean hasConstraint() { return constraint != null; }

  public Constraint getConstraint() { return constraint; }

  protected MibType copy() { return new StringType(getTag(), constraint); }

  /** A copy with another constraint (null keeps this type's). */
  public StringType refine(Constraint constraint)
  {
    StringType t = (StringType)duplicate();
    if (constraint != null) t.constraint = constraint;
    return t;
  }

  private Constraint constraint;
}
