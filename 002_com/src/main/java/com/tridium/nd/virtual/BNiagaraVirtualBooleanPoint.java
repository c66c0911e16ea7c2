package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualBooleanPoint class extends com.tridium.nv.comps.BNiagaraVirtualBooleanPoint
 * 
 */
public final class BNiagaraVirtualBooleanPoint
    extends com.tridium.nv.comps.BNiagaraVirtualBooleanPoint
{

  //region Type

/**
 * @return the <code>Type</code> instance for this object.
 */
public final Type getType() { return TYPE; }
/**
 * <code>Type</code> instance for BNiagaraVirtualBooleanPoint.
 */
public static final Type TYPE = Sys.loadType(BNiagaraVirtualBooleanPoint.class);

  //endregion Type

}
