// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BDdfPointDeviceExt holds the proxy points of a developer driver's device and discovers them
 * through the device's communicator with its discovery preferences (its "discoveryPreferences"
 * slot).
 */
public abstract class BDdfPointDeviceExt
  extends BPointDeviceExt
  implements BIDdfDiscoveryHost
{
  /** The context discovery jobs of device extensions are submitted with. */
  public static final Context DEV_DEVICE_EXT_DISCOVER_ACTION = new BasicContext();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPointDeviceExt.class);

  public BDdfDiscoveryPreferences getDiscoveryPreferences()
  {
    BValue v = get("discoveryPreferences");
    return v instanceof BDdfDiscoveryPreferences ? (BDdfDiscoveryPreferences)v : new BDdfAutoDiscoveryPreferences();
  }

  public BFolder getDiscoveryFolder() { return null; }

  public BIDdfCommunicator getDdfCommunicator()
  {
    BDevice d = getDevice();
    return d instanceof BDdfDevice ? ((BDdfDevice)d).getDdfCommunicator() : null;
  }
}
