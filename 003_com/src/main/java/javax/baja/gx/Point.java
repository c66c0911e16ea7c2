package javax.baja.gx;

/**
 * Point is a mutable x, y coordinate.
 */
public class Point
  implements IPoint
{
  public Point() {}
  public Point(double x, double y) { this.x = x; this.y = y; }
  public Point(IPoint p) { this.x = p.x(); this.y = p.y(); }

  public double x() { return x; }
  public double y() { return y; }

  public void set(double x, double y) { this.x = x; this.y = y; }
  public void set(IPoint p) { this.x = p.x(); this.y = p.y(); }
  public void translate(double dx, double dy) { this.x += dx; this.y += dy; }

  public int hashCode()
  {
    long h = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
    // Folds the high 32 bits into the low, so both halves of the long affect the int.
    return (int)(h ^ (h >>> 32));
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Point)) return false;
    Point p = (Point)o;
    return x == p.x && y == p.y;
  }

  public String toString() { return x + "," + y; }

  /**
   * Public and mutable: a change alters equals and hashCode.
   */
  public double x;
  public double y;
}
