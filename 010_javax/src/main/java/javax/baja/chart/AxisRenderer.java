package javax.baja.chart;

import javax.baja.gx.Graphics;

/**
 * AxisRenderer paints an axis (its line, ticks and labels) and tells how much room across the
 * axis that takes.
 */
public abstract class AxisRenderer
{
  /**
   * Paint the axis into the graphics, whose origin is the axis's corner.
   */
  public abstract void paint(Graphics g, BAxis axis);

  /**
   * The width the axis needs across its direction (height for a top or bottom axis).
   */
  public abstract double getPreferredAxisWidth(BAxis axis);
}
