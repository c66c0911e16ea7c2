// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

/**
 * FoxTuple is a named item of a message: a string, boolean, number, blob or nested message.
 */
public abstract class FoxTuple
{
  protected FoxTuple(String name)
  {
    this.name = name;
  }

  public String getName() { return name; }

  private final String name;
}
