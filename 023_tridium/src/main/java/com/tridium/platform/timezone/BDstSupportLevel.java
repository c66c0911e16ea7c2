package com.tridium.platform.timezone;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDstSupportLevel is how far a host's operating system follows the daylight saving rules of time zones.
 */
public final class BDstSupportLevel
  extends BFrozenEnum
{
  /**
   * The ordinals order the levels from no support to full support.
   */
  public static final int NONE = 0;
  public static final int PARTIAL = 1;
  public static final int FULL = 2;

  public static final BDstSupportLevel none = new BDstSupportLevel(NONE);
  public static final BDstSupportLevel partial = new BDstSupportLevel(PARTIAL);
  public static final BDstSupportLevel full = new BDstSupportLevel(FULL);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDstSupportLevel.class);

  public static BDstSupportLevel make(int ordinal) { return (BDstSupportLevel)none.getRange().get(ordinal, false); }
  public static BDstSupportLevel make(String tag) { return (BDstSupportLevel)none.getRange().get(tag); }

  /**
   * The default is none, the value of ordinal 0.
   */
  public static final BDstSupportLevel DEFAULT = none;

  private BDstSupportLevel(int ordinal) { super(ordinal); }
}
