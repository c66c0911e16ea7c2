package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy for an Enum Niagara point on this station
 *
 *
 */
public final class BNiagaraVirtualEnumWritable
  extends com.tridium.nv.comps.BNiagaraVirtualEnumWritable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualEnumWritable.class);
    
  /**
   * Returns the type registered for this concrete subclass, so the framework sees this class and
   * not the inherited enum writable.
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
