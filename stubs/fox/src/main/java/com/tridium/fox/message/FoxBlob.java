// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

/**
 * FoxBlob is a named block of bytes in a message.
 */
public class FoxBlob
  extends FoxTuple
{
  public FoxBlob(String name, byte[] bytes)
  {
    super(name);
    this.data = bytes;
  }

  public byte[] getBytes() { return data; }

  public String toString() { return "<" + data.length + " bytes>"; }

  /** The bytes of the blob. */
  public final byte[] data;
}
