/*
 * Lets the mobile user pick an alarm console. The view gives the base select view the alarm
 * console app type, a BQL query, and a localized title and none-found message from this module's
 * lexicon.
 */
package com.tridium.mobile.alarm;

import com.tridium.mobile.util.BMobileSelectAppView;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Mobile Velocity View for selecting an AlarmConsoleApp.
 */
public final class BMobileSelectAlarmConsoleAppView
  extends BMobileSelectAppView
{
	public final Type getType()
	{
		return TYPE;
	}

	public final Type getMobileAppType()
	{
		return BMobileAlarmConsoleApp.TYPE;
	}

  protected final String getTitle(final Context the_context)
  {
    return Lexicon.make(TYPE.getModule(), the_context).get("alarm.select.title");
  }

  protected final String getNoneFoundMessage(final Context the_context)
  {
    return Lexicon.make(TYPE.getModule(), the_context).get("alarm.select.noneFound");
  }

  protected final String getQueryOrd(final Context the_context)
  {
  	// Selects displayName and navOrd of each alarm:ConsoleRecipient, starting from the station
  	// root, and the context is not used.
  	return "station:|slot:/|bql:select displayName, navOrd from alarm:ConsoleRecipient stop";
  }

	public final static Type TYPE = Sys.loadType(BMobileSelectAlarmConsoleAppView.class);

	public final static BMobileSelectAlarmConsoleAppView INSTANCE = new BMobileSelectAlarmConsoleAppView();
}
