// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * A SEQUENCE OF type: the type of a table, a list of rows.
 */
public class SequenceOfType extends MibType
{
  public SequenceOfType(MibType elementType)
  {
    super("SEQUENCE OF", MibTypeTag.SEQUENCE);
    this.elementType = elementType;
  }

  public MibType getElementType() { return elementType; }

  protected MibType copy() { return new SequenceOfType(elementType); }

  private final MibType elementType;
}
