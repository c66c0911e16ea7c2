package com.tridium.nrio.messages;

import java.io.ByteArrayInputStream;

/**
 * NrioInputStream reads the fields of message data: bytes, 16 bit ints
 * (most significant byte first, or reversed) and 32 bit longs.
 */
public class NrioInputStream
  extends ByteArrayInputStream
{
  public NrioInputStream(byte[] buf) { super(buf); }

  public NrioInputStream(byte[] buf, int offset, int length) { super(buf, offset, length); }

  /** A 16 bit value, most significant byte first. */
  public int readInt() { return ((read() & 0xff) << 8) | (read() & 0xff); }

  /** A 16 bit value, least significant byte first. */
  public int readIntRev() { return (read() & 0xff) | ((read() & 0xff) << 8); }

  /** A 32 bit value, most significant byte first. */
  public long readLong() { return ((long)readInt() << 16) | readInt(); }

  /** The 16 bit value of a supervised digital input. */
  public int readSdi() { return readInt(); }

  /** The next n bytes. */
  public byte[] readBytes(int n)
  {
    byte[] b = new byte[n];
    // At the end of the data fewer bytes are read, and the rest stay 0.
    read(b, 0, n);
    return b;
  }
}
