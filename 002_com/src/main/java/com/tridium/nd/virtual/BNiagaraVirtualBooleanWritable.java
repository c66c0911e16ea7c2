package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualBooleanWritable class extends com.tridium.nv.comps.BNiagaraVirtualBooleanWritable
 * 
 */
public final class BNiagaraVirtualBooleanWritable
  extends com.tridium.nv.comps.BNiagaraVirtualBooleanWritable
{

  //region Type

/**
 * @return the <code>Type</code> instance for this object.
 */
public final Type getType() { return TYPE; }
/**
 * <code>Type</code> instance for BNiagaraVirtualBooleanWritable.
 */
public static final Type TYPE = Sys.loadType(BNiagaraVirtualBooleanWritable.class);

  //endregion Type

}
