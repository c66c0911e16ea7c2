// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

/**
 * FoxBoolean is a named boolean value of a message.
 */
public class FoxBoolean
  extends FoxTuple
{
  public FoxBoolean(String name, boolean value)
  {
    super(name);
    this.value = value;
  }

  public String toString() { return String.valueOf(value); }

  public final boolean value;
}
