package javax.baja.gx;

import javax.baja.sys.BDouble;

/**
 * RectGeom is a mutable rectangle at x, y of width by height.
 * Its hit tests are plain rectangle arithmetic: contains counts
 * the edges as inside, intersects needs an overlap of some area.
 */
public class RectGeom
  implements IRectGeom
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public RectGeom() {}

  public RectGeom(double x, double y, double width, double height)
  {
    set(x, y, width, height);
  }

  public RectGeom(IRectGeom r)
  {
    set(r.x(), r.y(), r.width(), r.height());
  }

  /** Rectangle at 0,0 of the given size. */
  public RectGeom(ISize size)
  {
    set(0, 0, size.width(), size.height());
  }

  /** Rectangle at point p of the given size. */
  public RectGeom(IPoint p, ISize size)
  {
    set(p.x(), p.y(), size.width(), size.height());
  }

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /**
   * Store the overlap of a and b in result (a new RectGeom if
   * null) and return it; no overlap gives width and height 0.
   */
  public static RectGeom intersection(IRectGeom a, IRectGeom b, RectGeom result)
  {
    return intersection(a.x(), a.y(), a.width(), a.height(),
                        b.x(), b.y(), b.width(), b.height(), result);
  }

  public static RectGeom intersection(double x1, double y1, double w1, double h1,
                                      double x2, double y2, double w2, double h2,
                                      RectGeom result)
  {
    if (result == null) result = new RectGeom();
    double x = Math.max(x1, x2);
    double y = Math.max(y1, y2);
    // For example, 0,0,10,10 with 5,5,10,10 gives 5,5,5,5. With 0,0,2,2 and 5,5,2,2, w is 2-5 = -3
    // and is clamped to 0, while x,y stay 5,5.
    double w = Math.min(x1+w1, x2+w2) - x;
    double h = Math.min(y1+h1, y2+h2) - y;
    if (w < 0) w = 0;
    if (h < 0) h = 0;
    // The inputs arrive as doubles, so result may be a or b itself.
    result.set(x, y, w, h);
    return result;
  }

  /**
   * Store the smallest rectangle holding both a and b in result
   * (a new RectGeom if null) and return it.
   */
  public static RectGeom bounds(IRectGeom a, IRectGeom b, RectGeom result)
  {
    if (result == null) result = new RectGeom();
    double x = Math.min(a.x(), b.x());
    double y = Math.min(a.y(), b.y());
    double x2 = Math.max(a.x()+a.width(), b.x()+b.width());
    double y2 = Math.max(a.y()+a.height(), b.y()+b.height());
    // All four edges are computed before set, so result may be a or b itself.
    result.set(x, y, x2-x, y2-y);
    return result;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public double x() { return x; }
  public double y() { return y; }
  public double width() { return width; }
  public double height() { return height; }

  public void set(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void set(IRectGeom r) { set(r.x(), r.y(), r.width(), r.height()); }

  public void translate(double dx, double dy) { x += dx; y += dy; }

  /** True if width or height is not positive. */
  public boolean isEmpty() { return width <= 0 || height <= 0; }

////////////////////////////////////////////////////////////////
// IGeom
////////////////////////////////////////////////////////////////

  public int getGeomCase() { return 2; }

  /**
   * Returns this, not a copy: changing the returned rectangle moves this one.
   */
  public IRectGeom bounds() { return this; }

  public boolean contains(double px, double py)
  {
    return x <= px && px <= x+width && y <= py && py <= y+height;
  }

  public boolean contains(IGeom g)
  {
    // Other shapes are tested by their bounds; a shape lies within a rectangle exactly when its
    // bounding box does.
    IRectGeom r = g instanceof IRectGeom ? (IRectGeom)g : g.bounds();
    return contains(r.x(), r.y(), r.width(), r.height());
  }

  public boolean contains(double rx, double ry, double rw, double rh)
  {
    // Edges count as inside, so for sizes of zero or more the two opposite corners decide.
    return contains(rx, ry) && contains(rx+rw, ry+rh);
  }

  public boolean intersects(IGeom g)
  {
    IRectGeom r = g instanceof IRectGeom ? (IRectGeom)g : g.bounds();
    return intersects(r.x(), r.y(), r.width(), r.height());
  }

  public boolean intersects(double rx, double ry, double rw, double rh)
  {
    // Needs a positive overlap on both axes. For example, 0,0,10,10 and 10,0,5,5 only touch along
    // x=10, giving 0, so they do not intersect.
    return Math.min(x+width, rx+rw) - Math.max(x, rx) > 0 &&
           Math.min(y+height, ry+rh) - Math.max(y, ry) > 0;
  }

  public IGeom intersection(IGeom g)
  {
    // For other shapes the result is the overlap with their bounding box, always a rectangle.
    IRectGeom r = g instanceof IRectGeom ? (IRectGeom)g : g.bounds();
    return intersection(this, r, null);
  }

  public IGeom intersection(double rx, double ry, double rw, double rh)
  {
    return intersection(x, y, width, height, rx, ry, rw, rh, null);
  }

  /** Id 201 returns the cached environment peer, id 202 stores it. */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 201: return envSupport;
      case 202: envSupport = a; return null;
      // Other ids return null and store nothing.
      default:  return null;
    }
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public boolean equals(Object o)
  {
    // Only the class and the four values count; the cached peer is ignored.
    if (!(o instanceof RectGeom)) return false;
    RectGeom r = (RectGeom)o;
    return x == r.x && y == r.y && width == r.width && height == r.height;
  }

  public int hashCode()
  {
    return (int)(Double.doubleToLongBits(x) ^ Double.doubleToLongBits(y) * 3 ^
                 Double.doubleToLongBits(width) * 7 ^ Double.doubleToLongBits(height) * 11);
  }

  /** "x,y,width,height" */
  public String toString()
  {
    // BDouble encoding, unlike the Java double text of Point and Size.
    return BDouble.encode(x) + "," + BDouble.encode(y) + "," +
           BDouble.encode(width) + "," + BDouble.encode(height);
  }

  /**
   * Public and mutable: a change alters equals and hashCode.
   */
  public double x;
  public double y;
  public double width;
  public double height;
  private Object envSupport;
}
