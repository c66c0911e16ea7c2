/*
 * Supplies the mobile schedule app's identity to the mobile web framework. Its list icon layers a
 * standard schedule image with a mobile badge, while the display icon is a separate image loaded
 * from a module resource. The display name comes from this module's lexicon, and the license name
 * is "schedule".
 */
package com.tridium.mobile.schedule;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class BMobileScheduleApp extends BAbstractNiagaraMobileWebApp
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileScheduleApp.class);  

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make(
                                              BIcon.std("schedule.png"),
                                              BIcon.std("badges/mobile.png"));

  /**
   * {@inheritDoc}
   */
  public final String getAppDisplayName(Context context)
  {
    // The lexicon is looked up from this type's own module with the caller's context, so the key
    // "scheduleApp" resolves in that context's language.
    return Lexicon.make(getType().getModule(), context).get("scheduleApp");
  }

  /**
   * {@inheritDoc}
   */
  public final BIcon getAppDisplayIcon()
  {
    return appIcon;
  }

  private static final BIcon appIcon = BIcon.make("module://mobile/com/tridium/mobile/schedule/rc/ScheduleIcon.png");

  protected final String getAppLicenseName()
  {
  	return "schedule";
  }
}
