package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy for a Niagara point on this station
 *
 *
 */
public final class BNiagaraVirtualStubComponent
  extends com.tridium.nv.comps.BNiagaraVirtualStubComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStubComponent.class);
    
  /**
   * Returns the type registered for this concrete subclass rather than the inherited stub
   * component type.
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
