package com.tridium.platform.daemon;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonAccessLevel is what a daemon session may do: restricted, or full (the daemon serves its reboot servlet).
 */
public final class BDaemonAccessLevel
  extends BFrozenEnum
{
  public static final int RESTRICTED = 0;
  public static final int FULL = 1;

  public static final BDaemonAccessLevel restricted = new BDaemonAccessLevel(RESTRICTED);
  public static final BDaemonAccessLevel full = new BDaemonAccessLevel(FULL);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonAccessLevel.class);

  /**
   * The ordinals are 0 for restricted and 1 for full. make(String) looks a level up by its tag in
   * the same range.
   */
  public static BDaemonAccessLevel make(int ordinal) { return (BDaemonAccessLevel)restricted.getRange().get(ordinal, false); }
  public static BDaemonAccessLevel make(String tag) { return (BDaemonAccessLevel)restricted.getRange().get(tag); }

  /**
   * The default is the lesser of the two levels.
   */
  public static final BDaemonAccessLevel DEFAULT = restricted;

  private BDaemonAccessLevel(int ordinal) { super(ordinal); }
}
