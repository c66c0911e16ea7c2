package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualComponent class extends com.tridium.nv.BNiagaraVirtualComponent
 * 
 */
public final class BNiagaraVirtualComponent
    extends com.tridium.nv.BNiagaraVirtualComponent
{

  //region Type

/**
 * @return the <code>Type</code> instance for this object.
 */
public final Type getType() { return TYPE; }
/**
 * <code>Type</code> instance for BNiagaraVirtualComponent.
 */
public static final Type TYPE = Sys.loadType(BNiagaraVirtualComponent.class);

  //endregion Type

}
