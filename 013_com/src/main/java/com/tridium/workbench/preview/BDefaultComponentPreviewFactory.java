package com.tridium.workbench.preview;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 *  <code>BDefaultComponentPreviewFactory</code> is used as the
 *  default preview implementation (used when no factory exists).
 */
public final class BDefaultComponentPreviewFactory 
  extends BComponentPreviewFactory
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultComponentPreviewFactory.class);

  /**
   * Returns a widget previewing the component and context
   * from the parent.  Returns null if no widget can be created.
   */
  public BWidget getPreviewWidget()
  {
     // Assumes a component has been set; a null component throws a NullPointerException at the get
     // call.
     BComponent comp = getComponent();
     BWidget bw = null;
     // A widget stored in the compPreviewWidget slot takes priority over the component itself.
     BValue v = comp.get("compPreviewWidget");
     if (v != null && v instanceof BWidget)
     {
       // Deep copies are used so laying out the preview never changes the real component or its
       // slot value.
       bw = (BWidget)v.newCopy(true);
     }
     if (bw == null && comp instanceof BWidget)
     {
       bw = (BWidget)comp.newCopy(true);
     }
     if (bw != null)
     {
       // Only a non-null widget is sized; null is passed to the caller unchanged.
       computeDefaultSize(bw);
     }
           
     return bw;
  }
    
}
