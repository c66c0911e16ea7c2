package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPolygonGeom is an immutable closed polygon.  Its string form
 * is the points as in SVG: "x,y x,y x,y".
 */
public final class BPolygonGeom
  extends BGeom
  implements IPolygonGeom
{

  public static final BPolygonGeom DEFAULT = new BPolygonGeom(new double[0], new double[0]);
  /** Also empty but a distinct instance that encodes as "null". */
  public static final BPolygonGeom NULL    = new BPolygonGeom(new double[0], new double[0]);

  /** Make from coordinate arrays of one length (copied). */
  public static final BPolygonGeom make(double[] xs, double[] ys)
  {
    // Both arrays must be the same length. They are copied, so the caller may reuse them.
    if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");
    return new BPolygonGeom(xs.clone(), ys.clone());
  }

  public static final BPolygonGeom make(IPolygonGeom g)
  {
    // An existing instance is immutable and is returned as is. Any other implementation is read
    // point by point into fresh arrays.
    if (g instanceof BPolygonGeom) return (BPolygonGeom)g;
    double[] xs = new double[g.size()];
    double[] ys = new double[g.size()];
    for (int i=0; i<xs.length; ++i) { xs[i] = g.x(i); ys[i] = g.y(i); }
    return new BPolygonGeom(xs, ys);
  }

  /**
   * Parse "x,y x,y ...".
   * @throws IllegalArgumentException if s cannot be parsed.
   */
  public static final BPolygonGeom make(String s)
  {
    Parser p = new Parser(s);
    BPolygonGeom g = p.parsePolygon();
    // isEnd is required, so trailing text after the points is rejected.
    if (g != null && p.isEnd()) return g;
    throw new IllegalArgumentException(s);
  }

  private BPolygonGeom(double[] xs, double[] ys)
  {
    this.xs = xs;
    this.ys = ys;
  }

  public final int getGeomCase() { return 4; }

  public final int size() { return xs.length; }
  public final double x(int index) { return xs[index]; }
  public final double y(int index) { return ys[index]; }

  public final boolean isNull() { return this == NULL; }

  public final int hashCode()
  {
    // The hash builds up in a long, where overflow simply wraps. The high half is folded into the
    // low half so that bits from every coordinate count.
    long h = 23 + xs.length;
    for (int i=0; i<xs.length; ++i)
    {
      h = h*37 + Double.doubleToRawLongBits(xs[i]);
      h = h*37 + Double.doubleToRawLongBits(ys[i]);
    }
    return (int)(h >>> 32) ^ (int)h;
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BPolygonGeom)
    {
      BPolygonGeom o = (BPolygonGeom)obj;
      if (o.xs.length != xs.length) return false;
      for (int i=0; i<xs.length; ++i)
        if (xs[i] != o.xs[i] || ys[i] != o.ys[i]) return false;
      return true;
    }
    return false;
  }

  public final String encodeToString()
    throws IOException
  {
    if (isNull()) return "null";
    StringBuffer s = new StringBuffer();
    for (int i=0; i<xs.length; ++i)
    {
      if (i > 0) s.append(' ');
      // Coordinates use BDouble.encode so the string parses back through make(String).
      s.append(BDouble.encode(xs[i])).append(',').append(BDouble.encode(ys[i]));
    }
    return s.toString();
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPolygonGeom.class);

  private final double[] xs;
  private final double[] ys;
}
