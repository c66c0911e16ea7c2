package javax.baja.gx;

/**
 * IGeom is the interface of every shape: its bounds and hit tests.
 * getGeomCase tells the kind: 1 line, 2 rect, 3 ellipse,
 * 4 polygon, 5 path.
 */
public interface IGeom
{
  /** 1 line, 2 rect, 3 ellipse, 4 polygon, 5 path. */
  public int getGeomCase();

  /**
   * Smallest rectangle holding the shape. A RectGeom returns itself, so copy before changing the
   * result.
   */
  public IRectGeom bounds();
  public boolean contains(double x, double y);
  public boolean contains(IGeom s);
  public boolean contains(double x, double y, double w, double h);
  public boolean intersects(IGeom s);
  public boolean intersects(double x, double y, double w, double h);
  /**
   * The overlap as a new shape.
   */
  public IGeom intersection(IGeom s);
  public IGeom intersection(double x, double y, double w, double h);

  /**
   * Framework hook: 201 gets and 202 sets the environment's
   * support object cached on the geom.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d);
}
