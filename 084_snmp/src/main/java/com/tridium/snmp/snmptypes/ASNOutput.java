package com.tridium.snmp.snmptypes;

/**
 * ASNOutput is used to encode SNMPv2 packets.  Since most asn
 * objects are stored by length, first byte.  You have to do many
 * inserts into the array to populate it corrent.
 */
public class ASNOutput implements SnmpConst
{
  /**
   * insert() leaves this at endOfData, so ordinary writes append.
   */
  private int pos = 0;  // pointer to current position in the data
  private int endOfData = 0;  // number of valid bytes in the array
  /**
   * Grows as needed. Only the first endOfData bytes hold data.
   */
  private byte[] data = new byte[500];

  /**
   * Contructor for the ASNOutput class.
   */
  public ASNOutput()
  {
  }

  /**
   * Return a byte array of length endOfData.
   */
  public byte[] getBytes()
  {
    // The backing array has spare room, so only the first endOfData bytes are copied out.
    byte[] e = new byte[endOfData];
    System.arraycopy(data, 0, e, 0, endOfData);
    return e;
  }

  /**
   * Return the current position in the asn data.
   */
  public int getPosition()
  {
    return pos;
  }

  /**
   * Add an int to the ASNOutput class.  
   */
  public void addInt(int x)
  {
    // The content is written first and the tag and length are inserted in front of it afterwards,
    // because the length is only known once the content is written.
    int pos = this.pos;
    writeInt(x);
    insertTag(2, pos);
  }

  /**
   * Add a string to the ASNOutput data.
   */
  public void addString(String s)
  {
    // Uses the platform default charset.
    addOctetString(s.getBytes());
  }

  /**
   * Add an octet string to the ASNOutput data.
   */
  public void addOctetString(byte[] value)
  {
    int pos = this.pos;
    writeBytes(value);
    insertTag(4, pos);
  }

  /**
   * Add an opaque to the ASNOutput data.
   */
  public void addOpaque(byte[] value)
  {
    int pos = this.pos;
    writeBytes(value);
    insertTag(68, pos);
  }

  /**
   * Add a timetick (unsigned long) to the ASNOutput data.
   */
  public void addTimeticks(long value)
  {
    int pos = this.pos;
    writeUnsignedLong(value);
    insertTag(67, pos);
  }

  /**
   * Add a null to the ASNOutput data.
   */
  public void addNull()
  {
    // The content is empty, so the tag and a zero length can be written directly without
    // inserting.
    write(5);
    write(0);
  }

  /**
   * Add an objectID to the ASNOutput data.
   */
  public void addObjectId(long[] oid)
  {
    int pos = this.pos;
    // The first two arcs share one value, 40*a+b, so oid needs at least two elements. 1.3 becomes
    // 43.
    writeTagLong((oid[0] * 40) + oid[1]);
    for(int i=2; i<oid.length; i++)
      writeTagLong(oid[i]);
    insertTag(6, pos);
  }

  /**
   * Add an IpAddress to the ASNOutput data.
   */
  public void addIpAddress(byte[] b)
  {
    int pos = this.pos;
    writeBytes(b);
    insertTag(64, pos);
  }

  /**
   * Add a counter (unsigned int) to the ASNOutput data.
   */
  public void addCounter(long x)
  {
    int pos = this.pos;
    writeUnsignedInt(x);
    insertTag(65, pos);
  }

  /**
   * Add a counter64 (unsigned long) to the ASNOutput data.
   */
  public void addCounter64(long x)
  {
    int pos = this.pos;
    writeUnsignedInt(x);
    insertTag(70, pos);
  }

  /**
   * Add a guage (unsigned int) to the ASNOutput data.
   */
  public void addGauge(long x)
  {
    int pos = this.pos;
    writeUnsignedInt(x);
    insertTag(66, pos);
  }

  /**
   * Add a byte array to the ASNOutput data.
   */
  public void writeBytes(byte[] value)
  {
    for(int i=0; i<value.length; i++)
      write(value[i]);
  }

  /**
   * Add an int to the ASNOutput data.
   */
  public void writeInt(int x)
  {
    // Adds a leading zero when a positive value's top bit is set, so it is not read back as
    // negative: 0x80 becomes 00 80.
    int len = findIntegerLength(x);
    if (x > 0 && (x & (1 << (8 * len - 1))) != 0)
      len++;
    int pos = this.pos;
    // Every byte is inserted at the same start and pushes earlier ones right, so the low byte ends
    // up last: 0x1234 becomes 12 34. The arithmetic shift keeps a negative value's sign bits, so
    // -200 gives FF 38.
    for(int j=1; j<=len; j++)
    {
      insert(x & 0xff, pos);
      x >>= 8;
    }
  }

