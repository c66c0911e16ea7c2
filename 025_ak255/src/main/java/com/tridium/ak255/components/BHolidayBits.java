package com.tridium.ak255.components;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Bit string of the eight holidays h1 to h8.
 */
public final class BHolidayBits extends BBitString {


////////////////////////////////////////////////////////////////
//Bits
////////////////////////////////////////////////////////////////

  public static final int H1 = 0x01;
  /**
   * Each holiday is one bit, and the bit mask itself is used as the ordinal. getBit tests (bits &
   * ordinal), so an ordinal of 3 is true if h1 or h2 is set.
   */
  public static final int H2 = 0x02;
  public static final int H3 = 0x04;
  public static final int H4 = 0x08;
  public static final int H5 = 0x10;
  public static final int H6 = 0x20;
  public static final int H7 = 0x40;
  public static final int H8 = 0x80;

  /** H1 */
  public static final BHolidayBits h1 = (BHolidayBits)new BHolidayBits(H1).intern();

  /** H2 */
  public static final BHolidayBits h2 = (BHolidayBits)new BHolidayBits(H2).intern();

  /** H3 */
  public static final BHolidayBits h3 = (BHolidayBits)new BHolidayBits(H3).intern();

  /** H4 */
  public static final BHolidayBits h4 = (BHolidayBits)new BHolidayBits(H4).intern();

  /** H5 */
  public static final BHolidayBits h5 = (BHolidayBits)new BHolidayBits(H5).intern();

  /** H6 */
  public static final BHolidayBits h6 = (BHolidayBits)new BHolidayBits(H6).intern();

  /** H7 */
  public static final BHolidayBits h7 = (BHolidayBits)new BHolidayBits(H7).intern();

  /** H8 */
  public static final BHolidayBits h8 = (BHolidayBits)new BHolidayBits(H8).intern();


////////////////////////////////////////////////////////////////
//Composites
////////////////////////////////////////////////////////////////

  /** All holidays enabled */
  public static final BHolidayBits DEFAULT = new BHolidayBits(H1|H2|H3|H4|H5|H6|H7|H8);

  /** No holidays enabled */
  public static final BHolidayBits EMPTY = new BHolidayBits(0);

  /** All holidays enabled */
  public static final BHolidayBits ALL = DEFAULT;


////////////////////////////////////////////////////////////////
//Factories
////////////////////////////////////////////////////////////////

  /**
   * Make an instance with all or no bits set.
   */
  public static final BHolidayBits make(boolean all)
  {
    if (all) return ALL; else return EMPTY;
  }

  /**
   * Make an instance from bits.
   */
  public static final BHolidayBits make(int bits)
  {
    // The all and empty values return the shared constants. Other masks are interned, so equal
    // masks share one instance.
    if (bits==ALL.bits) return ALL;
    if (bits==EMPTY.bits) return EMPTY;
    return (BHolidayBits)new BHolidayBits(bits).intern();
  }


////////////////////////////////////////////////////////////////
//BBitString
////////////////////////////////////////////////////////////////

  /**
   * Return true if the given bit is set.
   */
  public final boolean includes(int ordinal) { return getBit(ordinal); }

  /**
   * getBits method.
   * @return the int value of the bit string
   */
  public final int getBits() { return bits; }

  /**
   * getBit method.
   * @param ordinal the ordinal of the bit to check
   * @return true if the bit is set
   */
  public final boolean getBit(int ordinal) { return (bits & ordinal) != 0; }

  /**
   * getBit method.
   * @param tag the tag of the bit to check
   * @return true if the bit is set
   */
  public final boolean getBit(String tag) { return getBit(tagToOrdinal(tag)); }

  /**
   * Get all the integer ordinal values.
   */
  public final int[] getOrdinals() { return support.getOrdinals(); }

  /**
   * Return if the specified ordinal is mapped to a tag.
   */
  public final boolean isOrdinal(int ordinal) { return support.isOrdinal(ordinal); }


  /**
   * Get the tag name associated with the integer ordinal value.
   */
  public final String getTag(int ordinal) { return support.getTag(ordinal); }

  /**
   * Get the display tag name for this ordinal for the current lang.
   */
  public final String getDisplayTag(int ordinal, Context cx) { return support.getDisplayTag(ordinal, cx); }

