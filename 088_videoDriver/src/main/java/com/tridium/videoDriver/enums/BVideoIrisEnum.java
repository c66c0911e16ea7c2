/*
 * Enumerates iris commands as framework enum singletons: an idle value, a reset, and brighten or
 * dim moves at three speeds. make maps an ordinal or tag back to the constant by searching the
 * range reached through none.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoIrisEnum
  extends BFrozenEnum
{
  private BVideoIrisEnum(int ordinal) { super(ordinal); }
  
  public static final int NONE = 0;
  public static final int RESET = 1;
  /**
   * Brighten moves hold ordinals 2 to 4 and dim moves 5 to 7, each group listed fast, medium,
   * slow, so a higher number within a group means a slower move.
   */
  public static final int BRIGHTEN_FAST = 2;
  public static final int BRIGHTEN_MEDIUM = 3;
  public static final int BRIGHTEN_SLOW = 4;
  public static final int DIM_FAST = 5;
  public static final int DIM_MEDIUM = 6;
  public static final int DIM_SLOW = 7;
  
  public static final BVideoIrisEnum none = new BVideoIrisEnum(NONE);
  public static final BVideoIrisEnum reset = new BVideoIrisEnum(RESET);
  public static final BVideoIrisEnum brightenFast = new BVideoIrisEnum(BRIGHTEN_FAST);
  public static final BVideoIrisEnum brightenMedium = new BVideoIrisEnum(BRIGHTEN_MEDIUM);
  public static final BVideoIrisEnum brightenSlow = new BVideoIrisEnum(BRIGHTEN_SLOW);
  public static final BVideoIrisEnum dimFast = new BVideoIrisEnum(DIM_FAST);
  public static final BVideoIrisEnum dimMedium = new BVideoIrisEnum(DIM_MEDIUM);
  public static final BVideoIrisEnum dimSlow = new BVideoIrisEnum(DIM_SLOW);
  
  public static final Type TYPE = Sys.loadType(BVideoIrisEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoIrisEnum make(int ordinal)
  {
    // make(5) returns dimFast and make(4) returns brightenSlow.
    return (BVideoIrisEnum) none.getRange().get(ordinal, false);
  }
  
  public static final BVideoIrisEnum make(String tag)
  {
    return (BVideoIrisEnum) none.getRange().get(tag);
  }
}
