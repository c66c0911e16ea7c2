package javax.baja.gx;

/**
 * IPolygonGeom is a closed polygon of size() points.
 */
public interface IPolygonGeom
  extends IGeom
{
  /**
   * Index runs 0 to size()-1; the last point joins back to the first.
   */
  public int size();
  public double x(int index);
  public double y(int index);
}
