/*
 * Three-step frame rate setting as framework enum singletons. make converts an ordinal or tag back
 * into the matching constant through the range read from low.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoFrameRateEnum
  extends BFrozenEnum
{
  private BVideoFrameRateEnum(int ordinal) { super(ordinal); }
  
  public static final int LOW = 0;
  public static final int MEDIUM = 1;
  public static final int HIGH = 2;
  
  public static final BVideoFrameRateEnum low = new BVideoFrameRateEnum(LOW);
  public static final BVideoFrameRateEnum medium = new BVideoFrameRateEnum(MEDIUM);
  public static final BVideoFrameRateEnum high = new BVideoFrameRateEnum(HIGH);
  
  public static final Type TYPE = Sys.loadType(BVideoFrameRateEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoFrameRateEnum make(int ordinal)
  {
    // make(2) gives high. The ordinals rise with the rate, so comparing them orders the settings.
    return (BVideoFrameRateEnum) low.getRange().get(ordinal, false);
  }
  
  public static final BVideoFrameRateEnum make(String tag)
  {
    return (BVideoFrameRateEnum) low.getRange().get(tag);
  }
}
