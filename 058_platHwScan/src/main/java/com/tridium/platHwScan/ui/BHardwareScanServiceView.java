package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BHardwareScanService;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.px.BPxInclude;
import javax.baja.workbench.view.BWbView;

/**
 *  BHardwareScanServiceView is used to view the live content of the HardwareScanService.
 */
public class BHardwareScanServiceView
  extends BWbView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platHwScan.ui.BHardwareScanServiceView(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }

  /**
   * The instance of Type for this class.
   */
  public static final Type TYPE = Sys.loadType(com.tridium.platHwScan.ui.BHardwareScanServiceView.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected void doLoadValue( BObject value, Context cx )
  {
    // poll runs on every load, so port ownership is current each time the view is shown.
    BHardwareScanService service = (BHardwareScanService)value;
    service.poll();     // ensures that the ports information is the latest available

    // The px include is built only on the first load and reused afterwards, so its ord comes from
    // the first service the view loaded.
    if ( pxView == null )
    {
      // The board type picks which presentation file is shown.
      BOrd presentationOrd = BOrd.make( service.getBaseBoardType().getView(value) );
      BPxInclude v = new BPxInclude();
      v.setOrd(presentationOrd);
      // sync the include so that the new ord is resolved
      v.sync();
    
      pxView = v;
    }
    setContent( pxView );
  }

  /**
   * Cached include, null until the first doLoadValue.
   */
  private BPxInclude pxView;

}
