package com.tridium.nrio.types;

import java.util.ArrayDeque;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSlidingWindowRateType makes the rate of the last windows intervals: the
 * average of their rates.
 */
public class BSlidingWindowRateType
  extends BFixedWindowRateType
{
  public static final Property windows = newProperty(0, 5, null);
  public int getWindows() { return getInt(windows); }
  public void setWindows(int v) { setInt(windows, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlidingWindowRateType.class);

  public void resetRate() { super.resetRate(); rates.clear(); }

  protected double windowEnded(double windowRate)
  {
    rates.addLast(windowRate);
    while (rates.size() > Math.max(1, getWindows())) rates.removeFirst();
    double sum = 0;
    for (double r : rates) sum += r;
    // The mean is unweighted: rates 2 and 4 give 3. The deque is never empty here, because a rate
    // was just added.
    return sum / rates.size();
  }

  private final ArrayDeque<Double> rates = new ArrayDeque<>();
}
