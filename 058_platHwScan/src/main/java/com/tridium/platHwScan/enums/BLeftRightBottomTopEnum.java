/*
 * Names the four sides from which slot numbering can start, as a frozen enum with ordinals 0 to 3
 * and left as the default. make(int) and make(String) resolve an ordinal or a tag through the
 * range shared by every instance.
 */
package com.tridium.platHwScan.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of possible start locations of slot numbering
 *
 */

public final class BLeftRightBottomTopEnum extends BFrozenEnum
{
  public final static int LEFT = 0;
  public final static int RIGHT = 1;
  public final static int BOTTOM = 2;
  public final static int TOP = 3;
  
  public final static BLeftRightBottomTopEnum left = new BLeftRightBottomTopEnum(LEFT);
  public final static BLeftRightBottomTopEnum right = new BLeftRightBottomTopEnum(RIGHT);
  public final static BLeftRightBottomTopEnum bottom = new BLeftRightBottomTopEnum(BOTTOM);
  public final static BLeftRightBottomTopEnum top = new BLeftRightBottomTopEnum(TOP);

  public static final Type TYPE = Sys.loadType(BLeftRightBottomTopEnum.class);
  public static final BLeftRightBottomTopEnum DEFAULT = left;
  
  public Type getType() { return TYPE; }
  
  private BLeftRightBottomTopEnum(int ordinal) { super(ordinal); }

  /**
   * Looks up through the range of left; every instance shares the same range.
   */
  public static BLeftRightBottomTopEnum make(int ordinal)
  {
    return (BLeftRightBottomTopEnum)left.getRange().get(ordinal, false);
  }

  public static BLeftRightBottomTopEnum make(String tag)
  {
    return (BLeftRightBottomTopEnum)left.getRange().get(tag);
  }
}
