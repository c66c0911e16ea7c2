// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BNumericPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualNumericPoint stands for a numeric point of a remote station among the virtual
 * components.
 */
public class BNiagaraVirtualNumericPoint
  extends BNumericPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNumericPoint.class);
}
