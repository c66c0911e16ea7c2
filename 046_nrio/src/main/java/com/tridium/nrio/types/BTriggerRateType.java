package com.tridium.nrio.types;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTriggerRateType makes the rate of the counts between two calculations
 * (per second, times scale): each calculation ends a period.
 */
public class BTriggerRateType
  extends BAbstractRateType
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerRateType.class);

  public void resetRate() { lastTime = 0; }

  public BStatusNumeric calculateRate(long timeStamp)
  {
    long count = getCounterProxy().getTotalCount();
    // The first call after a reset only records the count. A call with no time passed keeps the
    // previous rate and avoids a division by zero.
    if (lastTime != 0 && timeStamp > lastTime)
      rate = (count - lastCount) * getScale() * 1000.0 / (timeStamp - lastTime);
    lastTime = timeStamp;
    lastCount = count;
    return new BStatusNumeric(rate);
  }

  private long lastTime, lastCount;
  private double rate;
}
