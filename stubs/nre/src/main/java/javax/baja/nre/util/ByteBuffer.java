// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * ByteBuffer is a growable in-memory byte buffer that is both a
 * DataOutput (writes append at the end) and a DataInput (reads start at
 * the read position).  Numbers are big-endian unless setBigEndian(false).
 */
public class ByteBuffer
  implements DataOutput, DataInput
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public ByteBuffer(byte[] buffer, int length)
  {
    this.buffer = buffer;
    this.length = length;
  }

  public ByteBuffer(byte[] buffer)
  {
    this(buffer, buffer.length);
  }

  public ByteBuffer(int capacity)
  {
    this(new byte[capacity], 0);
  }

  public ByteBuffer()
  {
    this(256);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Number of bytes left to read.
   */
  public int available()
  {
    return length - pos;
  }

  /**
   * The backing array (may be longer than getLength()).
   */
  public byte[] getBytes()
  {
    return buffer;
  }

  public void setBuffer(byte[] b)
  {
    buffer = b;
    length = b.length;
    pos = 0;
  }

  public int getLength()
  {
    return length;
  }

  /**
   * Set the number of bytes held, growing the array if needed.
   */
  public void setLength(int len)
  {
    ensure(len);
    length = len;
    if (pos > length) pos = length;
  }

  public int getPosition()
  {
    return pos;
  }

  public void seek(int pos)
  {
    if (pos < 0 || pos > length) throw new IndexOutOfBoundsException("seek " + pos + " of " + length);
    this.pos = pos;
  }

  /**
   * Empty the buffer.
   */
  public void reset()
  {
    length = 0;
    pos = 0;
  }

  public boolean isBigEndian()
  {
    return bigEndian;
  }

  public void setBigEndian(boolean bigEnd)
  {
    this.bigEndian = bigEnd;
  }

  /**
   * Copy of the bytes held.
   */
  public byte[] toByteArray()
  {
    byte[] b = new byte[length];
    System.arraycopy(buffer, 0, b, 0, length);
    return b;
  }

////////////////////////////////////////////////////////////////
// Search
////////////////////////////////////////////////////////////////

  public boolean startsWith(byte[] bytes)
  {
    return length >= bytes.length && regionMatches(0, bytes);
  }

  public boolean startsWith(int ch)
  {
    return length > 0 && buffer[0] == (byte)ch;
  }

  public boolean endsWith(byte[] bytes)
  {
    return length >= bytes.length && regionMatches(length - bytes.length, bytes);
  }

  public boolean endsWith(int ch)
  {
    return length > 0 && buffer[length-1] == (byte)ch;
  }

  public int indexOf(int b)
  {
    return indexOf(b, 0);
  }

  public int indexOf(int b, int start)
  {
    for (int i=Math.max(start, 0); i<length; ++i) if (buffer[i] == (byte)b) return i;
    return -1;
  }

  public int indexOf(byte[] bytes)
  {
    return indexOf(bytes, 0);
  }

  public int indexOf(byte[] bytes, int start)
  {
    for (int i=Math.max(start, 0); i+bytes.length<=length; ++i) if (regionMatches(i, bytes)) return i;
    return -1;
  }

  public int lastIndexOf(int ch)
  {
    return lastIndexOf(ch, length-1);
  }

  public int lastIndexOf(int ch, int start)
  {
    for (int i=Math.min(start, length-1); i>=0; --i) if (buffer[i] == (byte)ch) return i;
    return -1;
  }

  public int lastIndexOf(byte[] bytes)
  {
    return lastIndexOf(bytes, length - bytes.length);
  }

  public int lastIndexOf(byte[] bytes, int start)
  {
    for (int i=Math.min(start, length - bytes.length); i>=0; --i) if (regionMatches(i, bytes)) return i;
    return -1;
  }

  private boolean regionMatches(int off, byte[] bytes)
  {
    for (int i=0; i<bytes.length; ++i) if (buffer[off+i] != bytes[i]) return false;
    return true;
  }

////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

  /**
   * An InputStream that reads from this buffer's read position.
   */
  public InputStream getInputStream()
  {
    return new InputStream()
    {
      public int read() { return pos < length ? buffer[pos++] & 0xFF : -1; }
      public int read(byte[] b, int off, int len) { return ByteBuffer.this.read(b, off, len); }
      public int available() { return length - pos; }
    };
  }

  /**
   * An OutputStream that appends to this buffer.
   */
  public OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      public void write(int b) { ByteBuffer.this.write(b); }
      public void write(byte[] b, int off, int len) { ByteBuffer.this.write(b, off, len); }
    };
  }

  /**
   * Append up to length bytes from the stream; return how many came, or
   * -1 at the end of the stream.
   */
  public int readFrom(InputStream in, int len)
    throws IOException
  {
    ensure(length + len);
    int n = in.read(buffer, length, len);
    if (n > 0) length += n;
    return n;
  }

  /**
   * Append exactly length bytes from the stream.
   */
  public void readFullyFrom(InputStream in, int len)
    throws IOException
  {
    ensure(length + len);
    while (len > 0)
    {
      int n = in.read(buffer, length, len);
      if (n < 0) throw new EOFException();
      length += n;
      len -= n;
    }
  }

  /**
   * Append everything left in the stream.
   */
  public void readToEnd(InputStream in)
    throws IOException
  {
    while (true)
    {
      ensure(length + 4096);
      int n = in.read(buffer, length, buffer.length - length);
      if (n < 0) return;
      length += n;
    }
  }

  public void writeTo(OutputStream out)
    throws IOException
  {
    out.write(buffer, 0, length);
  }

  public void writeTo(OutputStream out, int offset, int len)
    throws IOException
  {
    checkRange(offset, len);
    out.write(buffer, offset, len);
  }

  public void writeTo(DataOutput out)
    throws IOException
  {
    out.write(buffer, 0, length);
  }

  public void writeTo(DataOutput out, int offset, int len)
    throws IOException
  {
    checkRange(offset, len);
    out.write(buffer, offset, len);
  }

