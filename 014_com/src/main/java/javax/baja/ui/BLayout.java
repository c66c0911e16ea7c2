/*
 * Holds a panel layout as x, y, width and height values, each paired with a unit code: absolute or
 * percent for x and y, and additionally preferred for width and height. Layouts are built by the
 * numeric factories, which check the units, or by parsing a comma-separated text form.
 * encodeToString writes that same text form and caches it, and the stream encode and decode wrap
 * it in UTF, so both serialization paths share one format. Parsing "fill" returns the shared FILL
 * instance.
 */
package javax.baja.ui;

import com.tridium.gx.parser.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLayout defines the parameters for a panel's bounds.
 *
 */
public final class BLayout
    extends BSimple
{

 ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * Make a BLayout instance.
   */
  public static BLayout make(double x, int xUnit,
                             double y, int yUnit,
                             double w, int wUnit,
                             double h, int hUnit)
  {
    // PREF is accepted only for width and height, so passing PREF as xUnit or yUnit throws.
    if (!isXY(xUnit) || !isXY(yUnit) || !isWH(wUnit) || !isWH(hUnit))
      throw new IllegalArgumentException();

    BLayout result = new BLayout();
    result.x = x;
    result.y = y;
    result.w = w;
    result.h = h;
    result.xUnit = xUnit;
    result.yUnit = yUnit;
    result.wUnit = wUnit;
    result.hUnit = hUnit;
    return result;
  }

  /**
   * Make a BLayout with absolute units.
   */
  public static BLayout makeAbs(double x, double y, double w, double h)
  {
    return make(x, ABS, y, ABS, w, ABS, h, ABS);
  }

  /**
   * Predicate for a valid x or y unit.
   */
  static boolean isXY(int unit)
  {
    return unit==ABS || unit==PERCENT;
  }

  /**
   * Predicate for a valid width or height unit.
   */
  static boolean isWH(int unit)
  {
    return unit==ABS || unit==PERCENT || unit==PREF;
  }

  /**
   * Construct from client serialized representation.
   */
  public static BLayout make(String s)
  {
    try
    {
      Parser p = new Parser(s);
      // When the first token is the identifier "fill", this fresh layout is discarded and the
      // shared FILL constant is returned instead.
      BLayout r = new BLayout();

      // handle special "fill" case
      if (p.cur.id("fill")) return FILL;

      // x
      r.x = p.cur.num;
      // The value is read from the current token before its kind is tested; a token that is
      // neither a plain number nor a "%" dimension throws and ends in the catch below.
      if (p.cur.num()) r.xUnit = ABS;
      else if (p.cur.dimen("%")) r.xUnit = PERCENT;
      else throw new Exception();
      p.consume();

      p.match(2);

      // y
      r.y = p.cur.num;
      if (p.cur.num()) r.yUnit = ABS;
      else if (p.cur.dimen("%")) r.yUnit = PERCENT;
      else throw new Exception();
      p.consume();

      p.match(2);

      // width
      r.w = p.cur.num;
      // Width also accepts the identifier "pref"; w is still assigned from that token's num.
      if (p.cur.num()) r.wUnit = ABS;
      else if (p.cur.dimen("%")) r.wUnit = PERCENT;
      else if (p.cur.id("pref")) r.wUnit = PREF;
      else throw new Exception();
      p.consume();

      p.match(2);

      // height
      r.h = p.cur.num;
      // Height is the last field, so its token is tested without being consumed.
      if (p.cur.num()) r.hUnit = ABS;
      else if (p.cur.dimen("%")) r.hUnit = PERCENT;
      else if (p.cur.id("pref")) r.hUnit = PREF;
      else throw new Exception();

      return r;
    }
    catch(Exception e)
    {
      // Any failure inside the try, including one raised by the Parser, is rethrown as
      // IllegalArgumentException carrying the whole input string.
      throw new IllegalArgumentException(s);
    }
  }

  /**
   * Instances come only from make, makeAbs or the parser; the parser assigns units directly and
   * does not call isXY or isWH.
   */
  private BLayout() {}

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public double getX()           { return x; }
  public double getY()           { return y; }
  public double getWidth()       { return w; }
  public double getHeight()      { return h; }
  public int getXUnit()      { return xUnit; }
  public int getYUnit()      { return yUnit; }
  public int getWidthUnit()  { return wUnit; }
  public int getHeightUnit() { return hUnit; }


////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * Hash code is based on all the field values.
   */
  public int hashCode()
  {
    // Each double contributes its raw bit pattern and each unit its code, accumulated in a long
    // with multiplier 37; the final step XORs the high and low 32 bits into the int result.
    long hash = 23 + Double.doubleToRawLongBits(x);
    hash = hash * 37 + Double.doubleToRawLongBits(y);
    hash = hash * 37 + Double.doubleToRawLongBits(w);
    hash = hash * 37 + Double.doubleToRawLongBits(h);
    hash = hash * 37 + xUnit;
    hash = hash * 37 + yUnit;
    hash = hash * 37 + wUnit;
    hash = hash * 37 + hUnit;
    return (int)(hash >>> 32) ^ (int)hash;
  }

  /**
   * Equality is based on all of the field values.
   */
  public boolean equals(Object that)
  {
    if (that instanceof BLayout)
    {
      BLayout thatLayout = (BLayout)that;
      // All eight fields must match, so a layout parsed from "0,0,100%,100%" equals FILL even
      // though it is a different instance.
      return this.x      == thatLayout.x      &&
             this.y      == thatLayout.y      &&
             this.w      == thatLayout.w      &&
             this.h      == thatLayout.h      &&
             this.xUnit  == thatLayout.xUnit  &&
             this.yUnit  == thatLayout.yUnit  &&
             this.wUnit  == thatLayout.wUnit  &&
             this.hUnit  == thatLayout.hUnit;
    }
    return false;
  }

  /**
   * Encode to DataOutput stream using client serialization
   * via the encodeToString() method.
   */
  public void encode(DataOutput out) throws IOException
  {
    // The stream form is the text form, which lets decode rebuild the layout through make(String).
    out.writeUTF(encodeToString());
  }

  /**
   * Decode from DataInput stream using client deserialization
   * via the make(String) method.
   */
  public BObject decode(DataInput in) throws IOException
  {
    // The receiver's own fields are not used; the result is a new layout, or FILL for "fill".
    return make(in.readUTF());
  }

  /**
   * Encode to client serialized representation.
   */
  public String encodeToString()
  {
    // The text is built on first call and kept in string, so later calls return the same String.
    if (string == null)
    {
      // This identity test means only the FILL constant prints as "fill"; an equal layout built by
      // make prints its four fields instead.
      if (this == FILL) return "fill";

      StringBuffer s = new StringBuffer();
      // A percent value is written as its encoded number followed by '%', and an absolute value as
      // the number alone.
      s.append(BDouble.encode(x));    if (xUnit == PERCENT) s.append('%');
      s.append(',');
      s.append(BDouble.encode(y));    if (yUnit == PERCENT) s.append('%');
      s.append(',');
      // With PREF the numeric width is left out and only "pref" is written, so parsing the text
      // back gives the PREF unit but not the old w.
      if (wUnit == PREF) s.append("pref");
      else {s.append(BDouble.encode(w));   if (wUnit == PERCENT) s.append('%');}
      s.append(',');
      if (hUnit == PREF) s.append("pref");
      else {s.append(BDouble.encode(h));   if (hUnit == PERCENT) s.append('%');}
      string = s.toString();
    }
    return string;
  }

  /**
   * Decode from client serialized representation.
   */
  public BObject decodeFromString(String str) throws IOException
  {
    return make(str);
  }

  /**
   * Type.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// FILL
////////////////////////////////////////////////////////////////

  public static final BLayout FILL =
    BLayout.make(0,   BLayout.ABS,
                0,   BLayout.ABS,
                100, BLayout.PERCENT,
                100, BLayout.PERCENT);

  /**
   * DEFAULT is the same object as FILL, so it also encodes as "fill".
   */
  public static final BLayout DEFAULT = BLayout.FILL;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BLayout.class);


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final static int ABS     = 0;   // absolute units
  /**
   * These codes are the only values stored in the four unit fields and the only ones isXY and isWH
   * accept.
   */
  public final static int PERCENT = 1;   //  %
  public final static int PREF    = 2;   // pref

  /**
   * The four unit fields pair with these values in order, and string caches the output of
   * encodeToString.
   */
  double x, y, w, h;
  int xUnit, yUnit, wUnit, hUnit;
  String string;


}
