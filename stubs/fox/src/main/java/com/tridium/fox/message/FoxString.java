// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

/**
 * FoxString is a named string value of a message.
 */
public class FoxString
  extends FoxTuple
{
  public FoxString(String name, String value)
  {
    super(name);
    this.value = value;
  }

  public String toString() { return value; }

  public final String value;
}
