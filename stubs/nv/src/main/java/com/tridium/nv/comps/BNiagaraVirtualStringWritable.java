// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BStringWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualStringWritable stands for a writable string point of a remote station among the
 * virtual components.
 */
public class BNiagaraVirtualStringWritable
  extends BStringWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStringWritable.class);
}
