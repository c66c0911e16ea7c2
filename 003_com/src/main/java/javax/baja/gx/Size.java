package javax.baja.gx;

/**
 * Size is a mutable width and height.
 */
public class Size
  implements ISize
{
  public Size() {}
  public Size(double width, double height) { this.width = width; this.height = height; }
  public Size(ISize s) { this.width = s.width(); this.height = s.height(); }

  public double width() { return width; }
  public double height() { return height; }

  public void set(double width, double height) { this.width = width; this.height = height; }
  public void set(ISize s) { this.width = s.width(); this.height = s.height(); }

  public int hashCode()
  {
    long h = Double.doubleToLongBits(width) * 31 + Double.doubleToLongBits(height);
    // Folds the high 32 bits into the low, so both halves of the long affect the int.
    return (int)(h ^ (h >>> 32));
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Size)) return false;
    Size s = (Size)o;
    return width == s.width && height == s.height;
  }

  public String toString() { return width + "," + height; }

  /**
   * Public and mutable: a change alters equals and hashCode.
   */
  public double width;
  public double height;
}
