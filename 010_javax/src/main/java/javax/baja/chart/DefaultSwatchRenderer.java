/*
 * Fills a fixed 12-by-12 rectangle with a series' brush, drawing nothing for a series whose brush
 * is null.
 */
package javax.baja.chart;

import javax.baja.gx.Graphics;

public class DefaultSwatchRenderer implements SwatchRenderer
{

  public double getWidth()
  {
    return 12;
  }

  public double getHeight()
  {
    return 12;
  }

  public void paintSwatch(Series s, Graphics g, double x, double y)
  {
    if (s.getBrush() == null) return;
    g.setBrush(s.getBrush());
    g.fillRect(x , y, getWidth(), getHeight());
  }

}
