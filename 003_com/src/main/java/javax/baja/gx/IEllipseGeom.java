package javax.baja.gx;

/**
 * IEllipseGeom is an ellipse inscribed in the rectangle
 * x, y, width, height.
 */
public interface IEllipseGeom
  extends IGeom
{
  /**
   * The bounding rectangle; the centre is x+width/2, y+height/2.
   */
  public double x();
  public double y();
  public double width();
  public double height();
}
