// Stands in for a part this project does not ship (com.tridium.lonworks.util).
package com.tridium.lonworks.util;

import java.util.StringTokenizer;

/**
 * Byte array helpers: bytes to text and back.
 */
public final class LonByteArrayUtil
{
  /** The bytes as two-digit hex numbers separated by spaces. */
  public static String toString(byte[] b)
  {
    return toString(b, 16, ' ', b.length, 0, true);
  }

  /**
   * count bytes of b from offset, each in the radix, separated by sep; with pad each hex byte
   * takes two digits.
   */
  public static String toString(byte[] b, int radix, char sep, int count, int offset, boolean pad)
  {
    StringBuffer s = new StringBuffer();
    for (int i=offset; i<offset+count && i<b.length; ++i)
    {
      if (i > offset) s.append(sep);
      String n = Integer.toString(b[i] & 0xff, radix);
      if (pad && radix == 16 && n.length() < 2) s.append('0');
      s.append(n);
    }
    return s.toString();
  }

  /** len bytes from hex numbers separated by spaces. */
  public static byte[] getBytes(String s, int len)
  {
    return getBytes(s, " ", len, 16);
  }

  /** len bytes from numbers in the radix separated by any of the characters of sep. */
  public static byte[] getBytes(String s, String sep, int len, int radix)
  {
    StringTokenizer t = new StringTokenizer(s, sep);
    if (t.countTokens() != len) throw new IllegalArgumentException("expected " + len + " bytes: " + s);
    byte[] b = new byte[len];
    for (int i=0; i<len; ++i) b[i] = (byte)Integer.parseInt(t.nextToken().trim(), radix);
    return b;
  }

  private LonByteArrayUtil() {}
}
