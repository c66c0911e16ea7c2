package com.tridium.mobile.px;

import com.tridium.mobile.util.BMobileSelectAppView;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Select app view for px views.
 *
 */
public final class BMobileSelectPxViewAppView extends BMobileSelectAppView {

/*
   This comment signals to build scripts to generate code from below -- Please do not remove

   BEGIN TYPE */
  public static final BMobileSelectPxViewAppView INSTANCE = new BMobileSelectPxViewAppView(); 
public static final Type TYPE = Sys.loadType(BMobileSelectPxViewAppView.class); /* END TYPE*/

  public Type getType() { return TYPE; }
  /**
   * Selecting a Px view from this list opens it under the Px mobile app.
   */
  public Type getMobileAppType() { return BMobilePxApp.TYPE; }

  protected String getTitle(Context cx) {
    return Lexicon.make(TYPE.getModule(), cx).get("pxview.select.title");
  }
  protected String getNoneFoundMessage(Context cx) {
    return Lexicon.make(TYPE.getModule(), cx).get("pxview.select.noPxViewsFound");
  }
  protected String getQueryOrd(Context cx) {
    // Only Px views whose media is MobilePxMedia are listed, so desktop-only Px views never show
    // up.
    return "station:|slot:/|bql:select parent.navOrd, name, displayName from baja:AbstractPxView where media like 'mobile:MobilePxMedia'";
  }

}
