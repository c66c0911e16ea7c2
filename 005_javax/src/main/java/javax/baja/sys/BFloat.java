package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BFloat wraps a 32-bit float. Formatting follows BDouble.
 */
public final class BFloat
  extends BNumber
{

  /**
   * Make the float; zero gives DEFAULT and NaN gives the shared NaN.
   */
  public static final BFloat make(float v)
  {
    // -0.0f == 0.0f, so negative zero also collapses to DEFAULT and loses its sign.
    if (v == 0.0f) return DEFAULT;
    // NaN needs isNaN because NaN == NaN is false.
    if (Float.isNaN(v)) return NaN;
    if (v == Float.POSITIVE_INFINITY) return POSITIVE_INFINITY;
    if (v == Float.NEGATIVE_INFINITY) return NEGATIVE_INFINITY;
    return new BFloat(v);
  }

  /**
   * Make the float from its string encoding.
   */
  public static final BFloat make(String s)
  {
    return make(decode(s));
  }

  private BFloat(float value) { this.value = value; }

  /**
   * Java casts NaN to 0 and clamps out-of-range values to the extreme, so 3e10f gives
   * Integer.MAX_VALUE.
   */
  public final int getInt() { return (int)value; }

  public final long getLong() { return (long)value; }

  public final float getFloat() { return value; }

  public final double getDouble() { return value; }

  /**
   * floatToIntBits gives every NaN the same bits, matching equals, which counts NaNs as equal.
   */
  public final int hashCode() { return Float.floatToIntBits(value); }

  /**
   * Equal by ==, and two NaNs are equal.
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BFloat) return equals(((BFloat)obj).value, value);
    return false;
  }

  /**
   * A fast primitive equality check which counts two NaNs as equal.
   */
  public static boolean equals(float left, float right)
  {
    if (left == right) return true;
    return Float.isNaN(left) && Float.isNaN(right);
  }

  /**
   * Compare against any BNumber by its double value; NaN equals NaN.
   */
  public final int compareTo(Object obj)
  {
    double v1 = value;
    // A non-BNumber argument throws ClassCastException.
    double v2 = ((BNumber)obj).getDouble();
    if (v1 == v2) return 0;
    // NaN equals NaN and ranks above every number: a NaN v2 gives -1, and a NaN v1 falls through
    // to +1 because v1 < v2 is false.
    if (Double.isNaN(v1) && Double.isNaN(v2)) return 0;
    if (Double.isNaN(v2)) return -1;
    return (v1 < v2) ? -1 : +1;
  }

  public final String toString(Context cx) { return toString(value, cx); }

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeFloat(value);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readFloat());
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
      // The NumberFormatException from parseFloat and the NullPointerException from a null string
      // both become IOException.
      return make(decode(s));
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid float: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  /**
   * The special values use the same tokens as BDouble: "+inf", "-inf", "nan".
   */
  public static final String encode(float v)
  {
    if (v == Float.POSITIVE_INFINITY) return "+inf";
    if (v == Float.NEGATIVE_INFINITY) return "-inf";
    if (Float.isNaN(v)) return "nan";
    return String.valueOf(v);
  }

  public static final float decode(String s)
  {
    if (s.equals("+inf")) return Float.POSITIVE_INFINITY;
    if (s.equals("-inf")) return Float.NEGATIVE_INFINITY;
    if (s.equals("nan")) return Float.NaN;
    // Float.parseFloat also takes Java's own forms such as "NaN" and "Infinity", so decode accepts
    // more than encode writes.
    return Float.parseFloat(s);
  }

  /**
   * Format as BDouble.toString(double, Context) does.
   */
  public static final String toString(float v, Context cx)
  {
    // The float is widened to double first, so 0.1f arrives as 0.10000000149011612 and the digits
    // shown depend on the formatting in BDouble.
    return BDouble.toString(v, cx);
  }

  public final Type getType() { return TYPE; }

  public static final BFloat DEFAULT = new BFloat(0.0f);
  public static final BFloat NaN = new BFloat(Float.NaN);
  public static final BFloat POSITIVE_INFINITY = new BFloat(Float.POSITIVE_INFINITY);
  public static final BFloat NEGATIVE_INFINITY = new BFloat(Float.NEGATIVE_INFINITY);
  public static final Type TYPE = Sys.loadType(BFloat.class);

  private final float value;
}
