/*
 * Three-level video resolution setting as framework enum singletons. make converts an ordinal or
 * tag back into the constant through the range read from low.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoResolutionEnum
  extends BFrozenEnum
{
  private BVideoResolutionEnum(int ordinal) { super(ordinal); }
  
  public static final int LOW = 0;
  public static final int MEDIUM = 1;
  public static final int HIGH = 2;
  
  public static final BVideoResolutionEnum low = new BVideoResolutionEnum(LOW);
  public static final BVideoResolutionEnum medium = new BVideoResolutionEnum(MEDIUM);
  public static final BVideoResolutionEnum high = new BVideoResolutionEnum(HIGH);
  
  public static final Type TYPE = Sys.loadType(BVideoResolutionEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoResolutionEnum make(int ordinal)
  {
    // make(1) returns medium. The ordinals rise with resolution, so comparing them orders the
    // levels.
    return (BVideoResolutionEnum) low.getRange().get(ordinal, false);
  }
  
  public static final BVideoResolutionEnum make(String tag)
  {
    return (BVideoResolutionEnum) low.getRange().get(tag);
  }
}
