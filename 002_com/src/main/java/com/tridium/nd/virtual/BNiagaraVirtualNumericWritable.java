package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy for an Numeric Niagara point on this station
 *
 *
 */
public final class BNiagaraVirtualNumericWritable
  extends com.tridium.nv.comps.BNiagaraVirtualNumericWritable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNumericWritable.class);
    
  /**
   * Returns the type registered for this concrete subclass rather than the inherited numeric
   * writable type.
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
