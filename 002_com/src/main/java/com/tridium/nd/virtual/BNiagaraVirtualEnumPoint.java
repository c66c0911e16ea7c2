package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualEnumPoint class extends com.tridium.nv.comps.BNiagaraVirtualEnumPoint
 * 
 */
public final class BNiagaraVirtualEnumPoint
    extends com.tridium.nv.comps.BNiagaraVirtualEnumPoint
{

  //region Type

/**
 * @return the <code>Type</code> instance for this object.
 */
public final Type getType() { return TYPE; }
/**
 * <code>Type</code> instance for BNiagaraVirtualEnumPoint.
 */
public static final Type TYPE = Sys.loadType(BNiagaraVirtualEnumPoint.class);

  //endregion Type

}
