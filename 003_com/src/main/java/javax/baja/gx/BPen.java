package javax.baja.gx;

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
 * BPen specifies the parameters of a pen used to stroke shapes.
 * Pen availability is implementation specific.
 * See BGraphics.setPen.
 *
 */
public final class BPen
    extends BSimple
{


//////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////

  /** Capping style constant for use with BPen */
  public static final int CAP_BUTT    = 101;

  /** Capping style constant for use with BPen */
  public static final int CAP_SQUARE  = 102;

  /** Capping style constant for use with BPen */
  public static final int CAP_ROUND   = 103;

  /** Join style constant for use with BPen */
  public static final int JOIN_MITER  = 201;

  /** Join style constant for use with BPen */
  public static final int JOIN_ROUND  = 202;

  /** Join style constant for use with BPen */
  public static final int JOIN_BEVEL  = 203;


//////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////

  /**
   * Create a solid pen with the specified width
   * and default capping and joining styles.
   *
   * @param width The width in pixels; 0 = hairline
   */
  public static final BPen make(double width)
  {
    return make(width, CAP_BUTT, JOIN_MITER, null);
  }

  /**
   * Create a solid pen with the specified width
   * and default capping and joining styles.
   * If dash is null, a solid pen is produced.
   *
   * @param width The width in pixels; 0 = hairline
   */
  public static final BPen make(double width, double[] dash)
  {
    return make(width, CAP_BUTT, JOIN_MITER, dash);
  }

  /**
   * Create a pen with the specified settings.
   * If dash is null, a solid pen is produced.
   *
   * @param width The width of the stroke line.
   *   The width cannot be negative.  If 0 is used,
   *   the pen width is implementation dependent.
   *
   * @param cap The style to use on the end of lines.
   *   See:
   *    - <code>CAP_BUTT</code>: simply has no caps
   *    - <code>CAP_ROUND</code>: rounds the line ends
   *    - <code>CAP_SQUARE</code>: extends the end by
   *      half the width to create a square cap.
   *
   * @param join The style to use on line joins.
   *   See:
   *    - <code>JOIN_MITER</code>: so the corner is
   *      pointed by extending the outset of the corner, however
   *      the implementation may choose a different mechanism
   *      based on the corner angle.
   *    - <code>JOIN_ROUND</code>: extends the outset by half
   *      the pen width.
   *    - <code>JOIN_BEVEL</code>: does not extend the end length
   *      but rather extends the end by a preset amount.
   *
   * @param dash An array of [on, off] values to set/clear
   *   the pen.  For example, a dash of {1.0, 1.0, 3.0, 1.0}
   *   will set 1.0 units, clear 1.0 units, set 3.0 units,
   *   and clear 1.0 units.  If this is null, a solid pen
   *   is used.
   */
  public static final BPen make(double width, int cap, int join, double[] dash)
  {
    return new BPen(width, cap, join, dash);
  }

  /**
   * Parse the string form of a pen.
   *
   * @throws IllegalArgumentException if the string doesn't
   *   correspond to a valid pen.
   */
  public static final BPen make(String s)
  {
    // The parser must consume the whole string; a valid pen followed by trailing text is rejected
    // rather than truncated.
    Parser parser = new Parser(s);
    BPen v = parser.parsePen();
    if (v == null || !parser.isEnd())
      throw new IllegalArgumentException(s);
    return v;
  }


//////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////

  /** Get the width of the pen.  0 is implementation defined. */
  public final double getWidth()
    { return width; }

  /** Get the cap style, see above CAP_* constants */
  public final int getCap()
    { return cap; }

  /** Get the join style, see above JOIN_* constants */
  public final int getJoin()
    { return join; }

  /**
   * Get the dash pattern.
   */
  public final double[] getDash()
  {
    // The shared empty array has nothing to mutate, so it is returned as is; any other pattern is
    // cloned so callers cannot alter this immutable value.
    if (dash.length == 0) return dash;
    return dash.clone();
  }


//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  /** Get hash code for value */
  public final int hashCode()
  {
    // The constructor replaces a null dash with an empty array, so dash is never null here and len
    // is simply dash.length.
    int len = (dash == null) ? 0 : dash.length;
    long h = 23 + len;
    for (int i=0; i<len; ++i)
      h = h*37 + Double.doubleToRawLongBits(dash[i]);
    // Fields are folded in the same order on every call, so pens that compare equal always yield
    // the same hash.
    h = h*37 + Double.doubleToRawLongBits(width);
    h = h*37 + cap;
    h = h*37 + join;
    // Folds the high 32 bits into the low 32 so that every field bit affects the int result.
    return (int)((h >>> 32)) ^ (int)h;
  }

  /** Return if value or another BPen of equal value */
  public final boolean equals(Object that)
  {
    if (that instanceof BPen)
    {
      BPen b = (BPen)that;
      // Dash arrays must match in length and element by element; a solid pen has an empty array,
      // so it never equals a dashed one.
      if (dash.length != b.dash.length) return false;
      for (int i=0; i<dash.length; ++i)
        if (dash[i] != b.dash[i]) return false;
      // Uses == on doubles, so a NaN width never equals itself, while 0.0 and -0.0 compare equal
      // even though their raw bits hash differently.
      return width == b.width &&
             cap == b.cap &&
             join == b.join;
    }
    return false;
  }

  /**
   * This method simply writes encodeToString out.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /**
   * This method creates a BPen with decodeFromString.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode the pen as a string; the result is cached.
   */
  public final String encodeToString()
    throws IOException
  {
    // The fields never change after construction, so the string is built once and reused on later
    // calls.
    if (string == null)
    {
      StringBuffer buf = new StringBuffer();

      // leading double is the width
      buf.append(BDouble.encode(width));

      // not defaults
      if (cap != CAP_BUTT)
        buf.append(' ').append(getCapString());
      if (join != JOIN_MITER)
        buf.append(' ').append(getJoinString());
      if (dash.length > 0)
      {
        buf.append(" dash(");
        for (int i=0; i<dash.length; ++i)
        {
          if (i > 0) buf.append(',');
          buf.append(BDouble.encode(dash[i]));
        }
        buf.append(')');
      }
      string = buf.toString();
    }
    return string;
  }

  final String getCapString()
  {
    switch(cap)
    {
      case CAP_BUTT:   return "capButt";
      case CAP_SQUARE: return "capSquare";
      case CAP_ROUND:  return "capRound";
      // Unreachable for any constructed pen, since the constructor rejects caps other than the
      // three constants.
      default: throw new IllegalStateException();
    }
  }

  final String getJoinString()
  {
    switch(join)
    {
      case JOIN_MITER: return "joinMiter";
      case JOIN_ROUND: return "joinRound";
      case JOIN_BEVEL: return "joinBevel";
      // Unreachable for any constructed pen, since the constructor rejects joins other than the
      // three constants.
      default: throw new IllegalStateException();
    }
  }

  /**
   * This method calls parsePen on the encoded string.
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

  /** getType returns TYPE */
  public final Type getType()
  {
    return TYPE;
  }

  /**
   * Shared zero-length array that stands in for a null dash, so one instance serves every solid
   * pen.
   */
  private static double[] noDash = new double[0];

  /** Default pen. */
  public static final BPen DEFAULT = make(1);

  /** Type singleton */
  public static final Type TYPE = Sys.loadType(BPen.class);

  /** Id 201 returns the stored awt support object, id 202 stores it */
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      // Slot that holds the support object from id 202; the pen itself never reads it, and it
      // takes no part in equality, hashing or encoding.
      case 201:  return awtSupport;
      case 202:  awtSupport = a; return null;
      default:   return super.fw(id, a, b, c, d);
    }
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  private BPen(double width, int cap, int join, double[] dash)
  {
    // Only negative widths are rejected; zero is allowed, and NaN passes because comparisons with
    // NaN are false.
    if (width < 0) throw new IllegalArgumentException("width " + width);

    if (cap != CAP_BUTT &&
        cap != CAP_SQUARE &&
        cap != CAP_ROUND) throw new IllegalArgumentException("cap " + cap);

    if (join != JOIN_MITER &&
        join != JOIN_ROUND &&
        join != JOIN_BEVEL) throw new IllegalArgumentException("join " + join);

    // The caller's dash array is kept without copying, so changing that array afterwards changes
    // this pen.
    if (dash == null) dash = noDash;
    this.width = width;
    this.cap = cap;
    this.join = join;
    this.dash = dash;
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  private double width;
  private int cap;
  private int join;
  private double[] dash;
  private String string;
  private Object awtSupport;
}
