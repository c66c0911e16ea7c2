// Stands in for a part this project does not ship (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

import javax.baja.lonworks.LonException;

/**
 * LonInputStream reads LonWorks data in network (big endian) byte order: whole values at the
 * read position, bit fields from the byte at an offset from the bit field mark (reading one
 * moves the position past that byte). Reading past the end throws LonException.
 */
public class LonInputStream
{
  public LonInputStream(byte[] data) { this(data, 0, data.length); }

  public LonInputStream(byte[] data, int offset, int length)
  {
    this.buf = data;
    this.pos = offset;
    this.start = offset;
    this.end = offset + length;
  }

  public int readUnsigned8() { check(1); return buf[pos++] & 0xff; }

  public int readUnsigned16() { return (readUnsigned8() << 8) | readUnsigned8(); }

  public int readSigned32() { return (readUnsigned16() << 16) | readUnsigned16(); }

  public long readUnsigned32() { return readSigned32() & 0xffffffffL; }

  public byte[] readByteArray(int len)
  {
    check(len);
    byte[] b = new byte[len];
    System.arraycopy(buf, pos, b, 0, len);
    pos += len;
    return b;
  }

  /** len bytes as characters, up to the first zero byte. */
  public String readCharArray(int len)
  {
    byte[] b = readByteArray(len);
    StringBuffer s = new StringBuffer();
    for (int i=0; i<b.length && b[i] != 0; ++i) s.append((char)(b[i] & 0xff));
    return s.toString();
  }

  public int available() { return end - pos; }

  /** Bytes read since the start of the data. */
  public int position() { return pos - start; }

  public void setBitFieldMark() { mark = pos; }

  /** The width bits at bit position bitPos of the byte at offset from the mark. */
  public int readBit(int offset, int bitPos, int width)
  {
    int at = mark + offset;
    if (at >= end) throw new LonException("LonInputStream: no byte " + (at - start) + " in " + (end - start));
    if (pos <= at) pos = at + 1;
    return ((buf[at] & 0xff) >> bitPos) & ((1 << width) - 1);
  }

  public boolean readBooleanBit(int offset, int bitPos, int width)
  {
    return readBit(offset, bitPos, width) != 0;
  }

  private void check(int n)
  {
    if (n < 0 || pos + n > end) throw new LonException("LonInputStream: " + n + " bytes wanted, " + (end - pos) + " left");
  }

  private final byte[] buf;
  private final int start;
  private final int end;
  private int pos;
  private int mark;
}
