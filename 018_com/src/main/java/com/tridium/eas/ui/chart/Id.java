package com.tridium.eas.ui.chart;

/**
 * An opaque handle identifying a drawable, ie a Canvas that draws one thing in a chart.
 */

public class Id
{
  int index;

  Id(int i)
  {
    index = i;
  }

  public boolean isValid()
  {
    return index >= 0;
  }

  /**
   * Moves the handle to a negative index; other holders of this same object then see it as
   * invalid.
   */
  void invalidate()
  {
    index = getNextInvalid();
  }

  private static int nextInvalid = -1;

  private static synchronized int getNextInvalid()
  {
    // Hands out -1, -2, ... down to Integer.MIN_VALUE and then wraps to -1, so every result stays
    // negative and isValid stays false.
    int res = nextInvalid;
    if (nextInvalid == Integer.MIN_VALUE)
      nextInvalid = -1;
    else
      nextInvalid--;

    return res;
  }

  public String toString()
  {
    return "Id: " + Integer.toString(index);
  }
}
