/*
 * Defines the fixed set of ten layouts for the video alarm console, each naming which panes it
 * shows: the alarm table, instructions, live video and playback. Each int ordinal from 0 to 9 is
 * paired with one shared instance, and the make methods turn an ordinal or a tag back into that
 * instance through the enum's range. BVideoAlarmConsoleOptions stores one of these as its layout
 * property, and its default there is alarm_instr, not this type's DEFAULT.
 */
package com.tridium.videoDriver.ui.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoAlarmConsoleLayoutEnum is to determine the layout for the viewer.  The
 * alarm console has controls + instructions + live + playback.
 *
 */
public final class BVideoAlarmConsoleLayoutEnum
  extends BFrozenEnum
{
//region Alarm Viewer Ranges

  public static final int ALARM = 0;
  /**
   * make(int) looks layouts up by these numbers, so renumbering one changes which layout a given
   * ordinal yields.
   */
  public static final int ALARM_INSTR = 1;
  public static final int ALARM_LIVE = 2;
  public static final int ALARM_PLAYBACK = 3;
  public static final int ALARM_LIVE_PLAYBACK = 4;
  public static final int ALARM_INSTR_LIVE_PLAYBACK = 5;
  public static final int LIVE = 6;
  public static final int PLAYBACK = 7;
  public static final int LIVE_PLAYBACK_H = 8;
  public static final int LIVE_PLAYBACK_V = 9;

  /**
   * Each instance is built from its matching ordinal constant.
   */
  public static final BVideoAlarmConsoleLayoutEnum alarm = new BVideoAlarmConsoleLayoutEnum(ALARM);
  public static final BVideoAlarmConsoleLayoutEnum alarm_instr = new BVideoAlarmConsoleLayoutEnum(ALARM_INSTR);
  public static final BVideoAlarmConsoleLayoutEnum alarm_live = new BVideoAlarmConsoleLayoutEnum(ALARM_LIVE);
  public static final BVideoAlarmConsoleLayoutEnum alarm_playback = new BVideoAlarmConsoleLayoutEnum(ALARM_PLAYBACK);
  public static final BVideoAlarmConsoleLayoutEnum alarm_live_playback = new BVideoAlarmConsoleLayoutEnum(ALARM_LIVE_PLAYBACK);
  public static final BVideoAlarmConsoleLayoutEnum alarm_instr_live_playback = new BVideoAlarmConsoleLayoutEnum(ALARM_INSTR_LIVE_PLAYBACK);
  public static final BVideoAlarmConsoleLayoutEnum live = new BVideoAlarmConsoleLayoutEnum(LIVE);
  public static final BVideoAlarmConsoleLayoutEnum playback = new BVideoAlarmConsoleLayoutEnum(PLAYBACK);
  public static final BVideoAlarmConsoleLayoutEnum live_playback_h = new BVideoAlarmConsoleLayoutEnum(LIVE_PLAYBACK_H);
  public static final BVideoAlarmConsoleLayoutEnum live_playback_v = new BVideoAlarmConsoleLayoutEnum(LIVE_PLAYBACK_V);
  
//endregion Alarm Viewer Ranges

//region BEnum

   public final Type getType() { return TYPE; }
  
   public final static BVideoAlarmConsoleLayoutEnum make(int ordinal)
   {
     // Any instance's range covers all ten values, so alarm serves for the lookup.
     return (BVideoAlarmConsoleLayoutEnum)alarm.getRange().get(ordinal, false);
   }
  
   public final static BVideoAlarmConsoleLayoutEnum make(String tag)
   {
     // Resolves a tag through the same range that make(int) uses.
     return (BVideoAlarmConsoleLayoutEnum)alarm.getRange().get(tag);
   }

   /**
    * Private, so the ten instances above are the only ones.
    */
   private BVideoAlarmConsoleLayoutEnum(int ordinal) { super(ordinal); }

//endregion BEnum

//region Type

   public static final Type TYPE = Sys.loadType(BVideoAlarmConsoleLayoutEnum.class);

//endregion Type
   
   public static final BVideoAlarmConsoleLayoutEnum DEFAULT = alarm;
}
