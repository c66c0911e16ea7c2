// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BEnumWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualEnumWritable stands for a writable enum point of a remote station among the
 * virtual components.
 */
public class BNiagaraVirtualEnumWritable
  extends BEnumWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualEnumWritable.class);
}
