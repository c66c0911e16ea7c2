// Stands in for a part this project does not ship (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

import java.io.ByteArrayOutputStream;

/**
 * LonOutputStream builds LonWorks data in network (big endian) byte order. Whole values are
 * appended at the end; bit fields are written into the byte at an offset from the bit field
 * mark (the stream grows with zero bytes to reach it), at a bit position counted from the low
 * bit, so several fields can share one byte.
 */
public class LonOutputStream
  extends ByteArrayOutputStream
{
  public void writeUnsigned8(int v) { write(v & 0xff); }

  public void writeUnsigned16(int v) { write((v >> 8) & 0xff); write(v & 0xff); }

  public void writeSigned32(int v) { writeUnsigned16(v >> 16); writeUnsigned16(v); }

  public void writeUnsigned32(long v) { writeSigned32((int)v); }

  public void writeByteArray(byte[] b) { write(b, 0, b.length); }

  /** Exactly len bytes: b cut short or followed by zeros. */
  public void writeByteArray(byte[] b, int len)
  {
    for (int i=0; i<len; ++i) write(i < b.length ? b[i] : 0);
  }

  /** Exactly len bytes: the characters of s as bytes, followed by zeros (the terminator). */
  public void writeCharArray(String s, int len)
  {
    for (int i=0; i<len; ++i) write(i < s.length() ? s.charAt(i) : 0);
  }

  /** Bit fields are placed relative to the current end of the stream from now on. */
  public void setBitFieldMark() { mark = count; }

  /** Writes the low width bits of v at bit position pos of the byte at offset from the mark. */
  public void writeBit(int v, int offset, int pos, int width)
  {
    int at = mark + offset;
    while (count <= at) write(0);
    int mask = ((1 << width) - 1) << pos;
    buf[at] = (byte)((buf[at] & ~mask) | ((v << pos) & mask));
  }

  public void writeBooleanBit(boolean v, int offset, int pos, int width)
  {
    writeBit(v ? 1 : 0, offset, pos, width);
  }

  private int mark;
}
