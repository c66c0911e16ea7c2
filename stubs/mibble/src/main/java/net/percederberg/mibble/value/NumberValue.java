// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

/**
 * A number.
 */
public class NumberValue extends MibValue
{
  public NumberValue(Number value)
  {
    super("Number");
    this.value = value;
  }

  public Object toObject() { return value; }

  public String toString() { return value.toString(); }

  private final Number value;
}
