package com.tridium.videoDriver.ui.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoAlarmActionEnum is used for defining how the video console should alarms.
 *
 */
public final class BVideoAlarmActionEnum
  extends BFrozenEnum
{
//region Ranges

  public static final int LOAD_VIDEO = 0;
  /**
   * Ordinals are stored values, so existing ones must not be renumbered.
   */
  public static final int NO_ACTION = 1;

  public static final BVideoAlarmActionEnum loadVideo = new BVideoAlarmActionEnum(LOAD_VIDEO);
  public static final BVideoAlarmActionEnum noAction = new BVideoAlarmActionEnum(NO_ACTION);

//endregion Ranges

//region BEnum

  public final Type getType() { return TYPE; }

  public final static BVideoAlarmActionEnum make(int ordinal)
  {
    // Passing false to the range lookup changes how an unknown ordinal is handled.
    return (BVideoAlarmActionEnum)loadVideo.getRange().get(ordinal, false);
  }

  public final static BVideoAlarmActionEnum make(String tag)
  {
    return (BVideoAlarmActionEnum)loadVideo.getRange().get(tag);
  }

  private BVideoAlarmActionEnum(int ordinal) { super(ordinal); }

//endregion BEnum

//region Type

  public static final Type TYPE = Sys.loadType(BVideoAlarmActionEnum.class);

//endregion Type

  public static final BVideoAlarmActionEnum DEFAULT = loadVideo;
                                     
}
