package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy for an String Niagara point on this station
 *
 *
 */
public final class BNiagaraVirtualStringWritable
  extends com.tridium.nv.comps.BNiagaraVirtualStringWritable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStringWritable.class);
    
  /**
   * Returns the type registered for this concrete subclass rather than the inherited string
   * writable type.
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
