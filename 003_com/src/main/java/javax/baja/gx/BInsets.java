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
 * BInsets models the distance from an edge of rectangle inward
 * in each of the four dimensions.
 *
 */
public final class BInsets
  extends BSimple
  implements IInsets
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////  

  public static final BInsets DEFAULT = new BInsets(0, 0, 0, 0);
  /**
   * NULL holds the same values as DEFAULT yet is a separate instance; isNull tests identity, so
   * only this object encodes as "null".
   */
  public static final BInsets NULL    = new BInsets(0, 0, 0, 0);

  /** 
   * Make an insets with the specified coordinates.
   */
  public static final BInsets make(double top, double right, double bottom, double left)
  {
    return new BInsets(top, right, bottom, left);
  }

  /** 
   * Make an insets from the specified value.
   */
  public static final BInsets make(double value)
  {
    return new BInsets(value, value, value, value);
  }

  /** 
   * Make an insets from an existing IInsets.
   */
  public static final BInsets make(IInsets insets)
  {
    // An existing BInsets is returned as is, not copied; this is safe because every field is
    // final.
    if (insets instanceof BInsets) return (BInsets)insets;
    return make(insets.top(), insets.right(), insets.bottom(), insets.left());
  }

  /** 
   * Factory method make insets from string.
   *
   *  1 value         all dimensions (north, east, south, west)
   *  2 values        north/south east/west
   *  4 values        north east south west
   *
   * @throws IllegalArgumentException if cannot be parsed as
   * an insets.
   */
  public static final BInsets make(String s)
  {
    Parser p = new Parser(s);
    BInsets insets = p.parseInsets();
    // Trailing text after valid insets fails too, so "1 2 x" throws instead of yielding partial
    // insets.
    if (insets != null && p.isEnd()) return insets;
    throw new IllegalArgumentException(s);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /** 
   * Private constructor.
   */
  private BInsets(double t, double r, double b, double l)
  {
    this.top    = t;
    this.right  = r;
    this.bottom = b;
    this.left   = l;
  }

////////////////////////////////////////////////////////////////
// IInsets
////////////////////////////////////////////////////////////////

  public final double top()    { return top; } 
  public final double right()  { return right; } 
  public final double bottom() { return bottom; } 
  public final double left()   { return left; }

  /**
   * Identity test: make(0) equals NULL under equals() but is not null, and encodes as "0".
   */
  public final boolean isNull() { return this == NULL; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode() 
  { 
    long h = 23;
    // Raw bits make 0.0 and -0.0 hash differently, while equals treats them as equal under ==. NaN
    // fields make equals false even for the same object.
    h = h + Double.doubleToRawLongBits(top);
    h = h*37 + Double.doubleToRawLongBits(bottom);
    h = h*37 + Double.doubleToRawLongBits(left);
    h = h*37 + Double.doubleToRawLongBits(right);
    // Folds the 64-bit sum into 32 bits by XORing the high half into the low half.
    return (int)(h >>> 32) ^ (int)h; 
  }

  public final boolean equals(Object obj)
  { 
    if (obj instanceof BInsets)
    {
      BInsets o = (BInsets)obj;
      return top    == o.top    && 
             bottom == o.bottom &&       
             left   == o.left   &&
             right  == o.right;
    }
    else
    {
      return false; 
    }
  }

////////////////////////////////////////////////////////////////
// BSimple API
////////////////////////////////////////////////////////////////

  /** 
   * Encode insets to a binary stream.  Encoding is string encoding:
   *   "top right bottom left"
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /** 
   * Decode insets from a binary stream.  Encoding is string encoding.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /** 
   * Encode this object to a string.
   * Encoding is "top right bottom left"
   */
  public final String encodeToString()
    throws IOException
  {
    if (isNull()) return "null";
    // Uses the shortest form make(String) reads back: all four equal gives "5", top=bottom with
    // left=right gives "5 10", else all four in top right bottom left order.
    if ((top == bottom) && (left == right))
    {
      // Reached only when top equals bottom and left equals right, so a single value covers all
      // four sides.
      if (top == right) return BDouble.encode(top);
      return BDouble.encode(top) + ' ' + 
             BDouble.encode(right);
    }
    else
    {
      return BDouble.encode(top) + ' ' + 
             BDouble.encode(right) + ' ' + 
             BDouble.encode(bottom) + ' ' + 
             BDouble.encode(left);
    }
  }

  /** 
   * Decode this object from a string using make(String).
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BInsets.class);
  
  static Class class_(String name, boolean wantArray) 
  {  
    try 
    { 
      Class c = Class.forName(name); 
      if (wantArray) return c; // return the array class
      return c.getComponentType(); // return base class
    } 
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  } 

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public final double top;
  public final double right;
  public final double bottom;
  public final double left;
  
}
