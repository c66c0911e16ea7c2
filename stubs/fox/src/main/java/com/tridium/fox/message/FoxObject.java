// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

/**
 * FoxObject is a tuple that holds an encoded object: a nested message (see
 * com.tridium.fox.encoding.DecoderFactory).
 */
public abstract class FoxObject
  extends FoxTuple
{
  protected FoxObject(String name) { super(name); }
}
