/*
 * Describes the mobile alarm console app: its component icon, its app icon, its localized name
 * under lexicon key alarmApp, and the license name alarm that it reports.
 */
package com.tridium.mobile.alarm;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class BMobileAlarmConsoleApp extends BAbstractNiagaraMobileWebApp
{
  /**
   * Returns alarm icon
   */
  public final BIcon getIcon()
  {
    return icon;
  }

  /**
   * The component icon combines the standard alarm icon with the mobile badge, while
   * getAppDisplayIcon returns a separate image from this module.
   */
  private final static BIcon icon =  BIcon.make(BIcon.std("alarm.png"), BIcon.std("badges/mobile.png"));
  private final static BIcon appIcon = BIcon.make("module://mobile/com/tridium/mobile/alarm/rc/AlarmIcon.png");

  /**
   * Returns app display name
   */
  public final String getAppDisplayName(final Context the_context)
  {
    return Lexicon.make(getType().getModule(), the_context).get("alarmApp");
  }

  public final BIcon getAppDisplayIcon()
  {
    return appIcon;
  }

  protected final String getAppLicenseName()
  {
    return "alarm";
  }

  public final Type getType() {
		return TYPE;
	}

	public final static Type TYPE = Sys.loadType(BMobileAlarmConsoleApp.class);
}
