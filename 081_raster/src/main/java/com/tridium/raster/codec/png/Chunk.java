package com.tridium.raster.codec.png;

/**
 * Chunk is one PNG chunk as it stands in the file: the length of its data,
 * its four letter type packed big-endian into an int (for example IHDR is
 * 0x49484452), the data bytes and the CRC over type and data.
 */
public class Chunk
{

  /**
   * Stored as given: neither the CRC nor length against data.length is checked, and data may be
   * null.
   */
  public Chunk(int length, int type, byte[] data, int crc)
  {
    this.length = length;
    this.type   = type;
    this.data   = data;
    this.crc    = crc;
  }

  public int getLength() { return length; }

  public int getType() { return type; }

  public byte[] getData() { return data; }

  public int getCrc() { return crc; }

  /**
   * A chunk is critical when bit 5 of its first type byte is clear,
   * that is when the first letter is upper case (IHDR, PLTE, IDAT, IEND).
   */
  public boolean isCritical()
  {
    // Tests bit 5 of the top byte: 'I' (0x49) has it clear, so IHDR is critical; 't' (0x74) has it
    // set, so tEXt is ancillary.
    return ((type >>> 24) & 0x20) == 0;
  }

  /**
   * The type as its four letters.
   */
  public String getTypeName()
  {
    char[] c = new char[4];
    for (int i=0; i<4; ++i)
      c[i] = (char)((type >>> (24 - 8*i)) & 0xFF);
    return new String(c);
  }

  public String toString()
  {
    return getTypeName() + " [" + length + "]";
  }

  private int length;
  private int type;
  private byte[] data;
  private int crc;
}
