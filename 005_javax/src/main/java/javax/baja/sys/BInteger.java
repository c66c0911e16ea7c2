package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.baja.units.BUnit;

/**
 * BInteger wraps a 32-bit int.
 */
public final class BInteger
  extends BNumber
{

  /**
   * Make the integer; zero gives DEFAULT.
   */
  public static final BInteger make(int v)
  {
    // Zero shares the DEFAULT instance.
    if (v == 0) return DEFAULT;
    return new BInteger(v);
  }

  /**
   * Make the integer from its string encoding.
   */
  public static final BInteger make(String s)
  {
    return make(decode(s));
  }

  private BInteger(int value) { this.value = value; }

  public final int getInt() { return value; }

  public final long getLong() { return value; }

  public final float getFloat() { return value; }

  public final double getDouble() { return value; }

  public final int hashCode() { return value; }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BInteger) return ((BInteger)obj).value == value;
    return false;
  }

  /**
   * Compare against any BNumber by its double value.
   */
  public final int compareTo(Object obj)
  {
    // Two integers compare as ints. Any other number compares by double, which holds every int
    // exactly.
    if (obj instanceof BInteger)
    {
      int that = ((BInteger)obj).value;
      return value < that ? -1 : value == that ? 0 : 1;
    }
    // A non-BNumber argument throws ClassCastException.
    double that = ((BNumber)obj).getDouble();
    return value < that ? -1 : value == that ? 0 : 1;
  }

  public final String toString(Context cx) { return toString(value, cx); }

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(value);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readInt());
  }

  public final String encodeToString()
    throws IOException
  {
    return encode(value);
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(decode(s));
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid integer: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  /**
   * The decimal form; the two extremes encode as "min" and "max".
   */
  public static final String encode(int v)
  {
    // The extremes are written as tokens, so MAX encodes as "max".
    if (v == Integer.MAX_VALUE) return "max";
    if (v == Integer.MIN_VALUE) return "min";
    return String.valueOf(v);
  }

  /**
   * Decode the form written by encode(int). Throws
   * NumberFormatException on bad text.
   */
  public static final int decode(String s)
  {
    if (s.equals("max")) return Integer.MAX_VALUE;
    if (s.equals("min")) return Integer.MIN_VALUE;
    // The plain decimal forms of the extremes still decode, so "2147483647" and "max" give the
    // same value.
    return Integer.parseInt(s);
  }

  /**
   * Format using the radix, units, showUnits, showSeparators and
   * forceSign facets of the context.
   */
  public static final String toString(int v, Context cx)
  {
    // Without a context the plain decimal form is used and no facets apply.
    if (cx == null) return String.valueOf(v);
    BFacets f = cx.getFacets();
    int radix = f.geti("radix", 10);
    BUnit units = null;
    BObject u = cx.getFacet("units");
    // A units facet that is not a BUnit, or is the null unit, shows no units.
    if (u instanceof BUnit && !((BUnit)u).isNull()) units = (BUnit)u;
    boolean showUnits = f.getb("showUnits", true);
    boolean separators = f.getb("showSeparators", false);
    boolean forcePlus = f.getb("forceSign", false);

    String s;
    // A non-decimal radix ignores showSeparators and keeps the minus sign, so -255 in radix 16
    // gives "-ff". In radix 10 with separators, 1234567 gives "1,234,567" under an English default
    // locale.
    if (radix != 10) s = Integer.toString(v, radix);
    else if (separators) s = new DecimalFormat("#,##0").format(v);
    else s = String.valueOf(v);
    // forceSign marks positive values only; zero and negative values are unchanged.
    if (forcePlus && v > 0) s = "+" + s;

    if (showUnits && units != null)
    {
      // Prefix units go before the number and others after it, with a space between either way.
      if (units.getIsPrefix()) s = units.getSymbol() + ' ' + s;
      else s = s + ' ' + units.getSymbol();
    }
    return s;
  }

  public final Type getType() { return TYPE; }

  public static final BInteger DEFAULT = new BInteger(0);

  /** The largest integer. */
  public static final BInteger MAX = new BInteger(Integer.MAX_VALUE);
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int value;
}
