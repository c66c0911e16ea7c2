package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualComponentInfo class extends com.tridium.nv.BNiagaraVirtualComponentInfo
 * 
 */
public final class BNiagaraVirtualComponentInfo
  extends com.tridium.nv.BNiagaraVirtualComponentInfo
{

  //region Type

/**
 * @return the <code>Type</code> instance for this object.
 */
public final Type getType() { return TYPE; }
/**
 * <code>Type</code> instance for BNiagaraVirtualComponentInfo.
 */
public static final Type TYPE = Sys.loadType(BNiagaraVirtualComponentInfo.class);

  //endregion Type

}
