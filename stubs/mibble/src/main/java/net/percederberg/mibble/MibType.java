// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

/**
 * A MIB type: its base name (INTEGER, OCTET STRING, OBJECT IDENTIFIER, BITS, SEQUENCE, ...), its
 * tag, and the type symbol it was referred to by (null for a type written out in place).
 */
public class MibType
{
  protected MibType(String name, MibTypeTag tag)
  {
    this.name = name;
    this.tag = tag;
  }

  public String getName() { return name; }

  public MibTypeTag getTag() { return tag; }

  /** True for a type written out in place, false for one named by a type symbol. */
  public boolean isPrimitive() { return referenceSymbol == null; }

  public MibTypeSymbol getReferenceSymbol() { return referenceSymbol; }

  public String toString() { return referenceSymbol != null ? referenceSymbol.getName() : name; }

  /** A copy of this type, to be refined by a reference or a constraint. */
  protected MibType copy() { return new MibType(name, tag); }

  /** A copy of this type, with its tag and reference. */
  protected MibType duplicate()
  {
    MibType t = copy();
    t.tag = tag;
    t.referenceSymbol = referenceSymbol;
    return t;
  }

  /** A copy of this type with the given tag. */
  public MibType tagged(MibTypeTag tag)
  {
    MibType t = copy();
    t.tag = tag;
    return t;
  }

  /** A copy of this type named by the given symbol. */
  public MibType referencedBy(MibTypeSymbol symbol)
  {
    MibType t = copy();
    t.tag = tag;
    t.referenceSymbol = symbol;
    return t;
  }

  private final String name;
  private MibTypeTag tag;
  private MibTypeSymbol referenceSymbol;
}
