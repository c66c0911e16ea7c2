// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BBooleanWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualBooleanWritable stands for a writable boolean point of a remote station among the
 * virtual components.
 */
public class BNiagaraVirtualBooleanWritable
  extends BBooleanWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualBooleanWritable.class);
}
