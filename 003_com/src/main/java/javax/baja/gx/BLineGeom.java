/*
 * Immutable line segment value between two points, built only through the make factories from
 * coordinates, from another ILineGeom, or from a parsed string. Its text form is "x1,y1 x2,y2", or
 * "null" for the NULL instance; decodeFromString turns it back through make(String), and the
 * binary encode and decode in BGeom wrap that text. Containment and intersection queries come from
 * BGeom, which hands them to a lazily made peer.
 */
package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLineGeom is for line segments from point 1 to point 2.
 *
 */
public final class BLineGeom
  extends BGeom
  implements ILineGeom
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////  

  public static final BLineGeom DEFAULT = new BLineGeom(0, 0, 0, 0);
  /**
   * NULL has the same coordinates as DEFAULT and is told apart only by identity, so
   * DEFAULT.equals(NULL) is true while only NULL.isNull() is true.
   */
  public static final BLineGeom NULL    = new BLineGeom(0, 0, 0, 0);

  /** 
   * Make a line geom with the specified coordinates.
   */
  public static final BLineGeom make(double x1, double y1, double x2, double y2)
  {
    return new BLineGeom(x1, y1, x2, y2);
  }

  /** 
   * Make a line geom from an existing ILineGeom.
   */
  public static final BLineGeom make(ILineGeom line)
  {
    // An existing BLineGeom is returned as is, with no copy made; any other ILineGeom is copied
    // through its four coordinate getters.
    if (line instanceof BLineGeom) return (BLineGeom)line;
    return make(line.x1(), line.y1(), line.x2(), line.y2());
  }

  /** 
   * Factory method make line geom from string.
   *
   * @throws IllegalArgumentException if cannot be parsed as
   * a line.
   */
  public static final BLineGeom make(String s)
  {
    Parser p = new Parser(s);
    // The parse must yield a line and also use up the whole input, so a good line followed by
    // leftover text still throws IllegalArgumentException.
    BLineGeom line = p.parseLine();
    if (line != null && p.isEnd()) return line;
    throw new IllegalArgumentException(s);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /** 
   * Private constructor.
   */
  private BLineGeom(double x1, double y1, double x2, double y2)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

////////////////////////////////////////////////////////////////
// IGeom
////////////////////////////////////////////////////////////////

  /**
   * Case is 1 for lines.
   */
  public final int getGeomCase() { return 1; }  

////////////////////////////////////////////////////////////////
// ILineGeom
////////////////////////////////////////////////////////////////

  public final double x1() { return x1; } 
  public final double y1() { return y1; } 
  public final double x2() { return x2; } 
  public final double y2() { return y2; }

  /**
   * A reference check, so make(0, 0, 0, 0) gives a line that is not null even though it equals
   * NULL.
   */
  public final boolean isNull() { return this == NULL; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode() 
  { 
    // Each coordinate's raw 64-bit pattern is mixed in with a multiplier of 37, in x1, y1, x2, y2
    // order, and the last line folds the long to an int by XORing its high and low halves.
    long h = 23;
    h = h + Double.doubleToRawLongBits(x1);
    h = h*37 + Double.doubleToRawLongBits(y1);
    h = h*37 + Double.doubleToRawLongBits(x2);
    h = h*37 + Double.doubleToRawLongBits(y2);
    return (int)(h >>> 32) ^ (int)h; 
  }

  public final boolean equals(Object obj)
  { 
    if (obj instanceof BLineGeom)
    {
      BLineGeom o = (BLineGeom)obj;
      // Coordinates are compared with primitive ==, so the result follows Java double rules rather
      // than bit patterns.
      return x1 == o.x1 && 
             y1 == o.y1 &&       
             x2 == o.x2 && 
             y2 == o.y2;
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
   * Encode this object to a string.  Format is "x1,y1 x2,y2"
   */
  public final String encodeToString()
    throws IOException
  {
    // NULL must be checked first, because its zero coordinates would otherwise encode like DEFAULT
    // and decode back as a line that is not null.
    if (isNull()) return "null";
    StringBuffer b = new StringBuffer();
    b.append(BDouble.encode(x1)).append(',').append(BDouble.encode(y1))
     .append(' ')
     .append(BDouble.encode(x2)).append(',').append(BDouble.encode(y2));
    return b.toString();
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
  
  public static final Type TYPE = Sys.loadType(BLineGeom.class);

  static Class class_(String name, boolean wantArray) 
  {  
    try 
    { 
      Class c = Class.forName(name); 
      // For a name such as "[Ljavax.baja.gx.BLineGeom;", true returns the array class and false
      // returns its element class; a name that is not an array class gives null on the false path.
      if (wantArray) return c; // return the array class
      return c.getComponentType(); // return base class
    } 
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  } 

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public final double x1, y1, x2, y2;
  
}
