/*
 * Groups the five mobile web apps (property sheet, alarm console, history, schedule and Px) as
 * child properties of one app folder, each with a typed getter that casts the stored value and a
 * setter that replaces it with no context. The folder has one icon for its own component node and
 * a separate one for its app display. It looks up its display name in its module lexicon.
 */
package com.tridium.mobile;

import com.tridium.mobile.alarm.BMobileAlarmConsoleApp;
import com.tridium.mobile.history.BMobileHistoryApp;
import com.tridium.mobile.propsheet.BMobilePropertySheetApp;
import com.tridium.mobile.px.BMobilePxApp;
import com.tridium.mobile.schedule.BMobileScheduleApp;

import javax.baja.app.BAppFolder;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class BNiagaraMobileWebApps extends BAppFolder
{
  public final BMobilePropertySheetApp getPropSheetApp() { return (BMobilePropertySheetApp) get(propSheetApp);}
  public final void setPropSheetApp(final BMobilePropertySheetApp mobilePropertySheetApp) { set(propSheetApp, mobilePropertySheetApp, null);}
  /**
   * Flags are zero, and the default instance is built once when the class loads.
   */
  public final static Property propSheetApp = newProperty(0,new BMobilePropertySheetApp(),null);

  public final BMobileAlarmConsoleApp getAlarmApp() {return (BMobileAlarmConsoleApp) get(alarmApp);}
  public final void setAlarmApp(final BMobileAlarmConsoleApp the_mobileAlarmConsoleApp) { set(alarmApp, the_mobileAlarmConsoleApp, null);}
  public final static Property alarmApp = newProperty(0,new BMobileAlarmConsoleApp(),null);

  public final BMobileHistoryApp getHistoryApp() {return (BMobileHistoryApp) get(historyApp);}
  public final void setHistoryApp(final BMobileHistoryApp the_mobileHistoryApp) { set(historyApp, the_mobileHistoryApp, null);}
  public final static Property historyApp = newProperty(0,new BMobileHistoryApp(),null);

  public final BMobileScheduleApp getScheduleApp() {return (BMobileScheduleApp) get(scheduleApp);}
  public final void setScheduleApp(final BMobileScheduleApp the_mobileScheduleApp) { set(scheduleApp, the_mobileScheduleApp, null);}
  public final static Property scheduleApp = newProperty(0,new BMobileScheduleApp(),null);

  public final BMobilePxApp getPxApp() {return (BMobilePxApp) get(pxApp);}
  public final void setPxApp(final BMobilePxApp the_mobilePxApp) { set(pxApp, the_mobilePxApp, null);}
  public final static Property pxApp = newProperty(0,new BMobilePxApp(),null);

  public final static Type TYPE = Sys.loadType(BNiagaraMobileWebApps.class);
  public final Type getType() { return TYPE;}

  public final BIcon getIcon()
  {
    return icon;
  }

  /**
   * getIcon returns this for the folder's own node, while getAppDisplayIcon returns appIcon below,
   * so the two images can differ.
   */
  private final static BIcon icon =  BIcon.make("module://mobile/com/tridium/mobile/rc/niagara.png");
  private final static BIcon appIcon = BIcon.make("module://mobile/com/tridium/mobile/rc/niagaraApps.png");

  /**
   * Returns app display name
   */
  public final String getAppDisplayName(final Context the_context)
  {
    // The name comes from the lexicon of the module this type was loaded from, under key
    // niagaraMobileApps, localized for the given context.
    return Lexicon.make(TYPE.getModule(), the_context).get("niagaraMobileApps");
  }

  public final BIcon getAppDisplayIcon()
  {
    return appIcon;
  }
}
