package javax.baja.gx;

import com.tridium.gx.GxEnv;

/**
 * PolygonGeom is a closed polygon over arrays of x and y
 * coordinates, of which the first size are used.  Hit tests go
 * through the environment's geometry peer, except contains(x,y),
 * which is the even-odd crossing test.
 */
public class PolygonGeom
  implements IPolygonGeom
{
  /**
   * The arrays are held, not copied, so later writes by the caller show through. They may be
   * longer than size; size must lie in 0 to the shorter length.
   */
  public PolygonGeom(double[] xs, double[] ys, int size)
  {
    if (size < 0 || size > xs.length || size > ys.length) throw new IllegalArgumentException("size " + size);
    this.xs = xs;
    this.ys = ys;
    this.size = size;
  }

  /**
   * Copies point by point into fresh arrays of exactly size().
   */
  public PolygonGeom(IPolygonGeom p)
  {
    this(new double[p.size()], new double[p.size()], p.size());
    for (int i=0; i<size; ++i) { xs[i] = p.x(i); ys[i] = p.y(i); }
  }

  public int size() { return size; }
  public double x(int index) { check(index); return xs[index]; }
  public double y(int index) { check(index); return ys[index]; }

  /** The x coordinates of the points. */
  public double[] x() { double[] a = new double[size]; System.arraycopy(xs, 0, a, 0, size); return a; }

  /** The y coordinates of the points. */
  public double[] y() { double[] a = new double[size]; System.arraycopy(ys, 0, a, 0, size); return a; }

  private void check(int index)
  {
    if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException(index);
  }

  public int getGeomCase() { return 4; }

  public IRectGeom bounds()
  {
    // With no points the result is an all-zero rectangle.
    if (size == 0) return new RectGeom();
    double x1 = xs[0], y1 = ys[0], x2 = xs[0], y2 = ys[0];
    for (int i=1; i<size; ++i)
    {
      x1 = Math.min(x1, xs[i]); x2 = Math.max(x2, xs[i]);
      y1 = Math.min(y1, ys[i]); y2 = Math.max(y2, ys[i]);
    }
    // For example, points (1,5), (4,2), (3,8) give 1,2,3,6.
    return new RectGeom(x1, y1, x2-x1, y2-y1);
  }

  /** Even-odd crossing test. */
  public boolean contains(double px, double py)
  {
    boolean in = false;
    // j trails i, starting at the last point, so the closing edge from last to first is tested
    // too.
    for (int i=0, j=size-1; i<size; j=i++)
    {
      // The first test needs the edge to straddle py, which also skips horizontal edges and any
      // division by zero. The second asks whether the crossing lies right of px. Each crossing
      // flips in, so an odd count means inside.
      if ((ys[i] > py) != (ys[j] > py) &&
          px < (xs[j]-xs[i]) * (py-ys[i]) / (ys[j]-ys[i]) + xs[i])
        in = !in;
    }
    return in;
  }

  public boolean contains(IGeom g) { return GxEnv.get().makeGeomPeer(this).contains(g); }
  public boolean contains(double x, double y, double w, double h) { return GxEnv.get().makeGeomPeer(this).contains(x, y, w, h); }
  public boolean intersects(IGeom g) { return GxEnv.get().makeGeomPeer(this).intersects(g); }
  public boolean intersects(double x, double y, double w, double h) { return GxEnv.get().makeGeomPeer(this).intersects(x, y, w, h); }
  public IGeom intersection(IGeom g) { return GxEnv.get().makeGeomPeer(this).intersection(g); }
  public IGeom intersection(double x, double y, double w, double h) { return GxEnv.get().makeGeomPeer(this).intersection(x, y, w, h); }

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

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<size; ++i)
    {
      if (i > 0) s.append(' ');
      // Plain Java double text, "x,y" pairs split by spaces, unlike RectGeom's BDouble encoding.
      s.append(xs[i]).append(',').append(ys[i]);
    }
    return s.toString();
  }

  double[] xs;
  double[] ys;
  int size;
  private Object envSupport;
}
