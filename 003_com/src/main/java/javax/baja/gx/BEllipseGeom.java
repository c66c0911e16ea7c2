package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEllipseGeom is an immutable ellipse inscribed in the rectangle at x, y of width by height.
 * Its string form is "x,y,width,height".
 */
public final class BEllipseGeom
  extends BGeom
  implements IEllipseGeom
{

  /**
   * equals compares only the four values, so DEFAULT and NULL are equal even though only NULL
   * encodes as "null".
   */
  public static final BEllipseGeom DEFAULT = new BEllipseGeom(0, 0, 0, 0);
  /** Same values as DEFAULT but a distinct instance that encodes as "null". */
  public static final BEllipseGeom NULL    = new BEllipseGeom(0, 0, 0, 0);

  public static final BEllipseGeom make(double x, double y, double width, double height)
  {
    return new BEllipseGeom(x, y, width, height);
  }

  public static final BEllipseGeom make(IEllipseGeom g)
  {
    // An existing BEllipseGeom is returned as is. Any other IEllipseGeom is copied by its four
    // values.
    if (g instanceof BEllipseGeom) return (BEllipseGeom)g;
    return make(g.x(), g.y(), g.width(), g.height());
  }

  /**
   * Parse "x,y,width,height".
   * @throws IllegalArgumentException if s cannot be parsed.
   */
  public static final BEllipseGeom make(String s)
  {
    Parser p = new Parser(s);
    BEllipseGeom g = p.parseEllipse();
    // The parse succeeds only if an ellipse is read and no input is left.
    if (g != null && p.isEnd()) return g;
    throw new IllegalArgumentException(s);
  }

  private BEllipseGeom(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final int getGeomCase() { return 3; }

  public final double x() { return x; }
  public final double y() { return y; }
  public final double width() { return width; }
  public final double height() { return height; }

  public final boolean isNull() { return this == NULL; }

  public final int hashCode()
  {
    long h = 23;
    h = h*37 + Double.doubleToRawLongBits(x);
    h = h*37 + Double.doubleToRawLongBits(y);
    h = h*37 + Double.doubleToRawLongBits(width);
    h = h*37 + Double.doubleToRawLongBits(height);
    // The 64-bit sum may overflow and wrap. Its two halves are XORed into the int result.
    return (int)(h >>> 32) ^ (int)h;
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BEllipseGeom)
    {
      BEllipseGeom o = (BEllipseGeom)obj;
      return x == o.x && y == o.y && width == o.width && height == o.height;
    }
    return false;
  }

  public final String encodeToString()
    throws IOException
  {
    // This is checked by identity, so a separately made 0,0,0,0 ellipse still encodes as numbers.
    if (isNull()) return "null";
    return BDouble.encode(x) + ',' + BDouble.encode(y) + ',' +
           BDouble.encode(width) + ',' + BDouble.encode(height);
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEllipseGeom.class);

  public final double x, y, width, height;
}
