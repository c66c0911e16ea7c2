package com.tridium.platform.ewf;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEwfEnableState is the state of a drive's write filter overlay, as the daemon numbers it.
 */
public final class BEwfEnableState
  extends BFrozenEnum
{
  /**
   * These ordinals are the daemon's numbers for the states, so they must keep their values.
   */
  public static final int UNKNOWN = 0;
  public static final int DISABLED = 1;
  public static final int ENABLED = 2;

  public static final BEwfEnableState unknown = new BEwfEnableState(UNKNOWN);
  public static final BEwfEnableState disabled = new BEwfEnableState(DISABLED);
  public static final BEwfEnableState enabled = new BEwfEnableState(ENABLED);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEwfEnableState.class);

  public static BEwfEnableState make(int ordinal) { return (BEwfEnableState)unknown.getRange().get(ordinal, false); }
  public static BEwfEnableState make(String tag) { return (BEwfEnableState)unknown.getRange().get(tag); }

  /**
   * The default is unknown, the value of ordinal 0.
   */
  public static final BEwfEnableState DEFAULT = unknown;

  private BEwfEnableState(int ordinal) { super(ordinal); }
}