  /**
   * Get a bit string instance for the specified ordinals array.
   */
  public final BBitString getInstance(int[] ordinals)
  {
    // Ordinals are masks, so they are ORed together. For example {0x01, 0x04} gives 0x05, which is
    // h1 plus h3. Duplicate ordinals have no effect.
    int bits = 0;
    for(int i=0; i<ordinals.length; i++)
      bits |= ordinals[i];
    return make(bits);
  }

  /**
   * Return if the specified tag name is valid.
   */
  public final boolean isTag(String tag) { return support.isTag(tag); }

  /**
   * Get the integer ordinal value associated with the tag name.
   */
  public final int tagToOrdinal(String tag) { return support.tagToOrdinal(tag); }


////////////////////////////////////////////////////////////////
//BIBitString
////////////////////////////////////////////////////////////////

  /**
   * isEmpty method.
   * @return true if all the bits are false.
   */
  public final boolean isEmpty() { return bits == 0; }

	public final boolean isEveryDay()
	{
		// Only the full mask 0xFF counts. Seven of eight holidays is not "every day".
		return bits == ALL.bits;  //All bits need to be on for the day means "every day"...
	}



	/**
   * Get the tag used when no bits are set.
   */
  public final String getEmptyTag() { return EMPTY_TAG; }
  private static final String EMPTY_TAG = "none";


////////////////////////////////////////////////////////////////
//Object
////////////////////////////////////////////////////////////////

  public final int hashCode() { return bits; }
  /**
   * Equality and hashCode depend only on the mask. Two BHolidayBits with the same bits are equal
   * even if they are not interned.
   */
  public final boolean equals(Object b)
  {
    if (b instanceof BHolidayBits)
      return ((BHolidayBits)b).bits == bits;
    return false;
  }

////////////////////////////////////////////////////////////////
//Encode/Decode
////////////////////////////////////////////////////////////////

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(bits);
  }

  /**
   * Decode goes through make, so ALL and EMPTY come back as the shared constants.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readInt());
  }

  /**
   * Encode this object to a hex string representation.
   */
  public final String encodeToString() { return Integer.toHexString(bits);
  }

  /**
   * Construct from a string representation of this object.
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // The string form is hex with no prefix, as written by encodeToString. For example "a1"
      // gives 0xA1. Bad or empty input becomes an IOException.
      return BHolidayBits.make(Integer.parseInt(s, 16));
    }
    catch(Exception e)
    {
        throw new IOException("Invalid bits: " + s);
    }
  }

  public final String toString(Context cx)
  {
    // An empty mask prints "{}" rather than EMPTY_TAG. Tags are listed h1 to h8, each followed by
    // a space.
    if (bits == 0) return "{}";
    StringBuffer s = new StringBuffer();
    s.append('{');
    if ((bits & H1) != 0) { s.append(getTag(H1)).append(" "); }
    if ((bits & H2) != 0) { s.append(getTag(H2)).append(" "); }
    if ((bits & H3) != 0) { s.append(getTag(H3)).append(" "); }
    if ((bits & H4) != 0) { s.append(getTag(H4)).append(" "); }
    if ((bits & H5) != 0) { s.append(getTag(H5)).append(" "); }
    if ((bits & H6) != 0) { s.append(getTag(H6)).append(" "); }
    if ((bits & H7) != 0) { s.append(getTag(H7)).append(" "); }
    if ((bits & H8) != 0) { s.append(getTag(H8)).append(" "); }
    s.append('}');
    return s.toString();
  }


////////////////////////////////////////////////////////////////
//BInstance
////////////////////////////////////////////////////////////////

  public final Type getType() {return TYPE; }

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

  private BHolidayBits(int bits)
  {
    this.bits = bits;
  }

  private int bits;

  /**
   * The support table defaults to DEFAULT, with all bits set. Tags are registered by mask value,
   * not by position.
   */
  private static BBitString.Support support = new BBitString.Support(DEFAULT);

  static
  {
    support.add(H1, "h1");
    support.add(H2, "h2");
    support.add(H3, "h3");
    support.add(H4, "h4");
    support.add(H5, "h5");
    support.add(H6, "h6");
    support.add(H7, "h7");
    support.add(H8, "h8");
  }

  public static final Type TYPE = Sys.loadType(BHolidayBits.class);

}
