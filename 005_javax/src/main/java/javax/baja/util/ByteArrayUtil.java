/*
 * Exposes byte-array helpers under javax.baja.util by forwarding each static call, with the same
 * arguments, to the same-named method of javax.baja.nre.util.ByteArrayUtil. No method here checks,
 * copies or changes its arguments or results. Null arrays, out-of-range offsets or lengths and
 * malformed hex text are therefore handled entirely by the delegate. The class holds no state, so
 * its calls need no particular order.
 */
package javax.baja.util;

import java.io.PrintWriter;

/**
 * ByteArrayUtil provides helper methods for manipulating byte arrays.
 *
 * @see javax.baja.nre.util.ByteArrayUtil NRE:ByteArrayUtil
 */
public class ByteArrayUtil
{
  public static byte[] clone(byte[] bytes)
  {
    return javax.baja.nre.util.ByteArrayUtil.clone(bytes);
  }

  public static void copy(byte[] src, byte[] dest)
  {
    javax.baja.nre.util.ByteArrayUtil.copy(src, dest);
  }

  public static boolean equals(byte[] a1, byte[] a2)
  {
    return javax.baja.nre.util.ByteArrayUtil.equals(a1, a2);
  }

  public static void memset(byte[] bytes, byte value)
  {
    javax.baja.nre.util.ByteArrayUtil.memset(bytes, value);
  }

  public static int readUnsignedByte(byte[] bytes, int offset)
  {
    return javax.baja.nre.util.ByteArrayUtil.readUnsignedByte(bytes, offset);
  }

  public static short readShort(byte[] bytes, int offset)
  {
    return javax.baja.nre.util.ByteArrayUtil.readShort(bytes, offset);
  }

  public static int readUnsignedShort(byte[] bytes, int offset)
  {
    return javax.baja.nre.util.ByteArrayUtil.readUnsignedShort(bytes, offset);
  }

  public static int readInt(byte[] bytes, int offset)
  {
    return javax.baja.nre.util.ByteArrayUtil.readInt(bytes, offset);
  }

  public static long readLong(byte[] bytes, int offset)
  {
    return javax.baja.nre.util.ByteArrayUtil.readLong(bytes, offset);
  }

  /**
   * Each write method returns the delegate's int result unchanged, so any offset bookkeeping a
   * caller does with that value follows the delegate's contract.
   */
  public static int writeByte(byte[] bytes, int offset, int val)
  {
    return javax.baja.nre.util.ByteArrayUtil.writeByte(bytes, offset, val);
  }

  public static int writeShort(byte[] bytes, int offset, int val)
  {
    return javax.baja.nre.util.ByteArrayUtil.writeShort(bytes, offset, val);
  }

  public static int writeInt(byte[] bytes, int offset, int val)
  {
    return javax.baja.nre.util.ByteArrayUtil.writeInt(bytes, offset, val);
  }

  public static int writeLong(byte[] bytes, int offset, long val)
  {
    return javax.baja.nre.util.ByteArrayUtil.writeLong(bytes, offset, val);
  }

  public static String toHexString(byte[] bytes)
  {
    return javax.baja.nre.util.ByteArrayUtil.toHexString(bytes);
  }

  /**
   * groupSeperator is passed through as given; the overloads without it call the delegate's
   * matching overload rather than supplying a separator here.
   */
  public static String toHexString(byte[] bytes, String groupSeperator)
  {
    return javax.baja.nre.util.ByteArrayUtil.toHexString(bytes, groupSeperator);
  }

  public static String toHexString(byte[] bytes, int offset, int length)
  {
    return javax.baja.nre.util.ByteArrayUtil.toHexString(bytes, offset, length);
  }

  public static String toHexString(byte[] bytes, int offset, int length, String groupSeperator)
  {
    return javax.baja.nre.util.ByteArrayUtil.toHexString(bytes, offset, length, groupSeperator);
  }

  public static byte[] hexStringToBytes(String hex)
  {
    return javax.baja.nre.util.ByteArrayUtil.hexStringToBytes(hex);
  }

  /**
   * The hexDump overloads without a PrintWriter leave the choice of output destination to the
   * delegate.
   */
  public static void hexDump(byte[] bytes)
  {
    javax.baja.nre.util.ByteArrayUtil.hexDump(bytes);
  }

  public static void hexDump(String name, byte[] bytes)
  {
    javax.baja.nre.util.ByteArrayUtil.hexDump(name, bytes);
  }

  public static void hexDump(byte[] bytes, int offset, int length)
  {
    javax.baja.nre.util.ByteArrayUtil.hexDump(bytes, offset, length);
  }

  public static void hexDump(String name, byte[] bytes, int offset, int length)
  {
    javax.baja.nre.util.ByteArrayUtil.hexDump(name, bytes, offset, length);
  }

  public static void hexDump(PrintWriter out, byte[] bytes, int offset, int length)
  {
    // This overload has no name parameter, so it calls the delegate's five-argument form with an
    // empty string as the name; it matches calling the next overload with that name.
    javax.baja.nre.util.ByteArrayUtil.hexDump("", out, bytes, offset, length);
  }

  public static void hexDump(String name, PrintWriter out, byte[] bytes, int offset, int length)
  {
    javax.baja.nre.util.ByteArrayUtil.hexDump(name, out, bytes, offset, length);
  }
}
