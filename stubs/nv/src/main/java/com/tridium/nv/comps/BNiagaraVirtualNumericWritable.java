// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.comps;

import javax.baja.control.BNumericWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualNumericWritable stands for a writable numeric point of a remote station among the
 * virtual components.
 */
public class BNiagaraVirtualNumericWritable
  extends BNumericWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNumericWritable.class);
}
