/*
 * Enumerates camera focus commands as framework enum singletons: an idle value, a reset, and moves
 * in or out at three speeds. make turns an ordinal or tag into the matching constant by searching
 * the range reached through none.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoFocusEnum
  extends BFrozenEnum
{
  private BVideoFocusEnum(int ordinal) { super(ordinal); }
  
  /**
   * Ordinals 2 to 4 focus in and 5 to 7 focus out, each group ordered fast, medium, slow. Code
   * that derives direction or speed from the number depends on this layout.
   */
  public static final int NONE = 0;
  public static final int RESET = 1;
  public static final int FOCUS_IN_FAST = 2;
  public static final int FOCUS_IN_MEDIUM = 3;
  public static final int FOCUS_IN_SLOW = 4;
  public static final int FOCUS_OUT_FAST = 5;
  public static final int FOCUS_OUT_MEDIUM = 6;
  public static final int FOCUS_OUT_SLOW = 7;
  
  public static final BVideoFocusEnum none = new BVideoFocusEnum(NONE);
  public static final BVideoFocusEnum reset = new BVideoFocusEnum(RESET);
  public static final BVideoFocusEnum focusInFast = new BVideoFocusEnum(FOCUS_IN_FAST);
  public static final BVideoFocusEnum focusInMedium = new BVideoFocusEnum(FOCUS_IN_MEDIUM);
  public static final BVideoFocusEnum focusInSlow = new BVideoFocusEnum(FOCUS_IN_SLOW);
  public static final BVideoFocusEnum focusOutFast = new BVideoFocusEnum(FOCUS_OUT_FAST);
  public static final BVideoFocusEnum focusOutMedium = new BVideoFocusEnum(FOCUS_OUT_MEDIUM);
  public static final BVideoFocusEnum focusOutSlow = new BVideoFocusEnum(FOCUS_OUT_SLOW);
  
  public static final Type TYPE = Sys.loadType(BVideoFocusEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoFocusEnum make(int ordinal)
  {
    // make(6) returns focusOutMedium and make(1) returns reset.
    return (BVideoFocusEnum) none.getRange().get(ordinal, false);
  }
  
  public static final BVideoFocusEnum make(String tag)
  {
    return (BVideoFocusEnum) none.getRange().get(tag);
  }
}
