package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRectGeom is an immutable rectangle at x, y of width by height.
 * Its string form is "x,y,width,height".
 */
public final class BRectGeom
  extends BGeom
  implements IRectGeom
{

  /**
   * DEFAULT and NULL hold the same four zeros. equals also compares isNull, so they are unequal,
   * although their hashes match.
   */
  public static final BRectGeom DEFAULT = new BRectGeom(0, 0, 0, 0);
  /** Same values as DEFAULT but a distinct instance that encodes as "null". */
  public static final BRectGeom NULL    = new BRectGeom(0, 0, 0, 0);

  public static final BRectGeom make(double x, double y, double width, double height)
  {
    return new BRectGeom(x, y, width, height);
  }

  public static final BRectGeom make(IRectGeom g)
  {
    // An existing instance is immutable and is returned as is.
    if (g instanceof BRectGeom) return (BRectGeom)g;
    return make(g.x(), g.y(), g.width(), g.height());
  }

  /**
   * Parse "x,y,width,height".
   * @throws IllegalArgumentException if s cannot be parsed.
   */
  public static final BRectGeom make(String s)
  {
    Parser p = new Parser(s);
    BRectGeom g = p.parseRect();
    // isEnd is required, so trailing text after the four numbers is rejected.
    if (g != null && p.isEnd()) return g;
    throw new IllegalArgumentException(s);
  }

  private BRectGeom(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final int getGeomCase() { return 2; }

  public final double x() { return x; }
  public final double y() { return y; }
  public final double width() { return width; }
  public final double height() { return height; }

  public final boolean isNull() { return this == NULL; }

  public final int hashCode()
  {
    // The hash builds up in a long, where overflow wraps, and the two halves are then folded
    // together.
    long h = 23;
    h = h*37 + Double.doubleToRawLongBits(x);
    h = h*37 + Double.doubleToRawLongBits(y);
    h = h*37 + Double.doubleToRawLongBits(width);
    h = h*37 + Double.doubleToRawLongBits(height);
    return (int)(h >>> 32) ^ (int)h;
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BRectGeom)
    {
      BRectGeom o = (BRectGeom)obj;
      return x == o.x && y == o.y && width == o.width && height == o.height &&
             isNull() == o.isNull();
    }
    return false;
  }

  public final String encodeToString()
    throws IOException
  {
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
  public static final Type TYPE = Sys.loadType(BRectGeom.class);

  /**
   * These fields are final but public, so callers may read them directly as well as through the
   * accessors.
   */
  public final double x, y, width, height;
}
