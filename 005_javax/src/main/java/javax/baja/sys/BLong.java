package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.baja.units.BUnit;

/**
 * BLong wraps a 64-bit long.
 */
public final class BLong
  extends BNumber
{

  /**
   * Make the long; zero gives DEFAULT.
   */
  public static final BLong make(long v)
  {
    // Zero always returns the shared DEFAULT. Other values get a new instance, so compare with
    // equals, not ==.
    if (v == 0) return DEFAULT;
    return new BLong(v);
  }

  /**
   * Make the long from its string encoding.
   */
  public static final BLong make(String s)
  {
    return make(decode(s));
  }

  private BLong(long value) { this.value = value; }

  /**
   * Keeps only the low 32 bits: 4294967297L (2^32 + 1) gives 1.
   */
  public final int getInt() { return (int)value; }

  public final long getLong() { return value; }

  /**
   * Values above 2^24 for float, or 2^53 for double, may be rounded.
   */
  public final float getFloat() { return value; }

  public final double getDouble() { return value; }

  /**
   * Folds the high and low halves together, as Long.hashCode does.
   */
  public final int hashCode() { return (int)(value ^ (value >>> 32)); }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BLong) return ((BLong)obj).value == value;
    return false;
  }

  /**
   * Compare against any BNumber by its double value.
   */
  public final int compareTo(Object obj)
  {
    if (obj instanceof BLong)
    {
      long that = ((BLong)obj).value;
      return value < that ? -1 : value == that ? 0 : 1;
    }
    // Any other number is compared by double, so a long above 2^53 can compare equal to a nearby
    // double. An object that is not a BNumber throws ClassCastException.
    double that = ((BNumber)obj).getDouble();
    return value < that ? -1 : value == that ? 0 : 1;
  }

  public final String toString(Context cx) { return toString(value, cx); }

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(value);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readLong());
  }

  public final String encodeToString()
    throws IOException
  {
    return encode(value);
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    // RuntimeException covers NumberFormatException from bad text and NullPointerException from a
    // null string. Both surface as IOException.
    try
    {
      return make(decode(s));
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid long: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  /**
   * The decimal form; the two extremes encode as "min" and "max".
   */
  public static final String encode(long v)
  {
    // "max" and "min" round-trip through decode(String). decode also accepts the plain decimal
    // form of either extreme.
    if (v == Long.MAX_VALUE) return "max";
    if (v == Long.MIN_VALUE) return "min";
    return String.valueOf(v);
  }

  /**
   * Decode the form written by encode(long). Throws
   * NumberFormatException on bad text.
   */
  public static final long decode(String s)
  {
    if (s.equals("max")) return Long.MAX_VALUE;
    if (s.equals("min")) return Long.MIN_VALUE;
    return Long.parseLong(s);
  }

  /**
   * Format using the radix, units, showUnits, showSeparators and
   * forceSign facets of the context.
   */
  public static final String toString(long v, Context cx)
  {
    // A null context gives plain decimal with no units or sign.
    if (cx == null) return String.valueOf(v);
    BFacets f = cx.getFacets();
    int radix = f.geti("radix", 10);
    BUnit units = null;
    BObject u = cx.getFacet("units");
    if (u instanceof BUnit && !((BUnit)u).isNull()) units = (BUnit)u;
    boolean showUnits = f.getb("showUnits", true);
    boolean separators = f.getb("showSeparators", false);
    boolean forcePlus = f.getb("forceSign", false);

    String s;
    // A non-decimal radix ignores showSeparators. Negatives keep a leading '-': -255 in radix 16
    // is "-ff".
    if (radix != 10) s = Long.toString(v, radix);
    else if (separators) s = new DecimalFormat("#,##0").format(v);
    else s = String.valueOf(v);
    // Only values above zero get '+'. Zero and negatives are unchanged.
    if (forcePlus && v > 0) s = "+" + s;

    if (showUnits && units != null)
    {
      // Either way the symbol is set off by one space, as in "$ 5" or "5 kW".
      if (units.getIsPrefix()) s = units.getSymbol() + ' ' + s;
      else s = s + ' ' + units.getSymbol();
    }
    return s;
  }

  public final Type getType() { return TYPE; }

  public static final BLong DEFAULT = new BLong(0);
  public static final Type TYPE = Sys.loadType(BLong.class);

  private final long value;
}
