// Stands in for a part this project does not ship: the developer driver framework, HTTP variant (com.tridium.ddfHttp).
package com.tridium.ddfHttp;

import com.tridium.ddf.BDdfCommDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpDevice is a device reached over HTTP through its own communicator (a
 * BDdfHttpCommunicator in its "communicator" slot).
 */
public abstract class BDdfHttpDevice
  extends BDdfCommDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpDevice.class);
}
