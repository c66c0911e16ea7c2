package auto;

import javax.baja.ui.BWidget;

/**
 * A widget of a fixed preferred size, for the layout tests.  It lives in the package "auto",
 * as the core tests' own components do: a class there may use its base class's type.
 */
public class Box
  extends BWidget
{
  public Box() {}

  public Box(double w, double h)
  {
    this.w = w;
    this.h = h;
  }

  public void computePreferredSize()
  {
    // Always the size it was given; the no-argument constructor gives 0 by 0.
    setPreferredSize(w, h);
  }

  private double w, h;
}
