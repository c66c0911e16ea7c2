package com.tridium.obix.server;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;

/**
 * BObixVirtualComponentAgent is the ObixAgent for
 * handling BVirtualComponents.
 */
public class BObixVirtualComponentAgent
  extends BObixAgent
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BObixVirtualComponentAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BObixVirtualComponentAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BObixAgent Overrides
////////////////////////////////////////////////////////////////  

  public boolean encode(OrdTarget target, ObixEncoder encoder)
    throws Exception
  {
    // The base encoding runs first, before the virtual slots are loaded.
    super.encode(target, encoder);
    BObject obj = target.get();

    // handle BVCs
    if (obj instanceof BVirtualComponent)
    {
      // Only virtual components get extra work; any other target is encoded just as the base agent
      // does it.
      BVirtualComponent vc = (BVirtualComponent)obj;
      
      // load the virtual slots of this component
      vc.getVirtualGateway().loadVirtualSlots(vc);
    } 
    
    // Always reports success, even when the target was not a virtual component.
    return true;
  }     

  /**
   * Adds nothing to the base behavior; the call is passed straight to the superclass.
   */
  public void encodeFinishing()
    throws Exception
  {
    super.encodeFinishing();
  }           
}
