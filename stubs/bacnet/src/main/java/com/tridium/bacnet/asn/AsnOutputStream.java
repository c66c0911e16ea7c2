// Stands in for a part this project does not ship (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * AsnOutputStream writes BACnet encoded data (ASHRAE 135, clause 20.2): application tagged
 * primitives, the same values context tagged, and opening and closing tags.
 */
public class AsnOutputStream
  extends ByteArrayOutputStream
{
  public static final int NULL = 0, BOOLEAN = 1, UNSIGNED = 2, SIGNED = 3, REAL = 4, DOUBLE = 5,
    OCTET_STRING = 6, CHARACTER_STRING = 7, BIT_STRING = 8, ENUMERATED = 9, DATE = 10, TIME = 11,
    OBJECT_IDENTIFIER = 12;

  /** A tag header: the tag number, application or context class, and the length. */
  public void writeTag(int number, boolean context, int length)
  {
    write((number < 15 ? number << 4 : 0xF0) | (context ? 0x08 : 0) | (length < 5 ? length : 5));
    if (number >= 15) write(number);
    if (length < 5) return;
    if (length <= 253) write(length);
    else if (length <= 0xFFFF) { write(254); write(length >> 8); write(length); }
    else { write(255); for (int i = 24; i >= 0; i -= 8) write(length >> i); }
  }

  public void writeOpeningTag(int number) { writeMark(number, 0x0E); }
  public void writeClosingTag(int number) { writeMark(number, 0x0F); }

  private void writeMark(int number, int kind)
  {
    write((number < 15 ? number << 4 : 0xF0) | kind);
    if (number >= 15) write(number);
  }

  private void writeValue(int tag, boolean context, byte[] content)
  {
    writeTag(tag, context, content.length);
    write(content, 0, content.length);
  }

  public void writeNull() { writeTag(NULL, false, 0); }

  /** An application boolean holds its value in the length field. */
  public void writeBoolean(boolean b) { writeTag(BOOLEAN, false, b ? 1 : 0); }
  public void writeContextBoolean(int tag, boolean b) { writeValue(tag, true, new byte[] { (byte)(b ? 1 : 0) }); }

  public void writeUnsigned(long v) { writeValue(UNSIGNED, false, unsigned(v)); }
  public void writeContextUnsigned(int tag, long v) { writeValue(tag, true, unsigned(v)); }

  public void writeSigned(int v) { writeValue(SIGNED, false, signed(v)); }

  public void writeReal(float f) { writeValue(REAL, false, fixed(Float.floatToIntBits(f), 4)); }

  public void writeDouble(double d) { writeValue(DOUBLE, false, fixed(Double.doubleToLongBits(d), 8)); }

  public void writeOctetString(byte[] b) { writeValue(OCTET_STRING, false, b); }

  /** A character string in UTF-8 (character set 0). */
  public void writeCharacterString(String s)
  {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    byte[] c = new byte[b.length + 1];
    System.arraycopy(b, 0, c, 1, b.length);
    writeValue(CHARACTER_STRING, false, c);
  }

  public void writeBitString(boolean[] bits) { writeValue(BIT_STRING, false, bits(bits)); }
  public void writeContextBitString(int tag, boolean[] bits) { writeValue(tag, true, bits(bits)); }

  public void writeEnumerated(int v) { writeValue(ENUMERATED, false, unsigned(v & 0xFFFFFFFFL)); }
  public void writeContextEnumerated(int tag, int v) { writeValue(tag, true, unsigned(v & 0xFFFFFFFFL)); }

  /** year (1900..2154), month 1..12, day 1..31, day of week 1 (Monday)..7; 255: any. */
  public void writeDate(int year, int month, int day, int dayOfWeek)
  {
    writeValue(DATE, false, new byte[] { (byte)(year == 255 ? 255 : year - 1900), (byte)month, (byte)day, (byte)dayOfWeek });
  }
  public void writeTime(int hour, int minute, int second, int hundredths)
  {
    writeValue(TIME, false, new byte[] { (byte)hour, (byte)minute, (byte)second, (byte)hundredths });
  }
  public void writeContextTime(int tag, int hour, int minute, int second, int hundredths)
  {
    writeValue(tag, true, new byte[] { (byte)hour, (byte)minute, (byte)second, (byte)hundredths });
  }

  public void writeObjectIdentifier(int id) { writeValue(OBJECT_IDENTIFIER, false, fixed(id, 4)); }
  public void writeContextObjectIdentifier(int tag, int id) { writeValue(tag, true, fixed(id, 4)); }

  static byte[] unsigned(long v)
  {
    int n = 1;
    while (n < 8 && (v >>> (8 * n)) != 0) ++n;
    return fixed(v, n);
  }

  static byte[] signed(long v)
  {
    int n = 1;
    while (n < 8 && (v < -(1L << (8 * n - 1)) || v >= (1L << (8 * n - 1)))) ++n;
    return fixed(v, n);
  }

  static byte[] fixed(long v, int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; ++i) b[i] = (byte)(v >> (8 * (n - 1 - i)));
    return b;
  }

  static byte[] bits(boolean[] bits)
  {
    int bytes = (bits.length + 7) / 8;
    byte[] b = new byte[1 + bytes];
    b[0] = (byte)(bytes * 8 - bits.length);
    for (int i = 0; i < bits.length; ++i) if (bits[i]) b[1 + i / 8] |= 0x80 >> (i % 8);
    return b;
  }
}
