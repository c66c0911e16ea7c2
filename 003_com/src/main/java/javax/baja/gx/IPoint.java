package javax.baja.gx;

/**
 * IPoint is an x, y coordinate.
 */
public interface IPoint
{
  /**
   * A read-only view; Point is the mutable form.
   */
  public double x();
  public double y();
}
