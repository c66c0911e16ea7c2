package com.tridium.workbench.job;

import javax.baja.gx.BInsets;
import javax.baja.job.BJobService;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BJobServiceManager shows the jobs of a single job service.
 */
public class BJobServiceManager
  extends BWbComponentView
{

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  //region Class
  /**
   * Type of the BJobServiceManager class.
   */
  public static final Type TYPE = Sys.loadType(BJobServiceManager.class);



  /**
   * Get the type of this instance.
   */
  public Type getType() { return TYPE; }

  //endregion Class

  /**
   * Called when the content of this view is to be loaded or reloaded.
   */
  public void doLoadValue(BObject object, Context context)
  {
    BJobService service = (BJobService)object;
    // A fresh pane is built on every load. filterService is set before the pane starts, so its
    // first reload already applies the filter.
    monitorPane = new BJobMonitorPane();
    monitorPane.filterService = service;

    setContent(
      new BBorderPane(
        monitorPane,
        BBorder.inset,
        BInsets.make(0, 0, 0, 0)));
  }

  BJobMonitorPane monitorPane;

}
