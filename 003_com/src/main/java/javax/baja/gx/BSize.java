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
 * BSize is an immutable value indicating a width, height.
 *
 */
public final class BSize
  extends BSimple
  implements ISize
{

//////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////

  /** BSize of (0, 0) */
  public static final BSize DEFAULT = new BSize(0, 0);

  /** Marker instance for a size that is not valid */
  public static final BSize NULL = new BSize(0, 0);

//////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////

  /** Construct an immutable value */
  public static final BSize make(double width, double height)
  {
    return new BSize(width, height);
  }

  /**
   * Return is itself if it is a BSize, otherwise
   * <code>make(is.width(), is.height())</code>
   */
  public static final BSize make(ISize is)
  {
    // BSize is immutable, so returning the same instance is equivalent to copying it.
    if (is instanceof BSize)
      return (BSize)is;

    return make(is.width(), is.height());
  }

//////////////////////////////////////////////////////////////////
// Data Members
//////////////////////////////////////////////////////////////////

  /** Get the width */
  public final double width()
    { return width; }

  /** Get the height */
  public final double height()
    { return height; }

//////////////////////////////////////////////////////////////////
// ISize
//////////////////////////////////////////////////////////////////

  /** Return if this is BSize.NULL */
  public final boolean isNull()
    { return this == NULL; }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  /**
   * Get hash code for value
   */
  public final int hashCode()
  {
    long h = 23;
    // Raw bits are hashed, so 0.0 and -0.0 hash differently even though equals treats them as
    // equal.
    h = h*37 + Double.doubleToRawLongBits(width);
    h = h*37 + Double.doubleToRawLongBits(height);
    // Folds the high 32 bits into the low 32 so that both dimensions affect the int result.
    return (int)((h >>> 32)) ^ (int)h;

  }

  /**
   * Return if value or another BSize of equal value
   */
  public final boolean equals(Object obj)
  {
    if (obj instanceof BSize)
    {
      BSize b = (BSize)obj;
      // NULL has the size (0,0), so it equals DEFAULT and any 0 by 0 size; use isNull to tell it
      // apart.
      return width == b.width && height == b.height;
    }
    return false;
  }

  /** Encode the size as a encoded String */
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /** Decode a size from a value created by encode or encodeToString */
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /** Get a String representation of this type: "12,-7.5"*/
  public final String encodeToString()
    throws IOException
  {
    // Identity check, so only the NULL instance encodes as "null"; a size made from (0,0) encodes
    // as "0.0,0.0".
    if (isNull()) return "null";

    StringBuffer buf = new StringBuffer();
    // Uses Java's double formatting, so make(12,-7.5) gives "12.0,-7.5"; no check rejects negative
    // sizes.
    buf.append(width).append(',').append(height);
    return buf.toString();
  }

  /** Parse a String representation from encodeToString back into a BSize */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    // Restores the shared NULL instance, so isNull, which tests identity, still holds after
    // decoding.
    if (s.equals("null")) return NULL;
    int comma = s.indexOf(',');
    // Splits at the first comma; with none, indexOf returns -1 and substring throws.
    return make(BDouble.decode(s.substring(0, comma)),
                BDouble.decode(s.substring(comma+1)));
  }

  /** getType returns TYPE */
  public final Type getType()
  {
    return TYPE;
  }

  /** Type singleton */
  public static final Type TYPE = Sys.loadType(BSize.class);

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  private BSize(double w, double h) { this.width = w; this.height = h; }
  public final double width;
  public final double height;

}
