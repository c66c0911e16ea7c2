package javax.baja.gx;

/**
 * ILineGeom is a line segment from (x1,y1) to (x2,y2).
 */
public interface ILineGeom
  extends IGeom
{
  /**
   * The segment's endpoints; it runs from point 1 to point 2.
   */
  public double x1();
  public double y1();
  public double x2();
  public double y2();
}