////////////////////////////////////////////////////////////////
// DataOutput
////////////////////////////////////////////////////////////////

  public void write(int b)
  {
    ensure(length+1);
    buffer[length++] = (byte)b;
  }

  public void write(byte[] b)
  {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len)
  {
    ensure(length+len);
    System.arraycopy(b, off, buffer, length, len);
    length += len;
  }

  public void writeBoolean(boolean b)
  {
    write(b ? 1 : 0);
  }

  public void writeByte(int b)
  {
    write(b);
  }

  public void writeShort(int s)
  {
    // With setBigEndian(false) this writes the low byte first, unlike the DataOutput contract for
    // writeShort, writeChar, writeInt and writeLong, which puts the high byte first. Data written
    // that way reads back correctly only through a reader set to the same order.
    if (bigEndian) { write(s >> 8); write(s); }
    else { write(s); write(s >> 8); }
  }

  public void writeChar(int c)
  {
    writeShort(c);
  }

  public void writeInt(int i)
  {
    if (bigEndian) { write(i >> 24); write(i >> 16); write(i >> 8); write(i); }
    else { write(i); write(i >> 8); write(i >> 16); write(i >> 24); }
  }

  public void writeLong(long l)
  {
    if (bigEndian) { writeInt((int)(l >> 32)); writeInt((int)l); }
    else { writeInt((int)l); writeInt((int)(l >> 32)); }
  }

  public void writeFloat(float f)
  {
    writeInt(Float.floatToIntBits(f));
  }

  public void writeDouble(double d)
  {
    writeLong(Double.doubleToLongBits(d));
  }

  /**
   * Write the low byte of each char.
   */
  public void writeBytes(String str)
  {
    for (int i=0; i<str.length(); ++i) write(str.charAt(i));
  }

  public void writeChars(String str)
  {
    for (int i=0; i<str.length(); ++i) writeChar(str.charAt(i));
  }

  /**
   * Write a two byte length and then the modified UTF-8 bytes,
   * as DataOutput.writeUTF does.
   */
  public void writeUTF(String s)
    throws UTFDataFormatException
  {
    int len = utfEncodedSize(s);
    if (len > 65535) throw new UTFDataFormatException("encoded string too long: " + len + " bytes");
    ensure(length + 2 + len);
    // The length goes through writeShort, so after setBigEndian(false) it is written low byte
    // first, unlike DataOutput.writeUTF, which always writes it high byte first.
    writeShort(len);
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c >= 0x0001 && c <= 0x007F) write(c);
      else if (c <= 0x07FF)
      {
        write(0xC0 | ((c >> 6) & 0x1F));
        write(0x80 | (c & 0x3F));
      }
      else
      {
        write(0xE0 | ((c >> 12) & 0x0F));
        write(0x80 | ((c >> 6) & 0x3F));
        write(0x80 | (c & 0x3F));
      }
    }
  }

  /**
   * Number of bytes writeUTF uses for the string, not counting the length.
   */
  public static int utfEncodedSize(String str)
  {
    int n = 0;
    for (int i=0; i<str.length(); ++i) n += utfEncodedSize(str.charAt(i));
    return n;
  }

  public static int utfEncodedSize(char c)
  {
    if (c >= 0x0001 && c <= 0x007F) return 1;
    if (c <= 0x07FF) return 2;
    return 3;
  }

