// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.identify).
package com.tridium.ddf.identify;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfIdParams identifies something of a driver's device to its requests: a device, a point, what
 * a read or write addresses, a step of discovery. Drivers subclass it with the properties their
 * requests need; two that are equivalent identify the same thing.
 */
public class BDdfIdParams
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfIdParams.class);
}
