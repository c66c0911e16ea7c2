package com.tridium.mobile.history;

import com.tridium.mobile.BVelocityMobileAppView;
import com.tridium.mobile.util.MobileUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * The default top level history app view.
 */
public final class BMobileHistoryAppView extends BVelocityMobileAppView
{
/*-
 class BMobileHistoryAppView 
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
  /** Slot for the singleton INSTANCE of this class */
  public static final BMobileHistoryAppView INSTANCE = new BMobileHistoryAppView();
  /**
   * This method returns the type of the class.
   * @return a <code>Type</code> value.
   */
  public final Type getType() { return TYPE; }
  /**
   * This field caches the class <code>Type</code> instance.
   */
  public static final Type TYPE = Sys.loadType(BMobileHistoryAppView.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** Returns the parent mobile app instance. */
  @Override
  public final Type getMobileAppType() { return BMobileHistoryApp.TYPE; }

  /** Returns the app template content. */
  @Override
  public final BOrd getTemplateFileOrd(WebOp op)
  {
    // Only the nav template differs here; this view adds nothing to the dto.
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/history/rc/historyNav.vm", "util/");
  }
}