////////////////////////////////////////////////////////////////
// DataInput
////////////////////////////////////////////////////////////////

  /**
   * Return the next byte without consuming it, or -1 at the end.
   */
  public int peek()
    throws IOException
  {
    return pos < length ? buffer[pos] & 0xFF : -1;
  }

  /**
   * Read one byte (0-255), or -1 at the end.
   */
  public int read()
    throws IOException
  {
    return pos < length ? buffer[pos++] & 0xFF : -1;
  }

  /**
   * Read up to length bytes; return how many, or -1 at the end.
   */
  public int read(byte[] b, int offset, int len)
  {
    if (len == 0) return 0;
    if (pos >= length) return -1;
    int n = Math.min(len, length - pos);
    System.arraycopy(buffer, pos, b, offset, n);
    pos += n;
    return n;
  }

  public int read(byte[] b)
  {
    return read(b, 0, b.length);
  }

  public void readFully(byte[] b)
    throws IOException
  {
    readFully(b, 0, b.length);
  }

  public void readFully(byte[] b, int offset, int len)
    throws IOException
  {
    if (length - pos < len) throw new EOFException();
    System.arraycopy(buffer, pos, b, offset, len);
    pos += len;
  }

  public int skipBytes(int n)
  {
    int k = Math.max(0, Math.min(n, length - pos));
    pos += k;
    return k;
  }

  public boolean readBoolean()
    throws IOException
  {
    return next() != 0;
  }

  public byte readByte()
    throws IOException
  {
    return (byte)next();
  }

  public int readUnsignedByte()
    throws IOException
  {
    return next();
  }

  public short readShort()
    throws IOException
  {
    return (short)readUnsignedShort();
  }

  public int readUnsignedShort()
    throws IOException
  {
    int a = next(), b = next();
    // With setBigEndian(false) the first byte read is the low byte, unlike the DataInput contract,
    // which takes it as the high byte. readUTF reads its length through here, so it then takes the
    // length low byte first as well.
    return bigEndian ? (a << 8) | b : (b << 8) | a;
  }

  public char readChar()
    throws IOException
  {
    return (char)readUnsignedShort();
  }

  public int readInt()
    throws IOException
  {
    int a = next(), b = next(), c = next(), d = next();
    return bigEndian ? (a << 24) | (b << 16) | (c << 8) | d : (d << 24) | (c << 16) | (b << 8) | a;
  }

  public long readLong()
    throws IOException
  {
    long a = readInt() & 0xFFFFFFFFL;
    long b = readInt() & 0xFFFFFFFFL;
    return bigEndian ? (a << 32) | b : (b << 32) | a;
  }

  public float readFloat()
    throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  public double readDouble()
    throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Read bytes up to a '\n', '\r' or "\r\n" (not included), or null at
   * the end.  Each byte is taken as one char.
   */
  public String readLine()
    throws IOException
  {
    if (pos >= length) return null;
    StringBuilder s = new StringBuilder();
    while (pos < length)
    {
      int c = buffer[pos++] & 0xFF;
      if (c == '\n') break;
      if (c == '\r')
      {
        if (pos < length && buffer[pos] == '\n') pos++;
        break;
      }
      s.append((char)c);
    }
    return s.toString();
  }

  /**
   * Read a string written by writeUTF.
   */
  public String readUTF()
    throws IOException
  {
    int len = readUnsignedShort();
    if (length - pos < len) throw new EOFException();
    int end = pos + len;
    StringBuilder s = new StringBuilder(len);
    while (pos < end)
    {
      int a = buffer[pos++] & 0xFF;
      if (a < 0x80) s.append((char)a);
      else if ((a & 0xE0) == 0xC0)
      {
        if (pos >= end) throw new UTFDataFormatException("partial character at end");
        int b = buffer[pos++] & 0xFF;
        if ((b & 0xC0) != 0x80) throw new UTFDataFormatException("malformed input");
        s.append((char)(((a & 0x1F) << 6) | (b & 0x3F)));
      }
      else if ((a & 0xF0) == 0xE0)
      {
        if (pos+1 >= end) throw new UTFDataFormatException("partial character at end");
        int b = buffer[pos++] & 0xFF;
        int c = buffer[pos++] & 0xFF;
        if ((b & 0xC0) != 0x80 || (c & 0xC0) != 0x80) throw new UTFDataFormatException("malformed input");
        s.append((char)(((a & 0x0F) << 12) | ((b & 0x3F) << 6) | (c & 0x3F)));
      }
      else throw new UTFDataFormatException("malformed input");
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Two buffers are equal when they hold the same bytes.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ByteBuffer)) return false;
    ByteBuffer x = (ByteBuffer)obj;
    if (x.length != length) return false;
    for (int i=0; i<length; ++i) if (buffer[i] != x.buffer[i]) return false;
    return true;
  }

  public int hashCode()
  {
    int h = 1;
    for (int i=0; i<length; ++i) h = 31*h + buffer[i];
    return h;
  }

  public String toString()
  {
    return "ByteBuffer[pos=" + pos + " len=" + length + "]";
  }

  /**
   * Print a hex dump of the bytes held.
   */
  public void dump()
  {
    ByteArrayUtil.hexDump("", buffer, 0, length);
  }

  /**
   * Hex of the bytes held, separated by spaces, on one line.
   */
  public String dumpToString()
  {
    return ByteArrayUtil.toHexString(buffer, 0, length, " ");
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  private int next()
    throws IOException
  {
    if (pos >= length) throw new EOFException();
    return buffer[pos++] & 0xFF;
  }

  private void ensure(int capacity)
  {
    if (capacity <= buffer.length) return;
    byte[] b = new byte[Math.max(capacity, buffer.length*2)];
    System.arraycopy(buffer, 0, b, 0, length);
    buffer = b;
  }

  private void checkRange(int offset, int len)
  {
    if (offset < 0 || len < 0 || offset + len > length)
      throw new IndexOutOfBoundsException(offset + "+" + len + " of " + length);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected byte[] buffer;
  protected int length;
  private int pos;
  private boolean bigEndian = true;
}
