// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

/**
 * A value of a MIB: a number or an object identifier.
 */
public abstract class MibValue
{
  protected MibValue(String name)
  {
    this.name = name;
  }

  /** The name the value was given (a symbol's name for an object identifier), or null. */
  public String getName() { return name; }

  /** The value as a plain Java object (a Number, or the dotted form of an OID). */
  public abstract Object toObject();

  private final String name;
}
