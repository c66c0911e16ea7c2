package javax.baja.gx;

/**
 * Insets is a mutable distance inward from each edge.
 */
public class Insets
  implements IInsets
{
  public Insets() {}
  public Insets(double top, double right, double bottom, double left)
  {
    set(top, right, bottom, left);
  }
  public Insets(IInsets i) { set(i.top(), i.right(), i.bottom(), i.left()); }

  public double top()    { return top; }
  public double right()  { return right; }
  public double bottom() { return bottom; }
  public double left()   { return left; }

  public void set(double top, double right, double bottom, double left)
  {
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.left = left;
  }

  public int hashCode()
  {
    // Multiplication binds before ^, so each field's bits are scaled by 1, 3, 7 or 11 and then
    // xored. The cast keeps the low 32 bits.
    return (int)(Double.doubleToLongBits(top) ^ Double.doubleToLongBits(right) * 3 ^
                 Double.doubleToLongBits(bottom) * 7 ^ Double.doubleToLongBits(left) * 11);
  }

  public boolean equals(Object o)
  {
    // Only Insets instances compare equal, not other IInsets.
    if (!(o instanceof Insets)) return false;
    Insets i = (Insets)o;
    return top == i.top && right == i.right && bottom == i.bottom && left == i.left;
  }

  public String toString() { return top + " " + right + " " + bottom + " " + left; }

  /**
   * Public and mutable: a change alters hashCode, so don't change one held as a hash key.
   */
  public double top;
  public double right;
  public double bottom;
  public double left;
}
