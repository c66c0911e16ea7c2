package com.tridium.mobile.propsheet;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The mobile property sheet app.
 */
public final class BMobilePropertySheetApp extends BAbstractNiagaraMobileWebApp
{
/*-
 class BMobilePropertySheetApp
{
  properties
  {
  }
  actions
  {
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /**
   * This method returns the type of the class.
   * @return a <code>Type</code> value.
   */
  public final Type getType() { return TYPE; }
  /**
   * This field caches the class <code>Type</code> instance.
   */
  public static final Type TYPE = Sys.loadType(BMobilePropertySheetApp.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** Constant for the app's icon image. */
  private static final BIcon icon = BIcon.make(BIcon.std("detailsView.png"), BIcon.std("badges/mobile.png"));

  /** Returns the app's icon. */
  @Override
  public final BIcon getIcon()
  {
    // One shared icon, built once when the class loads, combines the details view image with the
    // mobile badge.
    return icon;
  }

  /** Returns the app's display name. */
  @Override
  public final String getAppDisplayName(Context context)
  {
    // The display name comes from this module's lexicon under the key "propSheetApp", so it
    // follows the locale of the given context.
    return Lexicon.make(getType().getModule(), context).get("propSheetApp");
  }

  /** Constant for the app's display icon. */
  private static final BIcon appIcon = BIcon.make("module://mobile/com/tridium/mobile/propsheet/rc/PropSheetIcon.png");

  /** Return the display icon. */
  public final BIcon getAppDisplayIcon()
  {
    // This is a separate icon from getIcon, loaded from the module's own resource file.
    return appIcon;
  }
    
  /** Returns the app's license request name. */
  @Override
  protected final String getAppLicenseName()
  {
    // This name is used when asking for the app's license, so changing it changes which license is
    // needed.
    return "propsheet";
  }
}
