package javax.baja.gx;

/**
 * IInsets is the distance inward from each edge of a rectangle.
 */
public interface IInsets
{
  /**
   * Each value is measured inward from that edge, never outward.
   */
  public double top();
  public double right();
  public double bottom();
  public double left();
}
