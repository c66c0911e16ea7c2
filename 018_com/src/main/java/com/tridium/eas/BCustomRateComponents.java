/*
 * Holds a set of up to four custom rate components as flags in one int, one bit per component, and
 * no method changes the bits after construction. A static Support table maps each single-bit mask
 * to a tag, and the BBitString methods here use those masks, not bit positions, as ordinals. make
 * reuses shared objects for the empty and full sets. Values are written as a raw int for binary
 * encoding and as hex text for string encoding, and toString renders the set bits through the eas
 * lexicon.
 */
package com.tridium.eas;

import com.tridium.eas.cost.rate.components.PeakChargePerDay;
import com.tridium.eas.cost.rate.components.PercentageFeePerUnit;
import com.tridium.eas.cost.rate.components.ScheduledFixedFee;
import com.tridium.eas.cost.rate.components.TwelveMonthRatchet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class BCustomRateComponents
  extends BBitString
{
  ///////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////

  public static final int PEAK_CHARGE_PER_DAY         = 1 << 0;

  public static final int PERCENTAGE_FEE_PER_UNIT     = 1 << 1;

  public static final int SCHEDULED_FIXED_FEE         = 1 << 2;

  public static final int TWELVE_MONTH_RATCHET        = 1 << 3;

  /**
   * Union of all four masks, 1|2|4|8 = 15 (hex f); ALL holds exactly this value.
   */
  private static final int FOUR_CHARGES = (PEAK_CHARGE_PER_DAY
                                           | PERCENTAGE_FEE_PER_UNIT
                                           | SCHEDULED_FIXED_FEE
                                           | TWELVE_MONTH_RATCHET);

  /**
   * Public singletons.
   */
  public static final BCustomRateComponents peakChargePerDay     = new BCustomRateComponents(PEAK_CHARGE_PER_DAY);

  public static final BCustomRateComponents percentageFeePerUnit = new BCustomRateComponents(PERCENTAGE_FEE_PER_UNIT);

  public static final BCustomRateComponents scheduledFixedFee    = new BCustomRateComponents(SCHEDULED_FIXED_FEE);

  public static final BCustomRateComponents twelveMonthRatchet   = new BCustomRateComponents(TWELVE_MONTH_RATCHET);

  public static final BCustomRateComponents DEFAULT              = new BCustomRateComponents(0);

  /**
   * EMPTY is the same object as DEFAULT, so make(0) returns DEFAULT.
   */
  public static final BCustomRateComponents EMPTY                = DEFAULT;

  /**
   * Must stay above support, because static fields initialize in textual order: support is built
   * from ALL and would otherwise receive null.
   */
  public static final BCustomRateComponents ALL                  = new BCustomRateComponents(FOUR_CHARGES);

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private static BBitString.Support support = new BBitString.Support(ALL);
  private int bits;

  /**
   * Runs after support is built, binding each single-bit mask to a tag; getOrdinals, isOrdinal,
   * isTag, getTag and tagToOrdinal all read this table.
   */
  static
  {
    support.add(PEAK_CHARGE_PER_DAY,     PeakChargePerDay.TYPE);
    support.add(PERCENTAGE_FEE_PER_UNIT, PercentageFeePerUnit.TYPE);
    support.add(SCHEDULED_FIXED_FEE,     ScheduledFixedFee.TYPE);
    support.add(TWELVE_MONTH_RATCHET,    TwelveMonthRatchet.TYPE);
  }

  /**
   * Create a flags bit string instance from
   * an integer encoding of the bits.
   */
  public static BCustomRateComponents make(int bits)
  {
    // Reuses the shared instances for 15 and 0; any other value, including bits outside the four
    // masks, gets a fresh object, so compare with equals, not ==.
    if (bits == ALL.bits)
      return ALL;
    if (bits == EMPTY.bits)
      return EMPTY;
    return new BCustomRateComponents(bits);
  }

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  private BCustomRateComponents(int bits)
  {
    this.bits = bits;
  }

  public boolean includes(String tag)
  {
    if (tag == null)
      return false;

    if (tag.equals(PeakChargePerDay.TYPE))
      return (bits & PEAK_CHARGE_PER_DAY) != 0;

    if (tag.equals(PercentageFeePerUnit.TYPE))
      return (bits & PERCENTAGE_FEE_PER_UNIT) != 0;

    if (tag.equals(ScheduledFixedFee.TYPE))
      return (bits & SCHEDULED_FIXED_FEE) != 0;

    if (tag.equals(TwelveMonthRatchet.TYPE))
      return (bits & TWELVE_MONTH_RATCHET) != 0;

    return false;
  }

  ///////////////////////////////////////////////////////////////
  // BBitString
  ///////////////////////////////////////////////////////////////

  public int getBits()
  {
    return bits;
  }

  public boolean getBit(int bitOrdinal)
  {
    // The argument is a mask such as SCHEDULED_FIXED_FEE (4), not a bit index: with bits 5,
    // getBit(4) is true and getBit(2) is false.
    return (bits & bitOrdinal) != 0;
  }

  public boolean getBit(String tagName)
  {
    // Resolves the tag to its mask through support, then tests that mask against bits.
    return getBit(tagToOrdinal(tagName));
  }

  public int[] getOrdinals()
  {
    return support.getOrdinals();
  }

  public boolean isOrdinal(int bitOrdinal)
  {
    return support.isOrdinal(bitOrdinal);
  }

  public String getTag(int bitOrdianl)
  {
    return support.getTag(bitOrdianl);
  }

  public String getDisplayTag(int bitOrdinal, Context context)
  {
    // The tag from support serves as the key into the eas lexicon for the given context.
    return Lexicon.make("eas", context).getText(getTag(bitOrdinal));
  }

  public BBitString getInstance(int[] ordinals)
  {
    // Because ordinals are masks, ORing them builds the set: {1, 8} gives 9, an empty array gives
    // 0 and so EMPTY, and all four masks give ALL.
    int bits = 0;
    for (int i = 0; i < ordinals.length; ++i)
      bits |= ordinals[i];
    return make(bits);
  }

  public boolean isTag(String tagName)
  {
    return support.isTag(tagName);
  }

  public int tagToOrdinal(String tagName)
  {
    return support.tagToOrdinal(tagName);
  }

  public boolean isEmpty()
  {
    return bits == 0;
  }

  public String getEmptyTag()
  {
    return "none";
  }

  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // Agrees with equals, which compares only bits, so two separate make(5) results hash and
    // compare alike.
    return bits;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BCustomRateComponents)
      return ((BCustomRateComponents)obj).bits == bits;
    return false;
  }

  ///////////////////////////////////////////////////////////////
  // Encoding
  ///////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(bits);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Reads the int written by encode and goes through make, so 0 and 15 map back to the shared
    // instances.
    return make(in.readInt());
  }

  public String encodeToString()
  {
    // Lowercase hex without padding: 5 becomes "5" and ALL becomes "f"; decodeFromString parses it
    // back with radix 16.
    return Integer.toHexString(bits);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Any parse failure, including null or non-hex text, is rethrown as an IOException that
      // names the input.
      return make(Integer.parseInt(s, 16));
    }
    catch (Exception e)
    {
      throw new IOException("Invalid bits: " + s);
    }
  }

  ///////////////////////////////////////////////////////////////
  // String
  ///////////////////////////////////////////////////////////////

  public String toString(Context context)
  {
    if (bits == 0)
      return "{}";

    // Names are appended in a fixed order, each followed by a space, so bits 9 render as "{<peak
    // text> <ratchet text> }" with a trailing space before the closing brace.
    StringBuffer sb = new StringBuffer();
    sb.append('{');
    Lexicon lexicon = Lexicon.make("eas", context);
    if (includes(PeakChargePerDay.TYPE))
    { sb.append(lexicon.getText(PeakChargePerDay.TYPE)); sb.append(" "); }
    if (includes(PercentageFeePerUnit.TYPE))
    { sb.append(lexicon.getText(PercentageFeePerUnit.TYPE)); sb.append(" "); }
    if (includes(ScheduledFixedFee.TYPE))
    { sb.append(lexicon.getText(ScheduledFixedFee.TYPE)); sb.append(" "); }
    if (includes(TwelveMonthRatchet.TYPE))
    { sb.append(lexicon.getText(TwelveMonthRatchet.TYPE)); sb.append(" "); }

    sb.append('}');
    return sb.toString();
  }

  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//-----------------------------------------------------------------------
// Type
//-----------------------------------------------------------------------

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCustomRateComponents.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
