// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.identify).
package com.tridium.ddf.identify;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfDeviceId identifies a device; its ping request type (null: the device is not pinged) is what
 * the device's ping, and a device discovery of candidate ids, send.
 */
public abstract class BDdfDeviceId
  extends BDdfIdParams
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDeviceId.class);

  /** The type of the ping request (a BIDdfPingRequest), or null. */
  public abstract Type getPingRequestType();
}
