package javax.baja.gx;

/**
 * IRectGeom is a rectangle at x, y of width by height.
 */
public interface IRectGeom
  extends IGeom
{
  /**
   * The right edge is x()+width(), the bottom is y()+height().
   */
  public double x();
  public double y();
  public double width();
  public double height();
}
