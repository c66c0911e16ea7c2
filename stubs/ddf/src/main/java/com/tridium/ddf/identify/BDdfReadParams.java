// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.identify).
package com.tridium.ddf.identify;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfReadParams say how a proxy point is read: its read request type is made, given these
 * parameters and the proxies that share them, and sent when the point is polled.
 */
public abstract class BDdfReadParams
  extends BDdfIdParams
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfReadParams.class);

  /** The type of the read request (a BDdfReadRequest). */
  public abstract Type getReadRequestType();
}
