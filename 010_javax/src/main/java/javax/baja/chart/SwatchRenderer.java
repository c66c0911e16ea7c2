package javax.baja.chart;

import javax.baja.gx.Graphics;

/**
 * SwatchRenderer paints the small sample of a series' color and style shown in a legend.
 */
public interface SwatchRenderer
{
  /** Width of a swatch. */
  public double getWidth();

  /** Height of a swatch. */
  public double getHeight();

  /** Paint the swatch of the series with its top left corner at x, y. */
  public void paintSwatch(Series s, Graphics g, double x, double y);
}
