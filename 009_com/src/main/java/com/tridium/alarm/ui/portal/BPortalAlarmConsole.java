package com.tridium.alarm.ui.portal;

import com.tridium.alarm.ui.BAlarmConsole;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPortalAlarmConsole is the alarm console of the alarm portal, which shows the alarms of the
 * console recipients of several stations in one table: the console channel gives it a copy of
 * each alarm whose source carries the ord of the recipient it came from.
 */
public class BPortalAlarmConsole
  extends BAlarmConsole
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPortalAlarmConsole.class);
}
