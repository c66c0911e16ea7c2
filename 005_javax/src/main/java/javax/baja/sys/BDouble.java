package javax.baja.sys;

import com.tridium.sys.Nre;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;

import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;

/**
 * A general purpose 64-bit double precision floating point
 * with formatting and unit conversion.
 *
 */
public final class BDouble extends BNumber
{
  private BDouble(double value) { this.value = value; }

  public int getInt() { return(int)value; }

  public float getFloat() { return(float)value; }

  public long getLong() { return(long)value; }

  public double getDouble() { return value; }

  public int hashCode()
  {
    long v = Double.doubleToLongBits(value);
    // Folds the high and low 32 bits together, the same mixing Double.hashCode uses, so equal bit
    // patterns always hash alike.
    return (int)(v ^ (v >>> 32));
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BDouble)
    {
      double that = ((BDouble)obj).value;
      // Uses ==, so 0.0 and -0.0 are equal here even though their bits and hash codes differ.
      if (that == value) return true;
      // If both NaNs, then they are the same.
      if (Double.isNaN(that) && Double.isNaN(value)) return true;
    }
    return false;
  }

  /**
   * A fast primitive equality check.
   */
  public static boolean equals(double left, double right)
  {
    // NaN never equals itself under ==, so the NaN check below is what makes two NaNs count as
    // equal.
    if (left == right) return true;
    // If both NaNs, then they are the same.
    if (Double.isNaN(left) && Double.isNaN(right)) return true;
    return false;
  }

  public int compareTo(Object obj)
  {
    double v1 = value;
    // Compares against any BNumber through getDouble(); a NaN always ranks above a non-NaN value,
    // in either order.
    double v2 = ((BNumber)obj).getDouble();

    if (v1 == v2) return 0;
    if (Double.isNaN(v1) && Double.isNaN(v2)) return 0;
    if (Double.isNaN(v2)) return -1;
    return (v1 < v2) ? -1 : +1;
  }

  public String toString(Context cx) { return toString(value, cx); }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeDouble(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readDouble());
  }

  public String encodeToString()
    throws IOException
  {
    return encode(value);
  }

  public BObject decodeFromString(String str)
    throws IOException
  {
    try
    {
      return make(str);
    }
    catch(RuntimeException e)
    {
      throw new IOException("Invalid double: " + str + "\n" + e.toString());
    }
  }

  /**
   * Make the double.
   */
  public static final BDouble make(double v)
  {
    // Zero, the infinities and NaN map to shared instances. Note that -0.0 == 0.0, so make(-0.0)
    // returns DEFAULT and the sign of zero is lost.
    if (v == 0.0) return DEFAULT;
    if (v == Double.NEGATIVE_INFINITY)
    {
      return NEGATIVE_INFINITY;
    }
    if (v == Double.POSITIVE_INFINITY)
    {
      return POSITIVE_INFINITY;
    }
    if (Double.isNaN(v))
    {
      return NaN;
    }

    return new BDouble(v);
  }

  /**
   * Make the double.
   */
  public static final BDouble make(String v) { return make(decode(v)); }

  /**
   * The special values use the same tokens that decode(String) accepts, so encode and decode
   * round-trip.
   */
  public static final String encode(double v)
  {
    if (v == Double.POSITIVE_INFINITY)
    {
      return "+inf";
    }
    if (v == Double.NEGATIVE_INFINITY)
    {
      return "-inf";
    }
    if (Double.isNaN(v))
    {
      return "nan";
    }
    return String.valueOf(v);
  }

  public static final double decode(String str)
  {
    if (str.equals("+inf")) return Double.POSITIVE_INFINITY;
    if (str.equals("-inf")) return Double.NEGATIVE_INFINITY;
    if (str.equals("nan")) return Double.NaN;
    try
    {
      // The plain Java parse runs first. The scientific and per-locale fallbacks run only when it
      // fails.
      return Double.parseDouble(str); // throws exception if not valid
    }
    catch(Exception e)
    {
      try
      {
        ParsePosition pos = new ParsePosition(0);
        Number v = ((DecimalFormat)fSN.clone()).parse(str, pos);
        if (v != null && pos.getIndex() == str.length()) return v.doubleValue();
        // A parse that stops short of the end of the string means the text did not fully match the
        // non-localized scientific pattern, so every available locale is tried with the same
        // pattern.
        if (pos.getIndex() != str.length())
        {
          System.out.println("WARNING: BDouble '" + str + "' appears to have a localized encoding. Will try localized decode:");
          Locale[] avail = DecimalFormat.getAvailableLocales();
          for (int i = 0; i < avail.length; i++)
          {
            pos.setIndex(0);
            DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(avail[i]);
            df.applyPattern(fSN.toPattern());
            System.out.print("  Trying locale: " + avail[i].getCountry() + " ("+avail[i].getDisplayCountry()+") - " + df.toLocalizedPattern());
            v = df.parse(str, pos);
            if (pos.getIndex() == str.length())
            {
              System.out.println(" Success!");
              return v.doubleValue();
            }
            System.out.println(" Failed.");
          }
        }
      }
      catch(Exception e2) { e.printStackTrace(); }

      // This is reached when no parse consumed the whole string. An unconsumed tail also ends
      // here, even when the fSN parse read a leading number.
      throw new IllegalStateException("Unable to decode BDouble: " + str);
    }
  }

  /**
   * Stringize the value according to the context
   */
  public static final String toString(double v, Context cx)
  {
    int precision     = 2;
    BUnit units       = null;
    int radix         = 10;
    // The default unit conversion comes from Nre and can be overridden by the "unitConversion"
    // facet.
    int unitConversion = Nre.unitConversion;
    boolean showUnits      = true;
    boolean separators     = false;
    boolean forcePlus      = false;

    if (cx != null)
    {
      BNumber n = (BNumber)cx.getFacet("precision");
      if (n != null) precision = n.getInt();

      units = (BUnit)cx.getFacet("units");
      // A null-valued unit counts as having no unit, so no prefix, suffix or conversion is
      // applied.
      if ((units != null) && units.isNull()) units = null;

      n = (BNumber)cx.getFacet("radix");
      if (n != null) radix = n.getInt();

      unitConversion = cx.getFacets().geti("unitConversion", unitConversion);
      showUnits = cx.getFacets().getb("showUnits", showUnits);
      separators = cx.getFacets().getb("showSeparators", separators);
      forcePlus = cx.getFacets().getb("forceSign", forcePlus);
    }

    // do any unit conversion required
    if ((unitConversion != 0) && (units != null))
    {
      BUnitConversion conv = BUnitConversion.make(unitConversion);
      BUnit desiredUnit = conv.getDesiredUnit(units);
      // The value is converted only when the desired unit differs by identity, and units is then
      // replaced so the displayed symbol matches the converted value.
      if (desiredUnit != units)
      {
        v = units.convertTo(desiredUnit, v);
        units = desiredUnit;
      }
    }

    // determine if we need a plus sign
    String plusSign = "";
    // A plus sign is added only for strictly positive values, never for zero or NaN.
    if (forcePlus && (v > 0.0))
      plusSign = "+";

    // optional unit prefix
    String s = plusSign;
    if (showUnits && (units != null) && units.getIsPrefix())
      s = s + units.getSymbol() + ' ';

    // convert number to string

    if (radix != 10)
    {
      // Non-decimal radixes truncate to int and replace s outright, which drops any plus sign or
      // prefix built so far. For example, 255.9 in radix 16 gives "ff".
      if (radix == 2) s = Integer.toBinaryString((int)v);
      else if (radix == 8) s = Integer.toOctalString((int)v);
      else if (radix == 16) s = Integer.toHexString((int)v);
      else {
        s = Integer.toString((int)v, radix);
      }

    }
    else
    {
      // These assignments also replace s rather than append to it, so the sign and prefix are not
      // shown for infinities or NaN.
      if (v == Double.POSITIVE_INFINITY) { s = "+inf"; }
      else if (v == Double.NEGATIVE_INFINITY) { s = "-inf"; }
      else if (Double.isNaN(v)) { s = "nan"; }
      else if (Math.IEEEremainder(v, 1.0) == 0.0)
      {
        // it's a whole number
        if ((long)Math.abs(v) >= MAX_LONG_PREC)
          s = s + ((DecimalFormat)fSN.clone()).format(v);   // if beyond long precision, use scientific format
        else
          s = s + getFormatter(precision, separators).format(v);
      }
      else
      {
        s = s + getFormatter(precision, separators).format(v);
      }
    }

    // postfix units if any
    if (showUnits && (units != null) && !units.getIsPrefix())
      s = s + ' ' + units.getSymbol();

    return s;
  }

  //get (and create) a formatter of the required precision
  static final synchronized DecimalFormat getFormatter(int precision, boolean separators)
  {
    // The key joins precision and flag, for example 2 and true give "2true". The cache is shared,
    // so access is synchronized and each caller gets its own copy, as DecimalFormat instances are
    // not thread-safe.
    String key = "" + precision + separators;
    DecimalFormat df = (DecimalFormat)formatters.get(key);
    if (df == null)
    {
      StringBuffer pattern = new StringBuffer(16);
      if (separators)
        pattern.append("#,##0");
      else
        pattern.append("#0");

      // A precision of 0 or less gives a pattern with no decimal point. Precision 3 without
      // separators gives "#0.000".
      if (precision > 0)
      {
        pattern.append('.');
        for (int i=0; i<precision; i++)
          pattern.append('0');
      }
      df = new DecimalFormat(pattern.toString());
      formatters.put(key, df);
    }
    return (DecimalFormat)df.clone();
  }

  /**
   * Type for BDouble instances
   */
  public final Type getType() { return TYPE; }

  public static final BDouble POSITIVE_INFINITY = new BDouble(Double.POSITIVE_INFINITY);
  public static final BDouble NEGATIVE_INFINITY = new BDouble(Double.NEGATIVE_INFINITY);
  public static final BDouble NaN = new BDouble(Double.NaN);
  public static final BDouble DEFAULT = new BDouble(0.0);
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private static HashMap formatters = new HashMap(); //key:(precision+separators), value:Format
  /**
   * Uses up to 15 fraction digits in scientific form. It is used for huge whole numbers and as the
   * template pattern for localized decoding.
   */
  private static DecimalFormat fSN = new DecimalFormat("0.###############E0");
  // How big can a double get before it looses its accuracy of counting by ones.  Attempting to
  // format the value as a whole number then gives weird results.  Need to use scientific notation.
  private final static long MAX_LONG_PREC = 1L << 53;
  private double value;
}