  /**
   * Find the length of an integer based on its value.
   */
  private static int findIntegerLength(long x)
  {
    // For positives, counts bytes up to the highest nonzero one. For negatives, leading FF bytes
    // are dropped only while the next byte keeps its top bit set, so -200 needs 2.
    if (x == 0)
      return 1;
    if (x > 0)
    {
      if (x > 0xffffffffL)
        throw new IllegalArgumentException("Number too big for Asn conversion: "+Long.toHexString(x));
      if ((x & ~0xffffff) != 0)
        return 4;
      if ((x & 0xff0000) != 0)
        return 3;
      if ((x & 0xff00) != 0)
        return 2;
      return 1;
    }
    else
    {
      if (x < (long) 0x80000000)
        throw new IllegalArgumentException("Number too big for Asn conversion: "+Long.toHexString(x));
      if ((x & ~0xffffff) != (long) 0xff000000)
        return 4;
      if ((x & 0x800000) == 0)
        return 4;
      if ((x & 0xff0000) != 0xff0000)
        return 3;
      if ((x & 0x8000) == 0)
        return 3;
      if ((x & 0xff00) != 0xff00)
        return 2;
      if ((x & 0x80) == 0)
        return 2;
      return 1;
    }
  }

  /**
   * Add a unsiged int to the string data.
   */
  public void writeUnsignedInt(long x)
  {
    writeUnsignedLong(x);
  }

  /**
   * Add a unsigned long to the string data.
   */
  public void writeUnsignedLong(long x)
  {
    int z = 0xff;
    int pos = this.pos;
    // z starts above 0x7f so that zero still emits one byte. The loop also runs once more after a
    // byte with its top bit set, adding a leading 00: 200 becomes 00 C8. The unsigned shift lets
    // values with bit 63 set finish.
    while(x != 0L || z > 0x7f)
    {
      z = (int)x & 0xff;
      insert(z, pos);
      x >>>= 8;
    }
  }

  /**
   * Insert a long at the specified position.
   */
  public void insertLong(long val, int pos)
  {
    // Big-endian with no sign padding, which lengths don't need because the prefix byte gives
    // their size. Zero becomes a single 00.
    if (val == 0L)
      insert(0, pos);
    while (val > 0L) 
    {
      insert(((int)val & 0xff), pos);
      val >>= 8;
    }
  }

  /**
   * Add a tag long to the data.
   */
  public void writeTagLong(long val)
  {
    int pos = this.pos;
    // The last 7-bit group goes in first with its high bit clear. Earlier groups are inserted in
    // front of it with the high bit set, so 840 becomes 86 48.
    insert(((int)val & 0x7f), pos);
    for(val >>= 7; val > 0L; val >>= 7)
      insert(((int)val & 0x7f) | 0x80, pos);
  }

  /**
   * Insert the correct length of a byte array into the data buffer.
   */
  private void insertLength(int val, int pos)
  {
    // Up to 0x7f the length is one byte. Longer lengths get a prefix of 0x80 | byte count: 200
    // becomes 81 C8 and 300 becomes 82 01 2C.
    int i = lengthForLength(val);
    insertLong(val, pos);
    if (i > 1)
      insert((i - 1) | 0x80, pos);
  }

  /**
   * Return the length of bytes needed to store a length of additional data.
   */
  private int lengthForLength(int val)
  {
    // The count includes the prefix byte, so 300 needs 3.
    if (val <= 0x7f)
      return 1;
    int i = 1;
    while (val > 255) 
    {
      val >>= 8;
      i++;
    }
    return i + 1;
  }

  /**
   * Return a string from the data byte[].
   */
  public String toString()
  {
    if (endOfData <= 0)
      return "no data";
    StringBuffer sb = new StringBuffer();
    int max = endOfData;
    if (endOfData > data.length)
      max = data.length;
    if (max == 0)
      return "";
    for(int i=0; i<max; i++)
    {
      if (i > 0)
        sb.append(' ');
      // Bytes print as unpadded hex, for example 30 5 2 1 0.
      sb.append(Integer.toString(data[i] & 0xff, 16));
    }
    return sb.toString();
  }

  /**
   * Insert a tag at the current position.  Append the length needed
   * for the tag in bytes.
   */
  public void insertTag(int tag, int pos)
  {
    // Everything from pos to the end counts as content, so all of it must already be written. The
    // tag goes in at pos and the length after it at pos+1.
    int len = endOfData - pos;
    insert(tag, pos);
    insertLength(len, pos+1);
  }

  /**
   * Insert a byte at a specified position.  Shift any bytes in the array
   * includeing endOfData bytes.
   */
  private void insert(int val, int pos)
  {
    // Shifts the bytes from pos up to endOfData right by one, then leaves pos at the end so later
    // writes append.
    this.pos = pos;
    int len = endOfData - this.pos;
    endOfData++;
    // Grows the array before the copy so the shifted last byte has room.
    if (endOfData >= data.length)
      expand(50);
    System.arraycopy(data, pos, data, pos+1, len);
    write(val);
    this.pos = endOfData;
  }

  /**
   * Append a byte at end of data.
   */
  public void write(int val)
  {
    if (pos >= data.length)
      expand(100);
    data[pos++] = (byte)val;
    if (pos > endOfData)
      endOfData = pos;
  }

  /**
   * Expand the data byte array.
   */
  private void expand(int size)
  {
    byte[] tmp = new byte[data.length+size];
    System.arraycopy(data, 0, tmp, 0, data.length);
    data = tmp;
  }
}
