package com.tridium.platform.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatformServiceSourceState is the state of the source of a platform service alarm.
 */
public final class BPlatformServiceSourceState
  extends BFrozenEnum
{
  public static final int NORMAL = 0;
  public static final int OFFNORMAL = 1;
  public static final int FAULT = 2;
  public static final int ALERT = 3;

  public static final BPlatformServiceSourceState normal = new BPlatformServiceSourceState(NORMAL);
  public static final BPlatformServiceSourceState offnormal = new BPlatformServiceSourceState(OFFNORMAL);
  public static final BPlatformServiceSourceState fault = new BPlatformServiceSourceState(FAULT);
  public static final BPlatformServiceSourceState alert = new BPlatformServiceSourceState(ALERT);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformServiceSourceState.class);

  public static BPlatformServiceSourceState make(int ordinal) { return (BPlatformServiceSourceState)normal.getRange().get(ordinal, false); }
  public static BPlatformServiceSourceState make(String tag) { return (BPlatformServiceSourceState)normal.getRange().get(tag); }

  public static final BPlatformServiceSourceState DEFAULT = normal;

  private BPlatformServiceSourceState(int ordinal) { super(ordinal); }
}
