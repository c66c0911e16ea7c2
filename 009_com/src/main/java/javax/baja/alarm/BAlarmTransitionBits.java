package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmTransitionBits is the set of alarm transitions (toOffnormal, toFault,
 * toNormal, toAlert), one bit each.
 */
public final class BAlarmTransitionBits
  extends BBitString
{
  public static final int TO_OFFNORMAL = 0x01;
  public static final int TO_FAULT     = 0x02;
  public static final int TO_NORMAL    = 0x04;
  public static final int TO_ALERT     = 0x08;

  public static final BAlarmTransitionBits EMPTY       = new BAlarmTransitionBits(0);
  public static final BAlarmTransitionBits toOffnormal = new BAlarmTransitionBits(TO_OFFNORMAL);
  public static final BAlarmTransitionBits toFault     = new BAlarmTransitionBits(TO_FAULT);
  public static final BAlarmTransitionBits toNormal    = new BAlarmTransitionBits(TO_NORMAL);
  public static final BAlarmTransitionBits toAlert     = new BAlarmTransitionBits(TO_ALERT);
  public static final BAlarmTransitionBits ALL         = new BAlarmTransitionBits(TO_OFFNORMAL|TO_FAULT|TO_NORMAL|TO_ALERT);
  public static final BAlarmTransitionBits DEFAULT     = EMPTY;

  public static BAlarmTransitionBits make(int bits)
  {
    // Bits outside the four transitions are dropped; for example, 0x13 becomes 0x03.
    bits &= ALL.bits;
    // EMPTY and ALL come back as the shared constants; other sets are interned.
    if (bits == 0) return EMPTY;
    if (bits == ALL.bits) return ALL;
    return (BAlarmTransitionBits)new BAlarmTransitionBits(bits).intern();
  }

  /**
   * Return base with the bits of mask set (set=true) or cleared (set=false).
   */
  public static BAlarmTransitionBits make(BAlarmTransitionBits base, BAlarmTransitionBits mask, boolean set)
  {
    // For example, base 0x05 and mask 0x04 give 0x05 when setting and 0x01 when clearing.
    return make(set ? (base.bits | mask.bits) : (base.bits & ~mask.bits));
  }

  private BAlarmTransitionBits(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean isToOffnormal() { return (bits & TO_OFFNORMAL) != 0; }
  public boolean isToFault()     { return (bits & TO_FAULT) != 0; }
  public boolean isToNormal()    { return (bits & TO_NORMAL) != 0; }
  public boolean isToAlert()     { return (bits & TO_ALERT) != 0; }

  /**
   * Does this set include the transition into the given source state?
   */
  public boolean includes(BSourceState state)
  {
    // True when the state's transition bits share any bit with this set.
    return (bits & state.getAlarmTransitionBits().bits) != 0;
  }

////////////////////////////////////////////////////////////////
// BBitString
////////////////////////////////////////////////////////////////

  public boolean getBit(int bit) { return (bits & bit) != 0; }
  /**
   * Ordinals here are the bit masks themselves, so a tag's ordinal can be tested directly as a
   * bit.
   */
  public boolean getBit(String tag) { return getBit(tagToOrdinal(tag)); }
  public int[] getOrdinals() { return support.getOrdinals(); }
  public boolean isOrdinal(int ordinal) { return support.isOrdinal(ordinal); }
  public String getTag(int ordinal) { return support.getTag(ordinal); }
  public String getDisplayTag(int ordinal, Context cx) { return support.getDisplayTag(ordinal, cx); }
  public boolean isTag(String tag) { return support.isTag(tag); }
  public int tagToOrdinal(String tag) { return support.tagToOrdinal(tag); }
  public boolean isEmpty() { return bits == 0; }
  public String getEmptyTag() { return "none"; }

  public BBitString getInstance(int[] ordinals)
  {
    int b = 0;
    // OR-ing the masks builds the set; for example, {0x01, 0x08} gives 0x09.
    for (int i=0; i<ordinals.length; ++i) b |= ordinals[i];
    return make(b);
  }

  public int hashCode() { return bits; }

  public boolean equals(Object obj)
  {
    return obj instanceof BAlarmTransitionBits && ((BAlarmTransitionBits)obj).bits == bits;
  }

  public void encode(DataOutput out) throws IOException { out.writeInt(bits); }

  /**
   * Goes through make, so unknown bits are masked off and the shared constants are reused.
   */
  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  /**
   * Hex without leading zeros: ALL is "f" and EMPTY is "0".
   */
  public String encodeToString() { return Integer.toHexString(bits); }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      return make(Integer.parseInt(s, 16));
    }
    catch (Exception e)
    {
      throw new IOException("Invalid bits: " + s);
    }
  }

  public String toString(Context cx)
  {
    StringBuffer s = new StringBuffer("{");
    int[] masks = { TO_OFFNORMAL, TO_FAULT, TO_NORMAL, TO_ALERT };
    for (int i=0; i<masks.length; ++i)
      if (getBit(masks[i])) s.append(s.length() > 1 ? " " : "").append(getTag(masks[i]));
    return s.append('}').toString();
  }

  /**
   * Must stay below ALL, since static fields are set in textual order and Support needs ALL
   * already set.
   */
  private static BBitString.Support support = new BBitString.Support(ALL);
  static
  {
    support.add(TO_OFFNORMAL, "toOffnormal");
    support.add(TO_FAULT,     "toFault");
    support.add(TO_NORMAL,    "toNormal");
    support.add(TO_ALERT,     "toAlert");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTransitionBits.class);

  private final int bits;
}
