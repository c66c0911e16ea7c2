// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import com.tridium.nv.BNiagaraVirtualComponent;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualStation is the virtual component of a remote station.
 */
public abstract class BNiagaraVirtualStation
  extends BNiagaraVirtualComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStation.class);

  /** The name of the remote station. */
  public abstract String getStationName();
}
