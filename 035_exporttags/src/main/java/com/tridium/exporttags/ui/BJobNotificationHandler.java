/*
 * Workbench handler that reacts to a job notification by opening JobTracker for the job the
 * notification names.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.util.BJobNotification;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotificationHandler;

/**
 *  BJobNotification Handler
 */
public final class BJobNotificationHandler
  extends BNotificationHandler
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public final Type getType() { return TYPE; }

  /** Get the type for this type. */
  public static final Type TYPE = Sys.loadType(BJobNotificationHandler.class);

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BJobNotificationHandler()
  {
  }

  /**
   * Display the job being originated from the Notification.
   *
   * @see BWbShell
   * @see javax.baja.util.BNotification
   * @see javax.baja.sys.Context
   */
  @Override
  public final void handle(BWbShell eventOrigin, BNotification eventObj, Context cx)
  {
    // The notification must be a BJobNotification, and the context must carry facets whose pickle
    // is a BComponent. Otherwise a cast fails, or a null context throws.
    BJobNotification jobNotification = (BJobNotification)eventObj;

    // The pickled component is passed to JobTracker alongside the job ord read from the
    // notification.
    JobTracker.open(eventOrigin, (BComponent)cx.getFacets().getPickle(), jobNotification.getJobOrd());
  }
}
