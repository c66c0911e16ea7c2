package javax.baja.gx;

/**
 * ISize is a width and height.
 */
public interface ISize
{
  /**
   * A read-only view; Size is the mutable form.
   */
  public double width();
  public double height();
}
