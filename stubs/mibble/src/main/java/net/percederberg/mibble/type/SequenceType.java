// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

import java.util.LinkedHashMap;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * A SEQUENCE { name type, ... } type: the row type of a table.
 */
public class SequenceType extends MibType
{
  public SequenceType(LinkedHashMap<String, MibType> elements)
  {
    super("SEQUENCE", MibTypeTag.SEQUENCE);
    this.elements = elements;
  }

  /** The element names and their types, in order. */
  public LinkedHashMap<String, MibType> getElements() { return elements; }

  protected MibType copy() { return new SequenceType(elements); }

  private final LinkedHashMap<String, MibType> elements;
}
