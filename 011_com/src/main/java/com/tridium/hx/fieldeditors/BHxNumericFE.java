/*
 * Renders, refreshes and parses a numeric value in an hx web form for BFloat, BDouble, BInteger
 * and BLong values. write, update and save each pick a Parser subclass from the runtime class of
 * op.get(). The Parser constructor reads the op's facets (showSeparators, precision, units,
 * unitConversion, min, max, radix) to build a DecimalFormat, the unit symbol text and the range
 * text. write emits a text input framed by that text, update emits script that refreshes a
 * read-only input, and save range-checks the submitted "value" field and converts it back to the
 * stored units. Formats come from a cache on the singleton that all parsers share.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.sys.Nre;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;
import javax.baja.workbench.CannotSaveException;

/**
 * BHxNumericFE implements the numeric field editor for hx views.
 * This field editor supports the BFloat, BDouble, BInteger, and BLong types.
 *
 */
public class BHxNumericFE
  extends BHxFieldEditor
{
  /**
   * The singleton instance of this class.
   */
  public static final BHxNumericFE INSTANCE = new BHxNumericFE();
  
  /**
   * Type for this Object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxNumericFE.class);
  
  /* ---------------------------------------------------------------------------
  / Servlet
  / --------------------------------------------------------------------------- */
  
  /**
   * Write the html to the output stream.
   */
  public void write(HxOp op)
    throws Exception
  {
    // The value must be a BNumber; only the four classes tested below get a parser, and any other
    // number ends in the IllegalStateException.
    BNumber num = (BNumber)op.get();
    HtmlWriter out = op.getHtmlWriter();

    Parser f;
    if      (num instanceof BFloat)    f = new FloatParser(op);
    else if (num instanceof BInteger)  f = new IntegerParser(op);
    else if (num instanceof BLong)     f = new LongParser(op);
    else if (num instanceof BDouble)   f = new DoubleParser(op);
    else throw new IllegalStateException("Should never get here!");

    // start wrapper
    out.w("<span style='white-space:nowrap;'>");
    
    // write pre-metadata
    out.safe(f.formatPreMeta());
    
    //
    out.w("<input type='text' size='10'");
    // A read-only input is the only kind that update later rewrites from script.
    if (!op.canWrite()) out.w(" readonly='readonly'");
    // name and id both use the scoped key "value": save reads it back through getFormValue, and
    // update finds it through getElementById.
    out.w(" ").attr("name",  op.scope("value"));
    out.w(" ").attr("id",    op.scope("value"));
    // formatValue applies unit conversion and the special tokens, so a float holding positive
    // infinity shows as "+inf".
    out.w(" ").attr("value", f.formatValue(num));
    out.w("/>");
    
    // write post-metadata
    out.safe(f.formatPostMeta());
    
    // end wrapper
    out.w("</span>");
   }
  
  /**
   * Write javascript to update value.
   */
  public void update(HxOp op) throws Exception
  {    
    HtmlWriter out = op.getHtmlWriter();

    // Writable editors get no script, so a refresh never replaces text the user may be editing.
    if (!op.canWrite())
    {
      BNumber num = (BNumber)op.get();
      Parser f;
      if      (num instanceof BFloat)    f = new FloatParser(op);
      else if (num instanceof BInteger)  f = new IntegerParser(op);
      else if (num instanceof BLong)     f = new LongParser(op);
      else if (num instanceof BDouble)   f = new DoubleParser(op);
      else throw new IllegalStateException("Should never get here!");
      
      String v = f.formatValue(num);

      // The field is assigned only when its text differs from the freshly formatted value.
      out.w("var editor_value='").w(v).w("';");
      out.w("if(document.getElementById('").w(op.scope("value")).w("').value!=editor_value) {");
      out.w("document.getElementById('").w(op.scope("value")).w("').value=editor_value;}");
    }
  }
  
  /**
   * Parse the submitted form value into a new number.
   */
  public BObject save(HxOp op) throws Exception
  {
    // Parsing, range checking and unit conversion all happen in the parser's parse, which reports
    // bad input as CannotSaveException.
    String v = op.getFormValue("value");
    BObject x = op.get();

    Parser f;
    if      (x instanceof BFloat)    f = new FloatParser(op);
    else if (x instanceof BInteger)  f = new IntegerParser(op);
    else if (x instanceof BLong)     f = new LongParser(op);
    else if (x instanceof BDouble)   f = new DoubleParser(op);
    else throw new IllegalStateException("Should never get here!");

    return f.parse(v);
  }

  /**
   * Make or lookup a decimal format.
   */
  synchronized DecimalFormat getFormat(int prec, boolean showSeparators)
  {
    // The key joins precision and flag, so precision 2 with separators becomes "2true".
    String key = new StringBuffer().append(prec).append(showSeparators).toString();
    DecimalFormat f = (DecimalFormat)formatters.get(key);
    if (f == null)
    {
      StringBuffer s = new StringBuffer(16);
      // Precision 2 with separators yields "#,##0.00"; precision 0 without separators yields "#0".
      if (showSeparators) s.append("#,##0"); else s.append("#0");
      if (prec > 0)
      {
        s.append('.');
        for (int i=0; i<prec; ++i)
          s.append('0');
      }
      f = new DecimalFormat(s.toString());
      // The cache is a map shared by the singleton, so access is synchronized and each caller
      // receives its own copy of the cached DecimalFormat.
      formatters.put(key, f);
    }
    return (DecimalFormat)f.clone();
  }
  
  /**
   * Abstract base for both float and int parser.
   */
  public abstract class Parser
  {
    /**
     * The type limits act as sentinels: a value equal to them is shown as -inf/+inf or min/max,
     * and min/max facets equal to them mean no range is shown.
     */
    public abstract double getTypeMin();
    public abstract double getTypeMax();
    public abstract BValue parse(String in) throws CannotSaveException;

    public String formatPostMeta() { return postmeta; }
    public String formatPreMeta()  { return premeta; }
    /**
     * Real parsers read through getDouble; IntParser overrides this to read through getLong.
     */
    public String formatValue(BObject obj) { return formatValue(((BNumber)obj).getDouble()); }
    public String formatValue(double v)
    {
      // Values are stored in realUnits but shown in displayUnits; the units are compared by
      // identity, so identical units skip conversion.
      if (displayUnits != realUnits)
        v = realUnits.convertTo(displayUnits, v);
      
      if (v == getTypeMin()) return "-inf";
      if (v == getTypeMax()) return "+inf";
      if (Double.isNaN(v))   return "nan";
      // Whole numbers at or above 2^53 use the scientific pattern, so 1e20 prints as "1E20".
      // Fractions go through format and are rounded to the precision, so 3.14159 at precision 2
      // prints as "3.14".
      if (Math.IEEEremainder(v, 1.0) == 0.0)
      {
        if ((long)Math.abs(v) >= MAX_LONG_PREC)
          return ((DecimalFormat)fSN.clone()).format(v);
        else
          return format.format(v);
      }
      return format.format(v);
    }

    /**
     * Order matters here, because the range text at the end calls formatValue. That call needs
     * format, realUnits and displayUnits to be set already.
     */
    public Parser(HxOp op)
    {
      showSeparators = op.getFacets().getb("showSeparators", false);
      format = owner.getFormat(getPrecision(op), showSeparators);
      // A units facet holding the null unit is treated as having no units.
      realUnits = (BUnit)op.getFacet("units");
      if (realUnits != null && realUnits.isNull()) realUnits = null;
      
      // best defaults
      BFacets facets = op.getFacets();
      // Facet limits are read as float and then widened; without a facet, the type's own limits
      // apply.
      BNumber fmin = (BNumber)op.getFacet("min");
      if (fmin == null) min = getTypeMin();
      else min = fmin.getFloat();

      BNumber fmax = (BNumber)op.getFacet("max");
      if (fmax == null) max = getTypeMax();
      else max = fmax.getFloat();
      
      // The unitConversion facet falls back to Nre.unitConversion; 0 disables conversion.
      int convType = facets.geti("unitConversion", Nre.unitConversion);
      prec = facets.geti("precision", 2);    
      
      displayUnits = realUnits;
      if (convType != 0 && realUnits != null)
      {
        BUnitConversion uc = BUnitConversion.make(convType);
        displayUnits = uc.getDesiredUnit(realUnits);
      }
      premeta = "";
      postmeta = "";
      // A prefix unit symbol goes before the input; any other symbol goes after it, with a leading
      // space.
      if (displayUnits != null)
      {
        if (displayUnits.getIsPrefix())
          premeta = new StringBuffer(" ").append(displayUnits.getSymbol()).append(' ').toString();
        else
          postmeta = new StringBuffer(" ").append(displayUnits.getSymbol()).toString();
      }
      
      // Range text appears only when a facet narrows the limits. For example, min 0 and max 100 at
      // precision 2 with no units give postmeta " [0.00 - 100.00]", expressed in display units.
      if (min != getTypeMin() || max != getTypeMax())
      {
        range = new StringBuffer("[")
          .append(formatValue(min))
          .append(" - ")
          .append(formatValue(max))
          .append(']')
          .toString();
        postmeta = new StringBuffer().append(postmeta).append(' ').append(range).toString();
      }
    }
    
    protected abstract int getPrecision(HxOp op);

    protected int prec;
    protected double min;
    protected double max;
    protected DecimalFormat format;
    protected String range;
    protected String premeta;
    protected String postmeta;
    protected boolean showSeparators;
    
    protected BUnit realUnits;
    protected BUnit displayUnits;
    
    /**
     * Gives inner parsers access to the enclosing singleton's synchronized format cache.
     */
    final BHxNumericFE owner = BHxNumericFE.this;
  }
  
  /**
   * Parser for float.
   */
  public class FloatParser extends RealParser
  {
    public double getTypeMin() { return (double)Float.NEGATIVE_INFINITY; }
    public double getTypeMax() { return (double)Float.POSITIVE_INFINITY; }
    /**
     * The double result is narrowed to float here.
     */
    public BValue make(double v) { return BFloat.make((float)v); }
    public FloatParser(HxOp op) { super(op); }
  }
  
  /**
   * Parser for double.
   */
  public class DoubleParser extends RealParser
  {
    public double getTypeMin() { return Double.NEGATIVE_INFINITY; }
    public double getTypeMax() { return Double.POSITIVE_INFINITY; }
    public BValue make(double v) { return BDouble.make(v); }
    public DoubleParser(HxOp op) { super(op); }
  }
  
  /**
   * Parser for an real number.
   */
  abstract public class RealParser extends Parser
  {
    public abstract BValue make(double d);

    protected int getPrecision(HxOp op)
    {
      return op.getFacets().geti("precision", 2);
    }

    public BValue parse(String in) throws CannotSaveException
    {
      double val;
      // Lowercasing lets "-INF", "+Inf" and "NaN" match the special tokens.
      String low = TextUtil.toLowerCase(in);
      try
      {
        if      (low.equals("-inf")) val = getTypeMin();
        else if (low.equals("+inf")) val = getTypeMax();
        else if (low.equals("nan"))  val = Double.NaN;
        else if (low.indexOf('e') != -1)
        {
          // scientific notation; the format expects an upper case exponent
          val = ((DecimalFormat)fSN.clone()).parse(TextUtil.toUpperCase(low)).doubleValue();
        }
        else
        {
          // DecimalFormat.parse reads the longest numeric prefix, so "12abc" yields 12, and the
          // result is not rounded to the precision.
          val = format.parse(low).doubleValue();
        }
      }
      catch(NumberFormatException e)
      {
        // Every parse failure, including runtime errors, is reported to the caller as
        // CannotSaveException.
        throw new CannotSaveException("Invalid format: "+e.getMessage());
      }
      catch(ParseException e)
      {
        throw new CannotSaveException("Invalid format: "+e.getMessage());
      }
      catch(RuntimeException e)
      {
        throw new CannotSaveException("Invalid format: "+low);
      }

      // check range
      double tmin = min, tmax = max;
      // The limits are stored in real units while the input is in display units, so the limits are
      // converted before comparing.
      if (displayUnits != realUnits)
      {
        tmin = realUnits.convertTo(displayUnits, min);
        tmax = realUnits.convertTo(displayUnits, max);
      }
      // NaN fails both comparisons, so "nan" passes the range check.
      if (val < tmin)
        throw new CannotSaveException(""+val+" < "+tmin+' '+range);
      if (val > tmax)
        throw new CannotSaveException(""+val+" > "+tmax+' '+range);

      // handle unit conversion
      if (realUnits != displayUnits)
        val = displayUnits.convertTo(realUnits, val);

      // return result
      return make(val);
    }
    
    public RealParser(HxOp op) { super(op); }
  }

  /**
   * Abstract Parser for an integer or long.
   */
  abstract public class IntParser extends Parser
  {
    public abstract BValue make(long v);
    public abstract String formatValue(long v);

    protected int getPrecision(HxOp op)
    {
      return 0;
    }

    /**
     * Integer values are read through getLong, so any fraction is dropped.
     */
    public String formatValue(BObject op) { return formatValue(((BNumber)op).getLong()); }
    public BValue parse(String in) throws CannotSaveException
    {
      long val;
      try
      {
        // Only the exact lowercase words "min" and "max" map to the type limits, matching what the
        // subclasses' formatValue emits.
        if (in.equals("min")) val = (long)getTypeMin();
        else if (in.equals("max")) val = (long)getTypeMax();
        else if (radix != 10)
        {
          // For IntegerParser, values from 0x80000000 to 0xffffffff fold to negative ints, so
          // "ffffffff" in radix 16 gives 4294967295 and then -1. This matches the masked output of
          // IntegerParser.formatValue.
          val = Long.parseLong(in, radix);
          if (this instanceof IntegerParser && val > Integer.MAX_VALUE && val <= 0xffffffffL)
            val = (int)val;
        }
        else if(showSeparators)
          val = format.parse(in).longValue();
        else
          val = Long.parseLong(in);
      }
      catch(Exception e)
      {
        // Any failure, such as "12.5" reaching Long.parseLong, becomes CannotSaveException.
        e.printStackTrace();
        throw new CannotSaveException("Invalid format: "+in);
      }

      // check range
      long tmin = (long)min, tmax = (long)max;
      // Converted limits are rounded to whole numbers before comparing.
      if (displayUnits != realUnits)
      {
        tmin = Math.round(realUnits.convertTo(displayUnits, min));
        tmax = Math.round(realUnits.convertTo(displayUnits, max));
      }
      if (val < tmin) throw new CannotSaveException(""+val+" < "+tmin+' '+range);
      if (val > tmax) throw new CannotSaveException(""+val+" > "+tmax+' '+range);

      // handle unit conversion
      if (realUnits != displayUnits)
        val = Math.round(displayUnits.convertTo(realUnits, val));

      // IntegerParser.make narrows with an int cast, so only the range check keeps values within
      // int limits.
      return make(val);
    }

    public IntParser(HxOp op) { super(op);
      // radix is assigned after the Parser constructor has run, and defaults to 10 when no facet
      // is set.
      BInteger fradix = (BInteger)op.getFacet("radix");
      if (fradix == null) radix = 10;
      else radix = fradix.getInt();
    }
    
    protected int radix;
  }
  
  public class IntegerParser extends IntParser
  {
    public double getTypeMin() { return (double)Integer.MIN_VALUE; }
    public double getTypeMax() { return (double)Integer.MAX_VALUE; }
    public BValue make(long v) { return BInteger.make((int)v); }

    public String formatValue(long v)
    {
      // The converted value is truncated by the cast here, while LongParser rounds it.
      if (displayUnits != realUnits)
        v = (long)realUnits.convertTo(displayUnits, (double)v);
      
      if (v == getTypeMin()) return "min";
      if (v == getTypeMax()) return "max";
      
      // In decimal, separators come from the precision-0 format; for example, 1234567 shows as
      // "1,234,567".
      if (radix == 10)
        return showSeparators ? format.format(v) : Long.toString(v);

      // hack to format negative integers in displayaskHex mode..
      return Long.toString(v&0xffffffffL, radix);
    }

    public IntegerParser(HxOp op) { super(op); }
  }
  
  public class LongParser extends IntParser
  {
    public double getTypeMin() { return (double)Long.MIN_VALUE; }
    public double getTypeMax() { return (double)Long.MAX_VALUE; }
    public BValue make(long v) { return BLong.make(v); }

    public String formatValue(long v)
    {
      // Conversion is rounded here, unlike the truncating cast in IntegerParser.
      if (displayUnits != realUnits)
        v = Math.round(realUnits.convertTo(displayUnits, (double)v));

      if (v == getTypeMin()) return "min";
      if (v == getTypeMax()) return "max";
      if (radix == 10)
        return showSeparators ? format.format(v) : Long.toString(v);

      // Negative longs keep a minus sign, so -1 in radix 16 prints as "-1", which Long.parseLong
      // reads back.
      return Long.toString(v, radix);
    }

    public LongParser(HxOp op) { super(op); }
  }

  /* ---------------------------------------------------------------------------
  / Construct
  / --------------------------------------------------------------------------- */

  /**
   * Initialize formatters table.
   */
  private final void initFormatters()
  {
    // Maps keys such as "2true" to the DecimalFormat built for that precision and separator
    // setting.
    formatters = new HashMap();
  }
  
  /**
   * Constructor
   */
  protected BHxNumericFE()
  {
    initFormatters();
  }
  
  /* ---------------------------------------------------------------------------
  / Fields
  / --------------------------------------------------------------------------- */
  
  private static DecimalFormat fSN = new DecimalFormat("0.###############E0");
  /**
   * 2^53 is 9007199254740992, the point beyond which doubles cannot represent every whole number.
   */
  private static final long MAX_LONG_PREC = 1L << 53; // max double without loss in prec
  
  /**
   * Read and written only inside the synchronized getFormat.
   */
  HashMap formatters;
}
