// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.io.PrintWriter;

/**
 * ByteArrayUtil reads and writes big-endian numbers in byte arrays and
 * converts byte arrays to and from hex text.
 */
public class ByteArrayUtil
{
  public static byte[] clone(byte[] bytes)
  {
    return bytes == null ? null : bytes.clone();
  }

  /**
   * Copy all of src into the start of dest.
   */
  public static void copy(byte[] src, byte[] dest)
  {
    System.arraycopy(src, 0, dest, 0, src.length);
  }

  public static boolean equals(byte[] a1, byte[] a2)
  {
    return java.util.Arrays.equals(a1, a2);
  }

  public static void memset(byte[] bytes, byte value)
  {
    java.util.Arrays.fill(bytes, value);
  }

////////////////////////////////////////////////////////////////
// Read
////////////////////////////////////////////////////////////////

  public static int readUnsignedByte(byte[] bytes, int offset)
  {
    return bytes[offset] & 0xFF;
  }

  public static short readShort(byte[] bytes, int offset)
  {
    return (short)readUnsignedShort(bytes, offset);
  }

  public static int readUnsignedShort(byte[] bytes, int offset)
  {
    return ((bytes[offset] & 0xFF) << 8) | (bytes[offset+1] & 0xFF);
  }

  public static int readInt(byte[] bytes, int offset)
  {
    return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset+1] & 0xFF) << 16) |
           ((bytes[offset+2] & 0xFF) << 8) | (bytes[offset+3] & 0xFF);
  }

  public static long readLong(byte[] bytes, int offset)
  {
    return ((long)readInt(bytes, offset) << 32) | (readInt(bytes, offset+4) & 0xFFFFFFFFL);
  }

////////////////////////////////////////////////////////////////
// Write (each returns the offset just past what it wrote)
////////////////////////////////////////////////////////////////

  public static int writeByte(byte[] bytes, int offset, int val)
  {
    bytes[offset] = (byte)val;
    return offset + 1;
  }

  public static int writeShort(byte[] bytes, int offset, int val)
  {
    bytes[offset]   = (byte)(val >> 8);
    bytes[offset+1] = (byte)val;
    return offset + 2;
  }

  public static int writeInt(byte[] bytes, int offset, int val)
  {
    bytes[offset]   = (byte)(val >> 24);
    bytes[offset+1] = (byte)(val >> 16);
    bytes[offset+2] = (byte)(val >> 8);
    bytes[offset+3] = (byte)val;
    return offset + 4;
  }

  public static int writeLong(byte[] bytes, int offset, long val)
  {
    writeInt(bytes, offset, (int)(val >> 32));
    return writeInt(bytes, offset+4, (int)val);
  }

////////////////////////////////////////////////////////////////
// Hex
////////////////////////////////////////////////////////////////

  public static String toHexString(byte[] bytes)
  {
    return toHexString(bytes, 0, bytes.length, null);
  }

  /**
   * Hex with the separator put between every two bytes.
   */
  public static String toHexString(byte[] bytes, String groupSeperator)
  {
    return toHexString(bytes, 0, bytes.length, groupSeperator);
  }

  public static String toHexString(byte[] bytes, int offset, int length)
  {
    return toHexString(bytes, offset, length, null);
  }

  /**
   * Lower-case hex of bytes[offset..offset+length), with the separator
   * (if not null) between bytes.
   */
  public static String toHexString(byte[] bytes, int offset, int length, String groupSeperator)
  {
    StringBuilder s = new StringBuilder(length*3);
    for (int i=0; i<length; ++i)
    {
      if (i > 0 && groupSeperator != null) s.append(groupSeperator);
      int b = bytes[offset+i] & 0xFF;
      s.append(HEX[b >> 4]).append(HEX[b & 0xF]);
    }
    return s.toString();
  }

  /**
   * Parse hex text (either case, even length, whitespace ignored).
   */
  public static byte[] hexStringToBytes(String hex)
  {
    StringBuilder sb = new StringBuilder(hex.length());
    for (int i=0; i<hex.length(); ++i)
      if (!Character.isWhitespace(hex.charAt(i))) sb.append(hex.charAt(i));
    if (sb.length() % 2 != 0) throw new IllegalArgumentException("Odd number of hex digits");
    byte[] b = new byte[sb.length()/2];
    for (int i=0; i<b.length; ++i)
      b[i] = (byte)((TextUtil.hexCharToInt(sb.charAt(2*i)) << 4) | TextUtil.hexCharToInt(sb.charAt(2*i+1)));
    return b;
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  public static void hexDump(byte[] bytes)
  {
    hexDump("", bytes, 0, bytes.length);
  }

  public static void hexDump(String name, byte[] bytes)
  {
    hexDump(name, bytes, 0, bytes.length);
  }

  public static void hexDump(byte[] bytes, int offset, int length)
  {
    hexDump("", bytes, offset, length);
  }

  public static void hexDump(String name, byte[] bytes, int offset, int length)
  {
    PrintWriter out = new PrintWriter(System.out);
    hexDump(name, out, bytes, offset, length);
    out.flush();
  }

  public static void hexDump(PrintWriter out, byte[] bytes, int offset, int length)
  {
    hexDump("", out, bytes, offset, length);
  }

  /**
   * Print 16 bytes a line: offset, hex, and the printable ASCII.
   */
  public static void hexDump(String name, PrintWriter out, byte[] bytes, int offset, int length)
  {
    if (name != null && name.length() > 0) out.println(name + " [" + length + " bytes]");
    for (int line=0; line<length; line+=16)
    {
      StringBuilder s = new StringBuilder(80);
      String off = Integer.toHexString(line);
      for (int i=off.length(); i<4; ++i) s.append('0');
      s.append(off).append(": ");
      for (int i=0; i<16; ++i)
      {
        if (line+i < length)
        {
          int b = bytes[offset+line+i] & 0xFF;
          s.append(HEX[b >> 4]).append(HEX[b & 0xF]).append(' ');
        }
        else s.append("   ");
      }
      s.append(' ');
      for (int i=0; i<16 && line+i<length; ++i)
      {
        int b = bytes[offset+line+i] & 0xFF;
        s.append(b >= 0x20 && b < 0x7F ? (char)b : '.');
      }
      out.println(s);
    }
  }

  private static final char[] HEX = "0123456789abcdef".toCharArray();
}
