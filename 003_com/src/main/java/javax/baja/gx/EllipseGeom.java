package javax.baja.gx;

import com.tridium.gx.GxEnv;

/**
 * EllipseGeom is a mutable ellipse inscribed in the rectangle
 * x, y, width, height.  Hit tests go through the environment's
 * geometry peer.
 */
public class EllipseGeom
  implements IEllipseGeom
{
  /**
   * All fields start at 0, so contains reports false until set is called.
   */
  public EllipseGeom() {}

  public EllipseGeom(double x, double y, double width, double height)
  {
    set(x, y, width, height);
  }

  public EllipseGeom(IEllipseGeom e)
  {
    set(e.x(), e.y(), e.width(), e.height());
  }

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

  public int getGeomCase() { return 3; }

  /**
   * Returns a new rectangle on each call, not a live view of the fields.
   */
  public IRectGeom bounds() { return new RectGeom(x, y, width, height); }

  /** Exact test against the ellipse equation, edge included. */
  public boolean contains(double px, double py)
  {
    // A zero or negative size contains nothing; this also avoids dividing by a zero radius.
    if (width <= 0 || height <= 0) return false;
    double rx = width/2, ry = height/2;
    // Normalise to the unit circle. For 0,0,10,4, the centre is (5,2) with radii 5 and 2, so
    // (10,2) gives 1 and counts as inside.
    double dx = (px - (x+rx)) / rx, dy = (py - (y+ry)) / ry;
    return dx*dx + dy*dy <= 1.0;
  }

  /**
   * A geometry peer is made on each call and used for that call only.
   */
  public boolean contains(IGeom g) { return GxEnv.get().makeGeomPeer(this).contains(g); }
  public boolean contains(double rx, double ry, double rw, double rh)
  {
    // the ellipse is convex: a rectangle is inside if its four corners are
    return contains(rx, ry) && contains(rx+rw, ry) && contains(rx, ry+rh) && contains(rx+rw, ry+rh);
  }
  public boolean intersects(IGeom g) { return GxEnv.get().makeGeomPeer(this).intersects(g); }
  public boolean intersects(double rx, double ry, double rw, double rh) { return GxEnv.get().makeGeomPeer(this).intersects(rx, ry, rw, rh); }
  public IGeom intersection(IGeom g) { return GxEnv.get().makeGeomPeer(this).intersection(g); }
  public IGeom intersection(double rx, double ry, double rw, double rh) { return GxEnv.get().makeGeomPeer(this).intersection(rx, ry, rw, rh); }

  /** Id 201 returns the cached environment peer, id 202 stores it. */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 201: return envSupport;
      case 202: envSupport = a; return null;
      // Unknown ids return null; there is no superclass to pass them to.
      default:  return null;
    }
  }

  /**
   * Uses Java's default double formatting, not BDouble.encode.
   */
  public String toString() { return x + "," + y + "," + width + "," + height; }

  /**
   * The fields are public and mutable; set writes them all at once.
   */
  public double x;
  public double y;
  public double width;
  public double height;
  private Object envSupport;
}
