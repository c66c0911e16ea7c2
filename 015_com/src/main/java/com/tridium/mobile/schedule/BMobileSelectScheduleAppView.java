/*
 * Configures the select view for the schedule app. It gives a localized title and a none-found
 * message from this module's lexicon, plus a BQL query that returns the display name and nav ord
 * of each CompositeSchedule found from the station root.
 */
package com.tridium.mobile.schedule;

import com.tridium.mobile.util.BMobileSelectAppView;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class BMobileSelectScheduleAppView extends BMobileSelectAppView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileSelectScheduleAppView.class);  

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final Type getMobileAppType() { return BMobileScheduleApp.TYPE; }

  public static final BMobileSelectScheduleAppView INSTANCE = new BMobileSelectScheduleAppView();

  protected final String getTitle(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).get("schedule.select.title");
  }

  protected final String getNoneFoundMessage(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).get("schedule.select.noneFound");
  }

  protected final String getQueryOrd(Context cx)
  {
    // The query is fixed and does not depend on cx: it selects displayName and navOrd for
    // components of type schedule:CompositeSchedule under slot:/.
    return "station:|slot:/|bql:select displayName, navOrd from  schedule:CompositeSchedule stop";
  }

}
