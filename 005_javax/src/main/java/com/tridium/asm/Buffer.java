package com.tridium.asm;

/**
 * Buffer is a growable byte array used to build class files.  All
 * numbers are written big-endian, as the class file format wants.
 * bytes[0..count) holds the data.
 */
public class Buffer
{
  public Buffer()
  {
    this(256);
  }

  public Buffer(int capacity)
  {
    // Capacities below 16, including zero or negative ones, are raised to 16, so the array always
    // exists and has room to double.
    bytes = new byte[Math.max(capacity, 16)];
  }

////////////////////////////////////////////////////////////////
// Append (each returns the position it wrote at)
////////////////////////////////////////////////////////////////

  public int u1(int v)
  {
    int pos = count;
    ensure(count + 1);
    bytes[count++] = (byte)v;
    return pos;
  }

  public int u2(int v)
  {
    int pos = count;
    ensure(count + 2);
    bytes[count++] = (byte)(v >> 8);
    bytes[count++] = (byte)v;
    return pos;
  }

  public int u4(int v)
  {
    int pos = count;
    ensure(count + 4);
    bytes[count++] = (byte)(v >> 24);
    bytes[count++] = (byte)(v >> 16);
    bytes[count++] = (byte)(v >> 8);
    bytes[count++] = (byte)v;
    return pos;
  }

  public int u8(long v)
  {
    // The high word goes first, which keeps all eight bytes big-endian. The returned position is
    // where the high word starts.
    int pos = u4((int)(v >> 32));
    u4((int)v);
    return pos;
  }

  public int append(byte[] b)
  {
    return append(b, 0, b.length);
  }

  public int append(byte[] b, int off, int len)
  {
    int pos = count;
    ensure(count + len);
    System.arraycopy(b, off, bytes, count, len);
    count += len;
    return pos;
  }

  public int append(Buffer b)
  {
    return append(b.bytes, 0, b.count);
  }

  /**
   * Write a two byte length and the modified UTF-8 form of s, as
   * CONSTANT_Utf8 wants.
   */
  public int utf(String s)
  {
    // This first pass only measures the encoded length. A string that is too long is rejected
    // before any byte is written, so the buffer is left unchanged.
    int len = 0;
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      // This is modified UTF-8. U+0000 takes two bytes (0xC0 0x80) instead of one, and each
      // surrogate char is encoded on its own in three bytes. For example, "é" counts 2 and "€"
      // counts 3.
      len += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
    }
    if (len > 65535) throw new IllegalArgumentException("string too long for class file");
    int pos = u2(len);
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c >= 0x0001 && c <= 0x007F) u1(c);
      else if (c <= 0x07FF)
      {
        u1(0xC0 | ((c >> 6) & 0x1F));
        u1(0x80 | (c & 0x3F));
      }
      else
      {
        u1(0xE0 | ((c >> 12) & 0x0F));
        u1(0x80 | ((c >> 6) & 0x3F));
        u1(0x80 | (c & 0x3F));
      }
    }
    return pos;
  }

////////////////////////////////////////////////////////////////
// Patch and read at a position
////////////////////////////////////////////////////////////////

  public void u1(int pos, int v)
  {
    check(pos, 1);
    bytes[pos] = (byte)v;
  }

  public void u2(int pos, int v)
  {
    check(pos, 2);
    bytes[pos]   = (byte)(v >> 8);
    bytes[pos+1] = (byte)v;
  }

  public void u4(int pos, int v)
  {
    check(pos, 4);
    bytes[pos]   = (byte)(v >> 24);
    bytes[pos+1] = (byte)(v >> 16);
    bytes[pos+2] = (byte)(v >> 8);
    bytes[pos+3] = (byte)v;
  }

  public int readU1(int pos)
  {
    check(pos, 1);
    return bytes[pos] & 0xFF;
  }

  public int readU2(int pos)
  {
    check(pos, 2);
    return ((bytes[pos] & 0xFF) << 8) | (bytes[pos+1] & 0xFF);
  }

  public int readS2(int pos)
  {
    // The cast to short sign-extends, so 0xFFFE reads as -2, as relative branch offsets need.
    return (short)readU2(pos);
  }

  public int readS4(int pos)
  {
    check(pos, 4);
    return ((bytes[pos] & 0xFF) << 24) | ((bytes[pos+1] & 0xFF) << 16) |
           ((bytes[pos+2] & 0xFF) << 8) | (bytes[pos+3] & 0xFF);
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public int size()
  {
    return count;
  }

  /**
   * Copy of bytes[0..count).
   */
  public byte[] toByteArray()
  {
    byte[] b = new byte[count];
    System.arraycopy(bytes, 0, b, 0, count);
    return b;
  }

  private void ensure(int capacity)
  {
    if (capacity <= bytes.length) return;
    // Doubling keeps appends amortized constant time. Only bytes[0..count) are copied, since the
    // rest of the array is spare.
    byte[] b = new byte[Math.max(capacity, bytes.length*2)];
    System.arraycopy(bytes, 0, b, 0, count);
    bytes = b;
  }

  private void check(int pos, int len)
  {
    // Reads and patches may only touch bytes already written, never the spare capacity beyond
    // count.
    if (pos < 0 || pos + len > count)
      throw new IndexOutOfBoundsException("position " + pos + " of " + count);
  }

  public byte[] bytes;
  public int count;
}
