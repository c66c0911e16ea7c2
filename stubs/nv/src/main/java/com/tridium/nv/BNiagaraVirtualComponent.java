// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;

/**
 * BNiagaraVirtualComponent is a virtual component standing for a component of a remote station
 * (see BNiagaraVirtualGateway); its info names the remote type and ord.
 */
public class BNiagaraVirtualComponent
  extends BVirtualComponent
{
  public static final Property niagaraVirtualCompInfo = newProperty(0, new BNiagaraVirtualComponentInfo(), null);
  public BNiagaraVirtualComponentInfo getNiagaraVirtualCompInfo() { return (BNiagaraVirtualComponentInfo)get(niagaraVirtualCompInfo); }
  public void setNiagaraVirtualCompInfo(BNiagaraVirtualComponentInfo v) { set(niagaraVirtualCompInfo, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualComponent.class);

  /** Make sure the actions of the component are there before they are listed: load its slots. */
  public void niagaraVirtualCompCheckActions() { loadSlots(); }
}
