package com.tridium.nrio.types;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFixedWindowRateType makes the rate of the counts of each whole interval
 * (per second, times scale); it changes as an interval ends.
 */
public class BFixedWindowRateType
  extends BAbstractRateType
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFixedWindowRateType.class);

  public void resetRate() { windowStart = 0; rate = 0; }

  public BStatusNumeric calculateRate(long timeStamp)
  {
    long count = getCounterProxy().getTotalCount();
    long length = getInterval().getMillis();
    // windowStart 0 means no window is open. The first call opens one and returns the rate kept so
    // far, 0 after a reset.
    if (windowStart == 0) { windowStart = timeStamp; windowCount = count; }
    else if (timeStamp - windowStart >= length)
    {
      // The rate uses the time that actually passed: 120 counts over 60000 ms with scale 1 give
      // 2.0 per second.
      rate = windowEnded((count - windowCount) * getScale() * 1000.0 / (timeStamp - windowStart));
      windowStart = timeStamp;
      windowCount = count;
    }
    // Between window ends the rate of the last ended window is returned.
    return new BStatusNumeric(rate);
  }

  /** The rate once a window ended with the rate of its counts. */
  protected double windowEnded(double windowRate) { return windowRate; }

  private long windowStart, windowCount;
  private double rate;
}
