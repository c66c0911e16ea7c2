// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

/**
 * A named symbol of a MIB module: a type or a value.
 */
public abstract class MibSymbol
{
  MibSymbol(Mib mib, String name)
  {
    this.mib = mib;
    this.name = name;
  }

  public Mib getMib() { return mib; }

  public String getName() { return name; }

  public String toString() { return name; }

  private final Mib mib;
  private final String name;
}
