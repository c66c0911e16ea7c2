// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BBooleanPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualBooleanPoint stands for a boolean point of a remote station among the virtual
 * components.
 */
public class BNiagaraVirtualBooleanPoint
  extends BBooleanPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualBooleanPoint.class);
}
