// Stands in for a part this project does not ship (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import java.nio.charset.StandardCharsets;

/**
 * AsnInputStream reads BACnet encoded data (ASHRAE 135, clause 20.2). Each value is read
 * with its tag; a value that is not there (another tag, or the end) throws AsnException, and
 * is(tag) and isOpening/isClosing look at the next tag without reading it.
 */
public class AsnInputStream
{
  public AsnInputStream(byte[] b) { this(b, 0, b.length); }

  public AsnInputStream(byte[] b, int offset, int length)
  {
    this.buf = b;
    this.pos = offset;
    this.end = offset + length;
  }

  public int available() { return end - pos; }

  /** The tag header at the read position, read or not. */
  public static final class Tag
  {
    public int number;
    public boolean context;
    public boolean opening;
    public boolean closing;
    /** The length (for an application boolean: its value). */
    public int length;
    int size;
  }

  public Tag peekTag()
  {
    if (pos >= end) throw new AsnException("end of data");
    Tag t = new Tag();
    int p = pos;
    int b = buf[p++] & 0xff;
    t.number = b >> 4;
    if (t.number == 15) t.number = buf[p++] & 0xff;
    t.context = (b & 0x08) != 0;
    int lvt = b & 0x07;
    if (t.context && lvt == 6) t.opening = true;
    else if (t.context && lvt == 7) t.closing = true;
    else if (lvt < 5) t.length = lvt;
    else
    {
      int l = buf[p++] & 0xff;
      if (l == 254) { l = ((buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff); p += 2; }
      else if (l == 255) { l = 0; for (int i = 0; i < 4; ++i) l = (l << 8) | (buf[p++] & 0xff); }
      t.length = l;
    }
    t.size = p - pos;
    return t;
  }

  /** Is the next tag the context tag of the number (a value, not an opening or closing tag)? */
  public boolean is(int contextTag)
  {
    if (pos >= end) return false;
    Tag t = peekTag();
    return t.context && !t.opening && !t.closing && t.number == contextTag;
  }

  public boolean isOpening(int tag) { if (pos >= end) return false; Tag t = peekTag(); return t.opening && t.number == tag; }
  public boolean isClosing(int tag) { if (pos >= end) return false; Tag t = peekTag(); return t.closing && t.number == tag; }

  public void readOpeningTag(int tag) { if (!isOpening(tag)) throw new AsnException("no opening tag " + tag); pos += peekTag().size; }
  public void readClosingTag(int tag) { if (!isClosing(tag)) throw new AsnException("no closing tag " + tag); pos += peekTag().size; }

  /** The content of the next value: application tag appTag, or context tag contextTag (-1: not). */
  private byte[] content(int appTag, int contextTag)
  {
    Tag t = peekTag();
    if (t.opening || t.closing || (t.context ? t.number != contextTag : t.number != appTag))
      throw new AsnException("expected " + (contextTag >= 0 ? "context tag " + contextTag : "application tag " + appTag) +
        ", found " + (t.context ? "context" : "application") + " tag " + t.number);
    pos += t.size;
    if (!t.context && appTag == AsnOutputStream.BOOLEAN) return new byte[] { (byte)t.length };
    if (pos + t.length > end) throw new AsnException("value runs past the end");
    byte[] c = new byte[t.length];
    System.arraycopy(buf, pos, c, 0, t.length);
    pos += t.length;
    return c;
  }

  public void readNull() { content(AsnOutputStream.NULL, -1); }
  public boolean readBoolean() { return content(AsnOutputStream.BOOLEAN, -1)[0] != 0; }
  public boolean readContextBoolean(int tag) { return content(-1, tag)[0] != 0; }
  public long readUnsigned() { return unsigned(content(AsnOutputStream.UNSIGNED, -1)); }
  public long readContextUnsigned(int tag) { return unsigned(content(-1, tag)); }
  public int readSigned() { return (int)signed(content(AsnOutputStream.SIGNED, -1)); }
  public float readReal() { return Float.intBitsToFloat((int)unsigned(content(AsnOutputStream.REAL, -1))); }
  public double readDouble() { return Double.longBitsToDouble(unsigned(content(AsnOutputStream.DOUBLE, -1))); }
  public byte[] readOctetString() { return content(AsnOutputStream.OCTET_STRING, -1); }
  public String readCharacterString() { return string(content(AsnOutputStream.CHARACTER_STRING, -1)); }
  public boolean[] readBitString() { return bits(content(AsnOutputStream.BIT_STRING, -1)); }
  public boolean[] readContextBitString(int tag) { return bits(content(-1, tag)); }
  public int readEnumerated() { return (int)unsigned(content(AsnOutputStream.ENUMERATED, -1)); }
  public int readContextEnumerated(int tag) { return (int)unsigned(content(-1, tag)); }
  public int readObjectIdentifier() { return (int)unsigned(content(AsnOutputStream.OBJECT_IDENTIFIER, -1)); }
  public int readContextObjectIdentifier(int tag) { return (int)unsigned(content(-1, tag)); }
  /** year, month, day, day of week */
  public int[] readDate() { byte[] c = content(AsnOutputStream.DATE, -1); return new int[] { (c[0] & 0xff) == 255 ? 255 : 1900 + (c[0] & 0xff), c[1] & 0xff, c[2] & 0xff, c[3] & 0xff }; }
  /** hour, minute, second, hundredths */
  public int[] readTime() { return time(content(AsnOutputStream.TIME, -1)); }
  public int[] readContextTime(int tag) { return time(content(-1, tag)); }

  /**
   * The next application tagged value as Java data: null, Boolean, Long (unsigned), Integer
   * (signed, enumerated: see isEnumerated), Float, Double, byte[], String, boolean[] (bits),
   * int[] (date or time), ObjectId.
   */
  public Object readAny()
  {
    Tag t = peekTag();
    if (t.context) throw new AsnException("context tag " + t.number + " where a value was expected");
    switch (t.number)
    {
      case AsnOutputStream.NULL: readNull(); return null;
      case AsnOutputStream.BOOLEAN: return Boolean.valueOf(readBoolean());
      case AsnOutputStream.UNSIGNED: return Long.valueOf(readUnsigned());
      case AsnOutputStream.SIGNED: return Integer.valueOf(readSigned());
      case AsnOutputStream.REAL: return Float.valueOf(readReal());
      case AsnOutputStream.DOUBLE: return Double.valueOf(readDouble());
      case AsnOutputStream.OCTET_STRING: return readOctetString();
      case AsnOutputStream.CHARACTER_STRING: return readCharacterString();
      case AsnOutputStream.BIT_STRING: return readBitString();
      case AsnOutputStream.ENUMERATED: return Integer.valueOf(readEnumerated());
      case AsnOutputStream.DATE: return readDate();
      case AsnOutputStream.TIME: return readTime();
      case AsnOutputStream.OBJECT_IDENTIFIER: return new ObjectId(readObjectIdentifier());
    }
    throw new AsnException("application tag " + t.number);
  }

  /** An object identifier: object type (10 bits) and instance (22 bits). */
  public static final class ObjectId
  {
    public ObjectId(int id) { this.id = id; }
    public int getObjectType() { return id >>> 22; }
    public int getInstance() { return id & 0x3FFFFF; }
    public String toString() { return getObjectType() + ":" + getInstance(); }
    public boolean equals(Object o) { return o instanceof ObjectId && ((ObjectId)o).id == id; }
    public int hashCode() { return id; }
    public final int id;
  }

  static long unsigned(byte[] c) { long v = 0; for (byte b : c) v = (v << 8) | (b & 0xff); return v; }

  static long signed(byte[] c) { long v = c.length > 0 && c[0] < 0 ? -1 : 0; for (byte b : c) v = (v << 8) | (b & 0xff); return v; }

  static String string(byte[] c)
  {
    if (c.length == 0) throw new AsnException("character string without its character set");
    // Only character set 0 (UTF-8) is read; the other character sets BACnet defines throw here.
    if (c[0] != 0) throw new AsnException("character set " + (c[0] & 0xff) + " is not read");
    return new String(c, 1, c.length - 1, StandardCharsets.UTF_8);
  }

  static boolean[] bits(byte[] c)
  {
    boolean[] b = new boolean[(c.length - 1) * 8 - (c[0] & 0xff)];
    for (int i = 0; i < b.length; ++i) b[i] = (c[1 + i / 8] & (0x80 >> (i % 8))) != 0;
    return b;
  }

  static int[] time(byte[] c) { return new int[] { c[0] & 0xff, c[1] & 0xff, c[2] & 0xff, c[3] & 0xff }; }

  private final byte[] buf;
  private final int end;
  private int pos;
}
