package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaysOfWeekBits is a bit string of the days of the week.
 * Each day is represented by its own bit mask.
 */
public final class BDaysOfWeekBits
  extends BBitString
{
////////////////////////////////////////////////////////////////
// Constants and Fields
////////////////////////////////////////////////////////////////


  /** The sunday bit mask. */
  public static final int SUNDAY = 1;

  /** The monday bit mask. */
  public static final int MONDAY = 2;

  /** The tuesday bit mask. */
  public static final int TUESDAY = 4;

  /** The wednesday bit mask. */
  public static final int WEDNESDAY = 8;

  /** The thursday bit mask. */
  public static final int THURSDAY = 16;

  /** The friday bit mask. */
  public static final int FRIDAY = 32;

  /** The saturday bit mask. */
  public static final int SATURDAY = 64;

  /** Shared instance set to sunday. */
  public static final BDaysOfWeekBits sunday = (BDaysOfWeekBits)new BDaysOfWeekBits(SUNDAY).intern();

  /** Shared instance set to monday. */
  public static final BDaysOfWeekBits monday = (BDaysOfWeekBits)new BDaysOfWeekBits(MONDAY).intern();

  /** Shared instance set to tuesday. */
  public static final BDaysOfWeekBits tuesday = (BDaysOfWeekBits)new BDaysOfWeekBits(TUESDAY).intern();

  /** Shared instance set to wednesday. */
  public static final BDaysOfWeekBits wednesday = (BDaysOfWeekBits)new BDaysOfWeekBits(WEDNESDAY).intern();

  /** Shared instance set to thursday. */
  public static final BDaysOfWeekBits thursday = (BDaysOfWeekBits)new BDaysOfWeekBits(THURSDAY).intern();

  /** Shared instance set to friday. */
  public static final BDaysOfWeekBits friday = (BDaysOfWeekBits)new BDaysOfWeekBits(FRIDAY).intern();

  /** Shared instance set to saturday. */
  public static final BDaysOfWeekBits saturday = (BDaysOfWeekBits)new BDaysOfWeekBits(SATURDAY).intern();

  /** Shared instance set to all days of the week. */
  public static final BDaysOfWeekBits DEFAULT = new BDaysOfWeekBits(SUNDAY+MONDAY+TUESDAY+WEDNESDAY+THURSDAY+FRIDAY+SATURDAY);

  /** Shared instance set to no days of the week. */
  public static final BDaysOfWeekBits EMPTY = new BDaysOfWeekBits(0);

  /** Shared instance set to all days of the week. */
  public static final BDaysOfWeekBits ALL = DEFAULT;

  /**
   * If all is true, ALL is returned, otherwise EMPTY
   * is returned.
   */
  public static final BDaysOfWeekBits make(boolean all)
  {
    // Both results are shared constants; no new instance is made.
    return all ? ALL : EMPTY;
  }

  /**
   * Make the instance corresponding to the specified bits.
   */
  public static final BDaysOfWeekBits make(int bits)
  {
    // optimize for common cases
    if (bits == ALL.bits) return ALL;
    // ALL and EMPTY are returned before interning, so these two values always come back as the
    // same shared instances.
    if (bits == EMPTY.bits) return EMPTY;

    // otherwise make and intern a new instance
    return (BDaysOfWeekBits)new BDaysOfWeekBits(bits).intern();
  }

////////////////////////////////////////////////////////////////
// Logic
////////////////////////////////////////////////////////////////

  /** Return if this set includes the weekday of the specified
    * abstime.
    */
  public final boolean includes(BAbsTime dt)
  {
    return includes(dt.getWeekday());
  }

  /** Return if this set includes the specified weekday. */
  public final boolean includes(BWeekday weekday)
  {
    // The masks are 1 << ordinal, so this assumes sunday has ordinal 0 through saturday ordinal 6;
    // for example wednesday's ordinal 3 gives 1 << 3 = 8, the WEDNESDAY mask.
    return (bits & (1 << weekday.getOrdinal())) != 0;
  }

////////////////////////////////////////////////////////////////
// BBitString
////////////////////////////////////////////////////////////////

  /**
   * Get all the configured bits as defined by the ordinals.
   */
  public final int getBits()
  {
    return bits;
  }

  /**
   * Return if the bit defined by mask is true.
   */
  public final boolean getBit(int bit)
  {
    return (bits & bit) != 0;
  }

  public final boolean getBit(String tag)
  {
    // The ordinal from the support table is the day's mask value, which is what getBit tests
    // against bits.
    return getBit(tagToOrdinal(tag));
  }

  /** Get the ordinals of all the configured bits. */
  public final int[] getOrdinals()
  {
    return support.getOrdinals();
  }

  /** Return whether a given ordinal is represented by this bitString. */
  public final boolean isOrdinal(int ordinal)
  {
    return support.isOrdinal(ordinal);
  }

  /** Get the base tag for the specified bit position. */
  public final String getTag(int bit)
  {
    return support.getTag(bit);
  }

  /** Get the display tag for the specified bit position and facets. */
  public final String getDisplayTag(int bit, Context c)
  {
    return support.getDisplayTag(bit, c);
  }

  /** Construct a BBitString subclass instance which corresponds to the supplied ordinals. */
  public final BBitString getInstance(int[] ordinals)
  {
    // The ordinals passed here are OR'ed in as masks rather than shifted, so {1, 4} yields bits 5
    // (sunday and tuesday) and an empty array yields EMPTY.
    int bits = 0;
    for (int i=0; i<ordinals.length; i++)
      bits |= ordinals[i];
    return make(bits);
  }

  public final boolean isTag(String s)
  {
    return support.isTag(s);
  }

  public final int tagToOrdinal(String s)
  {
    return support.tagToOrdinal(s);
  }

  /** Return if all bits are false. */
  public final boolean isEmpty()
  {
    return bits == 0;
  }

  /**
   * True only when all seven day bits are set, 127; any extra high bits make it false.
   */
  public final boolean isEveryDay()
  {
    return bits == ALL.bits;
  }

  public final String getEmptyTag()
  {
    return "none";
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Return the HashCode for the object based
   * on its value semantics.
   */
  public final int hashCode()
  {
    // The bits are the whole value, so equal instances always share a hash code.
    return bits;
  }

  /**
   * Equality is based on value semantics.
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BDaysOfWeekBits)
      return ((BDaysOfWeekBits) obj).bits == bits;
    else
      return false;
  }

////////////////////////////////////////////////////////////////
// Simple
////////////////////////////////////////////////////////////////

  /**
   * Encode the bits as a single int using writeInt.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    // Written as a fixed four-byte int; decode reads the same width back through make.
    out.writeInt(bits);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readInt());
  }
  public final String encodeToString()
  {
    // Hex text, so all seven days encode as "7f"; decodeFromString parses base 16 to match.
    return Integer.toHexString(bits);
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return BDaysOfWeekBits.make(Integer.parseInt(s, 16));
    }
    catch (Exception e)
    {
      // Any parse failure, including a null or empty string, is reported as an IOException with
      // the offending text.
      throw new IOException("Invalid bits: "+s);
    }
  }

  /**
   * List the short display tags of the included days within braces.
   */
  public final String toString(Context cx)
  {
    // The empty set prints "{}" here, not the "none" empty tag.
    if (bits == 0) return "{}";
    StringBuffer s = new StringBuffer();
    s.append('{');
    // Days are listed sunday first regardless of bit order, and each tag is followed by a space,
    // so the text ends with a space before the closing brace.
    if (includes(BWeekday.sunday))    { s.append(BWeekday.sunday.getShortDisplayTag(cx));    s.append(" "); }
    if (includes(BWeekday.monday))    { s.append(BWeekday.monday.getShortDisplayTag(cx));    s.append(" "); }
    if (includes(BWeekday.tuesday))   { s.append(BWeekday.tuesday.getShortDisplayTag(cx));   s.append(" "); }
    if (includes(BWeekday.wednesday)) { s.append(BWeekday.wednesday.getShortDisplayTag(cx)); s.append(" "); }
    if (includes(BWeekday.thursday))  { s.append(BWeekday.thursday.getShortDisplayTag(cx));  s.append(" "); }
    if (includes(BWeekday.friday))    { s.append(BWeekday.friday.getShortDisplayTag(cx));    s.append(" "); }
    if (includes(BWeekday.saturday))  { s.append(BWeekday.saturday.getShortDisplayTag(cx));  s.append(" "); }
    s.append('}');
    return s.toString();
  }


////////////////////////////////////////////////////////////////
// miscellaneous
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BDaysOfWeekBits(int bits)
  {
    this.bits = bits;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////
  private static BBitString.Support support = new BBitString.Support(DEFAULT);

  /**
   * Tags are registered with their masks as ordinals; this runs after DEFAULT is built, since
   * support is declared after it.
   */
  static
  {
    support.add(SUNDAY    , "sunday");
    support.add(MONDAY    , "monday");
    support.add(TUESDAY   , "tuesday");
    support.add(WEDNESDAY , "wednesday");
    support.add(THURSDAY  , "thursday");
    support.add(FRIDAY    , "friday");
    support.add(SATURDAY  , "saturday");
  }
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int bits;

}
