package com.tridium.snmp.snmptypes;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * ASNInput is used to decode a SNMPv2 packets.  The packet
 * to decode is passed in the constructor.
 */
public class ASNInput extends ByteArrayInputStream implements SnmpConst
{
  /**
   * The array is not copied, so it must not change while a packet is being decoded.
   */
  public ASNInput(byte[] data)
  {
    super(data);
  }

  /**
   * Return the current position pointer in the asn data.
   */
  public int getPosition()
  {
    return pos;
  }

  /**
   * Set the next bytes to be asn decoded.
   */
  public void setBuffer(byte[] data)
  {
    // Lets one instance decode a new packet. mark is cleared as well, so reset() returns to the
    // start of the new buffer.
    buf = data;
    mark = 0;
    pos = 0;
    count = buf.length;
  }

  /**
   * Peek at the next asn tag.
   */
  public int peekTag() throws ASNException
  {
    if (available() == 0)
      return -1;
    // Restoring pos undoes the read, so peeking never consumes the tag. -1 means no data is left.
    int lastPos = pos;
    int retTag = read();
    pos = lastPos;
    return retTag;
  }

  /**
   * Extract the sequence length from the data
   */
  public int getSequenceLength() throws ASNException
  {
    verifyTag(48);
    return readLength();
  }

  /**
   * Extract an int from the data.
   */
  public int getInt() throws ASNException
  {
    verifyTag(2);
    return readInt();
  }

  /**
   * Extract a String from the data.
   */
  public String getString() throws ASNException
  {
    // Decoded with the platform default charset, the same one ASNOutput.addString encodes with.
    return new String(getOctetString());
  }

  /**
   * Extract an octet string from the data.
   */
  public byte[] getOctetString() throws ASNException
  {
    verifyTag(4);
    return readBytes();
  }

  /**
   * Extract a Timetick from the data.
   */
  public long getTimetick() throws ASNException
  {
    verifyTag(67);
    return readUnsignedInt();
  }

  /**
   * Extract a Null from the data.
   */
  public void getNull() throws ASNException
  {
    verifyTag(5);
    readLength();
  }

  /**
   * Extract an ObjectID from the data.
   */
  public long[] getObjectID() throws ASNException
  {
    verifyTag(6);
    Vector v = new Vector(16);

    int length = readLength();
    int end = pos + length;

    long tag = getTagLong();

    // the first encoded value holds the first two sub-identifiers
    long x = tag/40;
    // For example, 43 splits into 1 and 3, giving the prefix 1.3.
    long y = tag%40;
    v.addElement(new Long(x));
    v.addElement(new Long(y));

    // Sub-identifiers are read until the content length from the header is used up.
    while (pos < end)
    {
      tag = getTagLong();
      v.addElement(new Long(tag));
    }

    long[] x2 = new long[v.size()];
    for(int i=0; i<x2.length; i++)
      x2[i] = ((Long)v.elementAt(i)).longValue();
    return x2;
  }

  /**
   * Extract an IpAddress from the data.
   */
  public byte[] getIpAddress() throws ASNException
  {
    verifyTag(64);
    return readBytes();
  }

  /**
   * Extract an unsigned int from the data.
   */
  public long getCounter() throws ASNException
  {
    verifyTag(65);
    return readUnsignedInt();
  }

  /**
   * Extract an unsigned long from the data.
   */
  public long getCounter64() throws ASNException
  {
    verifyTag(70);
    return readUnsignedInt();
  }

  /**
   * Extract a gauge from the data.
   */
  public long getGauge() throws ASNException
  {
    verifyTag(66);
    return readUnsignedInt();
  }

  /**
   * Extract an opaque from the data.
   */
  public byte[] getOpaque() throws ASNException
  {
    verifyTag(68);
    return readBytes();
  }

  /**
   * Extract a tag long from the data.
   */
  public long getTagLong() throws ASNException
  {
    long val = 0L;
    int b;
    do 
    {
      // Each byte adds 7 bits, and a set high bit means more bytes follow: 0x86 0x48 gives
      // 6*128+72 = 840. Running out of data throws.
      b = read();
      if (b < 0)
        throw new ASNException();
      val <<= 7;
      val += ((byte)b & 0x7f);
    } while((b & 0x80) != 0);
    return val;
  }

  /**
   * Extract a command from the data.
   */
  public int getCommand() throws ASNException
  {
    // Only tags with high nibble 0xA are accepted. At end of data read() returns -1, which becomes
    // 0xFF here and so also throws.
    int i = read() & 0xff;
    if (((i >> 4) & 0xf) != 0xa)
      throw new ASNException();
    return i;
  }

  /**
   * Read data from the buffer and return a byte[] read.
   */
  public byte[] readBytes() throws ASNException
  {
    int length = readLength();
    // A negative length also covers readLength hitting end of data, where it returns -1.
    if (length < 0 || length > available())
      throw new ASNException();
    byte[] b = new byte[length];
    for(int i=0; i<length; i++)
      b[i] = (byte)read();
    return b;
  }

  /**
   * Read an int from the buffer.
   */
  public int readInt() throws ASNException
  {
    int length = readLength();
    return readInt(length);
  }

  /**
   * Read an int from the buffer.
   */
  public int readInt(int length) throws ASNException
  {
    if (length <= 0)
      return 0;
    // Content is big-endian two's complement. Values shorter than 4 bytes with the top bit set are
    // sign-extended first, so FF 38 gives -200.
    int val = read();
    if (length < 4 && (val & 0x80) != 0)
      val |= 0xffffff00;
    for(length--; length > 0; length--)
    {
      val <<= 8;
      val |= read();
    }
    return val;
  }

  /**
   * Read an unsigned int from the buffer.
   */
  public long readUnsignedInt() throws ASNException
  {
    int length = readLength();
    return readUnsignedInt(length);
  }

  /**
   * Read an unsigned int from the buffer.
   */
  public long readUnsignedInt(int length) throws ASNException
  {
    long val = 0;
    // Big-endian with no sign handling. A length of 0 or less yields 0.
    for(; length > 0; length--)
    {
      val <<= 8;
      val |= read();
    }
    return val;
  }

  /**
   * Read a length from the buffer.
   */
  public int readLength() throws ASNException
  {
    // In short form (below 0x80) the byte is the length. Otherwise its low 7 bits count the
    // big-endian length bytes that follow, so 82 01 2C is 300.
    int b = read();
    if (b < 0x80)
      return b;
    else
      return (int)readUnsignedInt(b & 0x7f);
  }

  /**
   * Verify that the next tag in the buffer is equal to the tag passed in.
   */
  private void verifyTag(int expected) throws ASNException
  {
    // The tag byte is consumed even on a mismatch, which is why the message reports
    // getPosition()-1.
    int actual = read();
    if (actual != (byte)expected)
    {
      System.out.println("invalid tag="+actual+" expected="+expected+" at pos="+(getPosition()-1));
      throw new ASNException();
    }
  }

  /**
   * Read bytes from the buffer up to specified number of bytes.
   */
  public int read(byte[] data)
  {
    return read(data, 0, data.length);
  }
}
