package com.tridium.videoDriver.ui.camera;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.workbench.view.BWbView;

/**
 * Dialog hosting the live video of a camera widget.
 *
 */
public class BVideoCameraWidgetDialog
  extends BDialog
{

  /* ------------ BEGIN BAJA AUTO GENERATED CODE ------------ */

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BVideoCameraWidgetDialog.class);
/* ------------ END BAJA AUTO GENERATED CODE -------------- */
  
  public BVideoCameraWidgetDialog() 
  {
    
  }

  public BVideoCameraWidgetDialog(BVideoCameraWidget widget, String title, boolean modal, BVideoLayerPane contentPane)
  {
    super(widget, title, modal, contentPane);
  }

  
  // Window Event

  public void windowClosing(BWindowEvent evt)
  {
    // Once the superclass has handled closing, the live view added as "liveView" is stopped by
    // hand, because nothing else deactivates the view started in hookViewToCamera.
    super.windowClosing(evt);
    
    // The cast assumes the content is a BVideoLayerPane, which the widget's constructor always
    // passes in.
    BVideoLayerPane contentLayer = (BVideoLayerPane)getContent();
    if (contentLayer != null)
    {
        // manually deactivate and remove the live view
       
        BWbView view = (BWbView)contentLayer.get("liveView");
        if (view != null)
        {
          view.fw(402);
          view.deactivated();
        }
    }
  }
  
}
