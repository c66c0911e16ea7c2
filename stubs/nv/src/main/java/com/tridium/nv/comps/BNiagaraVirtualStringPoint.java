// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BStringPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualStringPoint stands for a string point of a remote station among the virtual
 * components.
 */
public class BNiagaraVirtualStringPoint
  extends BStringPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStringPoint.class);
}
