package javax.baja.gx;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPoint is an immutable value storing an x, y coordinate.
 *
 */
public final class BPoint
  extends BSimple
  implements IPoint
{

//////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////

  /** BPoint at (0, 0) */
  public static final BPoint DEFAULT = new BPoint(0, 0);

  /** Marker instance for a point that is not valid */
  public static final BPoint NULL = new BPoint(0, 0);

//////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////

  /** Construct an immutable value */
  public static final BPoint make(double x, double y)
  {
    return new BPoint(x, y);
  }

  /**
   * Convenience for BPoint.make(p.x(), p.y());
   */
  public static final BPoint make(IPoint p)
  {
    return make(p.x(), p.y());
  }

//////////////////////////////////////////////////////////////////
// Data Members
//////////////////////////////////////////////////////////////////

  /** x */
  public final double x()
    { return x; }

  /** y */
  public final double y()
    { return y; }

//////////////////////////////////////////////////////////////////
// IPoint
//////////////////////////////////////////////////////////////////

  /** Return if this is BPoint.NULL */
  public final boolean isNull()
    { return this == NULL; }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  /** Get hash code for value */
  public final int hashCode()
  {
    long h = 23;
    // Raw bits are hashed, so 0.0 and -0.0 hash differently even though equals treats them as
    // equal.
    h = h*37 + Double.doubleToRawLongBits(x);
    h = h*37 + Double.doubleToRawLongBits(y);
    // Folds the high 32 bits into the low 32 so that both coordinates affect the int result.
    return (int)((h >>> 32)) ^ (int)h;
  }

  /** Return if value or another BPoint of equal value */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BPoint)
    {
      BPoint b = (BPoint)obj;
      // NULL has the coordinates (0,0), so it equals DEFAULT and any other (0,0) point; use isNull
      // to tell it apart.
      return x == b.x && y == b.y;
    }
    return false;
  }

  /** Write encodeToString out */
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /** Read a point written by encode */
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /** Get a String representation of this type: <code>"12,-7.5"</code> */
  public final String encodeToString()
    throws IOException
  {
    // Identity check, so only the NULL instance encodes as "null"; make(0,0) encodes as "0.0,0.0".
    if (isNull()) return "null";
    StringBuffer buf = new StringBuffer();
    // Uses Java's double formatting, so make(12,-7.5) produces "12.0,-7.5" and large values use
    // exponent form.
    buf.append(x).append(',').append(y);
    return buf.toString();
  }

  /** Parse a String representation from encodeToString back into a BPoint */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    // Restores the shared NULL instance, so isNull, which tests identity, still holds after
    // decoding.
    if (s.equals("null")) return NULL;
    int comma = s.indexOf(',');
    // Expects exactly one comma; with none, indexOf returns -1 and substring throws.
    return make(BDouble.decode(s.substring(0, comma)),
                BDouble.decode(s.substring(comma+1)));
  }

  /** getType returns TYPE */
  public final Type getType()
  {
    return TYPE;
  }

  /** Type singleton */
  public static final Type TYPE = Sys.loadType(BPoint.class);

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  private BPoint(double x, double y) { this.x = x; this.y = y; }
  public final double x;
  public final double y;

}
