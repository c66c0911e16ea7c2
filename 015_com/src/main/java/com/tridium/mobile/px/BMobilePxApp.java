package com.tridium.mobile.px;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The BMobilePxApp type is a concrete implementation of BAbstractNiagaraMobileWebApp for
 * Px views.
 *
 */
public final class BMobilePxApp extends BAbstractNiagaraMobileWebApp {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*
   This comment signals to build scripts to generate code from above -- Please do not remove

   BEGIN TYPE */
  public static final Type TYPE = Sys.loadType(BMobilePxApp.class); /* END TYPE*/

  public Type getType() { return TYPE; }

  /**
   * The tree icon overlays the standard mobile badge on the generic view image, so Px apps read as
   * mobile views.
   */
  private static final BIcon icon = BIcon.make(BIcon.std("views/view.png"), BIcon.std("badges/mobile.png"));
  private static final BIcon appIcon = BIcon.make("module://mobile/com/tridium/mobile/px/rc/PxIcon.png");

  public BIcon getIcon() { return icon; }

  /**
   * The display name is resolved per request context, so the lexicon key "pxApp" follows the
   * caller's locale.
   */
  public String getAppDisplayName(Context cx) { return Lexicon.make(getType().getModule(), cx).get("pxApp"); }

  public BIcon getAppDisplayIcon() { return appIcon; }

  /**
   * This name is the license feature this app checks before it runs.
   */
  protected String getAppLicenseName() { return "px"; }

}
