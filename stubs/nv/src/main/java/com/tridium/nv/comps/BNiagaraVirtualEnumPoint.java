// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BEnumPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualEnumPoint stands for a enum point of a remote station among the virtual
 * components.
 */
public class BNiagaraVirtualEnumPoint
  extends BEnumPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualEnumPoint.class);
}
