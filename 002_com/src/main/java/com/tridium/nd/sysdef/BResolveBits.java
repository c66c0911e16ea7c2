/*
 * An immutable set of three resolve flags, host (1), services (2) and network (4), with named
 * combinations for all three and for host plus services. Values come from make, which returns the
 * DEFAULT constant for mask 7 and interns every other mask; turnOn and turnOff return new values
 * instead of changing this one. The binary form is the mask as an int and the string form is
 * lowercase hex. Tag lookups go through a support table filled in the static block.
 */
package com.tridium.nd.sysdef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BResolveBits
  extends BBitString
{

  public static final int HOST = 1 << 0;
  public static final int SERVICES = 1 << 1;
  public static final int NETWORK = 1 << 2;


  public static final BResolveBits host = (BResolveBits)new BResolveBits(HOST).intern();
  public static final BResolveBits services = (BResolveBits)new BResolveBits(SERVICES).intern();
  public static final BResolveBits network = (BResolveBits)new BResolveBits(NETWORK).intern();
  /**
   * DEFAULT (mask 7), STATION (mask 3) and NONE are not interned, unlike the single-bit constants;
   * ALL is the same object as DEFAULT.
   */
  public static final BResolveBits DEFAULT = new BResolveBits(HOST+SERVICES+NETWORK);
  public static final BResolveBits STATION = new BResolveBits(HOST+SERVICES);
  public static final BResolveBits ALL = DEFAULT;
  public static final BResolveBits NONE = new BResolveBits(0);

  private BResolveBits(int b) { bits = b; }

  /**
   * The table is built after DEFAULT exists, because its constructor takes DEFAULT; the tags map
   * to bit masks, not to positions.
   */
  private static BBitString.Support support = new BBitString.Support(DEFAULT);
  static
  {
    support.add(HOST, "host");
    support.add(SERVICES, "services");
    support.add(NETWORK, "network");
  }

  // Factory
  public final static BResolveBits make(int b)
  {
    if (b == DEFAULT.bits) return DEFAULT;
    else return (BResolveBits)new BResolveBits(b).intern();
  }

  public final BResolveBits turnOff(BResolveBits bitSet)
  {
    // Example: 7 with services (2) turned off gives 7 & ~2 = 5, which is host and network.
    return BResolveBits.make(bits & ~bitSet.bits);
  }

  public final BResolveBits turnOn(BResolveBits bitSet)
  {
    // Example: host (1) with network (4) turned on gives 5.
    return BResolveBits.make(bits | bitSet.bits);
  }

  public final int getBitmask()
  {
    return bits;
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  public final BObject decode(DataInput in)
    throws IOException
  {
    return BResolveBits.make(in.readInt());
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Parses base 16, so "ff" gives 255 and the output of encodeToString reads back; any parse
      // failure becomes an IOException.
      return make(Integer.parseInt(s, 16));
    }
    catch(Exception ex)
    {
      throw new IOException("Invalid hex encoding of bits: " + s);
    }
  }

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(bits);
  }

  public final String encodeToString()
    throws IOException
  {
    return Integer.toHexString(bits);
  }

////////////////////////////////////////////////////////////////
// Object API
////////////////////////////////////////////////////////////////

  public final int hashCode() { return bits; }

  public final boolean equals(Object obj)
  {
    if (!(obj instanceof BResolveBits)) return false;
    return this.bits == ((BResolveBits)obj).bits;
  }

////////////////////////////////////////////////////////////////
// BIBitString
////////////////////////////////////////////////////////////////
  public final boolean getBit(int mask)
  {
    return (bits & mask) != 0;
  }

  public final boolean isBits(int mask)
  {
    // A zero mask asks whether no bits are set; otherwise every bit of mask must be on. Example: 3
    // isBits 1 is true, 1 isBits 3 is false.
    if (mask == 0)
      return bits == 0;
    else
      return (bits & mask) == mask;
  }

  public final boolean isBits(BResolveBits value)
  {
    return isBits(value.getBitmask());
  }
  
  public final boolean getBit(String tag)
  {
    // The support table turns the tag into its mask, which getBit(int) then tests.
    return getBit(tagToOrdinal(tag));
  }

  public final String getDisplayTag(int ordinal, Context cx)
  {
    return support.getDisplayTag(ordinal, cx);
  }

  public final String getEmptyTag()
  {
    return "none";
  }

  public final BBitString getInstance(int[] ordinals)
  {
    // The ordinals here are masks, so OR-ing them builds the set; an empty array gives 0.
    int mask = 0;
    for(int i=0; i<ordinals.length; ++i)
      mask |= ordinals[i];
    return BResolveBits.make(mask);
  }

  public final int[] getOrdinals()
  {
    return support.getOrdinals();
  }

  public final String getTag(int ordinal)
  {
    return support.getTag(ordinal);
  }

  public final boolean isEmpty()
  {
    return bits==0;
  }

  public final boolean isStation()
  {
    // True only for exactly mask 3; isNetwork is likewise true only for the network bit alone.
    return bits==STATION.bits;
  }

  public final boolean isNetwork()
  {
    return bits==network.bits;
  }

  public final boolean isOrdinal(int ordinal)
  {
    return support.isOrdinal(ordinal);
  }

  public final boolean isTag(String tag)
  {
    return support.isTag(tag);
  }

  public final int tagToOrdinal(String tag)
  {
    return support.tagToOrdinal(tag);
  }

  public final String toString(Context cx)
  {
    // An empty set prints as braces around a space, not as the empty tag; mask 5 prints the host
    // and network tags in that order.
    if (bits==0) return "{ }";
    StringBuffer sb = new StringBuffer("{ ");
    if (getBit(HOST)) sb.append(getTag(HOST)).append(" ");
    if (getBit(SERVICES)) sb.append(getTag(SERVICES)).append(" ");
    if (getBit(NETWORK)) sb.append(getTag(NETWORK)).append(" ");
    sb.append("}");
    return sb.toString();
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BResolveBits.class);
  private int bits;

}
