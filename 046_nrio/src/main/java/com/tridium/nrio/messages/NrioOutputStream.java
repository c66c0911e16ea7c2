package com.tridium.nrio.messages;

import java.io.ByteArrayOutputStream;

/**
 * NrioOutputStream writes the fields of message data: bytes and 16 bit ints
 * (most significant byte first, or reversed).
 */
public class NrioOutputStream
  extends ByteArrayOutputStream
{
  /** A 16 bit value, most significant byte first. */
  public void writeInt(int v)
  {
    // write keeps only the low 8 bits, so only the low 16 bits of v are sent.
    write(v >> 8);
    write(v);
  }

  /** A 16 bit value, least significant byte first. */
  public void writeIntRev(int v)
  {
    write(v);
    write(v >> 8);
  }
}
