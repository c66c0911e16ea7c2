/*
 * User options for the alarm console portal, held as typed properties with matching getters and
 * setters. The portal's toggle commands write the pop-up settings through these setters.
 * getDefault loads one instance on its first call and returns that cached instance afterwards, so
 * every caller shares the same option values.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.gx.BPoint;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

/**
 * Alarm console portal options.
 */
public class BAlarmPortalOptions
  extends BUserOptions
{

  /**
   * Holds the console records that the monitor table and the reconnect and disconnect commands
   * read their host, port and scheme from.
   */
  public static final Property consoleList = newProperty(4, BConsoleRecordList.DEFAULT, null);
  public BConsoleRecordList getConsoleList() { return (BConsoleRecordList)get(consoleList); }
  public void setConsoleList(BConsoleRecordList v) { set(consoleList, v, null); }

  public static final Property trayIconEnabled = newProperty(0, true, null);
  public boolean getTrayIconEnabled() { return getBoolean(trayIconEnabled); }
  public void setTrayIconEnabled(boolean v) { setBoolean(trayIconEnabled, v, null); }

  /**
   * The enable, always-on-top and uncloseable pop-up settings all default to true, and each is
   * written by its own toggle command.
   */
  public static final Property alarmPopupEnabled = newProperty(0, true, null);
  public boolean getAlarmPopupEnabled() { return getBoolean(alarmPopupEnabled); }
  public void setAlarmPopupEnabled(boolean v) { setBoolean(alarmPopupEnabled, v, null); }
  
  public static final Property alarmPopupAlwaysOnTop = newProperty(0, true, null);
  public boolean getAlarmPopupAlwaysOnTop() { return getBoolean(alarmPopupAlwaysOnTop); }
  public void setAlarmPopupAlwaysOnTop(boolean v) { setBoolean(alarmPopupAlwaysOnTop, v, null); }

  public static final Property alarmPopupUncloseable = newProperty(0, true, null);
  public boolean getAlarmPopupUncloseable() { return getBoolean(alarmPopupUncloseable); }
  public void setAlarmPopupUncloseable(boolean v) { setBoolean(alarmPopupUncloseable, v, null); }


  /**
   * Defaults to the origin (0, 0) until a pop-up position is stored.
   */
  public static final Property popupPosition = newProperty(4, BPoint.make(0, 0), null);
  public BPoint getPopupPosition() { return (BPoint)get(popupPosition); }
  public void setPopupPosition(BPoint v) { set(popupPosition, v, null); }
  
  public static final Property kioskMode = newProperty(0, false, null);
  public boolean getKioskMode() { return getBoolean(kioskMode); }
  public void setKioskMode(boolean v) { setBoolean(kioskMode, v, null); }

  /**
   * BRelTime.make takes milliseconds, so the default reconnect interval is 120000 ms, which is two
   * minutes.
   */
  public static final Property reconnectInterval = newProperty(0, BRelTime.make(120000), null);
  public BRelTime getReconnectInterval() { return (BRelTime)get(reconnectInterval); }
  public void setReconnectInterval(BRelTime time) { set(reconnectInterval, time, null); }

  public static final Property defaultTimeRange = newProperty(0, BDynamicTimeRange.TODAY, null);
  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange)get(defaultTimeRange); }
  public void setDefaultTimeRange(BDynamicTimeRange v) { set(defaultTimeRange, v, null); }

  public Type getType() { return TYPE; }

  /**
   * The first call loads the options through BUserOptions.load and caches them in the static
   * field. Later calls return that same object, so changes made through its setters are seen by
   * every caller.
   */
  public static BAlarmPortalOptions getDefault() {
    if (options == null)
    {
      options = (BAlarmPortalOptions)BUserOptions.load(TYPE);
    }
    return options;
  }

  public static final Type TYPE = Sys.loadType(BAlarmPortalOptions.class);
  private static BAlarmPortalOptions options;

}
