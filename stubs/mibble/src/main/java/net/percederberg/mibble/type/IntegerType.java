// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValueSymbol;

/**
 * An INTEGER type (and the application types built on it): its named numbers, as in
 * INTEGER { up(1), down(2) }, and its range constraint.
 */
public class IntegerType extends MibType
{
  public IntegerType(MibTypeTag tag, MibValueSymbol[] symbols, Constraint constraint)
  {
    super("INTEGER", tag);
    this.symbols = symbols;
    this.constraint = constraint;
  }

  public boolean hasSymbols() { return symbols != null && symbols.length > 0; }

  public MibValueSymbol[] getAllSymbols() { return symbols == null ? new MibValueSymbol[0] : symbols.clone(); }

  public boolean hasConstraint() { return constraint != null; }

  public Constraint getConstraint() { return constraint; }

  protected MibType copy() { return new IntegerType(getTag(), symbols, constraint); }

  /** A copy with other named numbers and constraint (null keeps this type's). */
  public IntegerType refine(MibValueSymbol[] symbols, Constraint constraint)
  {
    IntegerType t = (IntegerType)duplicate();
    if (symbols != null) t.symbols = symbols;
    if (constraint != null) t.constraint = constraint;
    return t;
  }

  private MibValueSymbol[] symbols;
  private Constraint constraint;
}
