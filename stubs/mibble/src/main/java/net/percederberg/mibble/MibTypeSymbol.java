// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

/**
 * A type assignment of a MIB module (Name ::= type, or a textual convention).
 */
public class MibTypeSymbol extends MibSymbol
{
  MibTypeSymbol(Mib mib, String name)
  {
    super(mib, name);
  }

  public MibType getType() { return type; }

  MibType type;
}
