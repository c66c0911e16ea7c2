// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover.auto).
package com.tridium.ddf.discover.auto;

import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfDeviceDiscoveryPreferences are the discovery preferences of a network: the range of its
 * device discovery, discover parameters of the driver or candidate device ids (the device ids
 * of devices that may be there: each is pinged).
 */
public class BDdfDeviceDiscoveryPreferences
  extends BDdfAutoDiscoveryPreferences
{
  public static final Property min = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getMin() { return (BDdfIdParams)get(min); }
  public void setMin(BDdfIdParams v) { set(min, v, null); }

  public static final Property max = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getMax() { return (BDdfIdParams)get(max); }
  public void setMax(BDdfIdParams v) { set(max, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDeviceDiscoveryPreferences.class);

  /** Candidate device ids are listed as themselves. */
  public Type getDiscoveryLeafType()
  {
    return getMin() instanceof BIDdfDiscoveryLeaf && !(getMin() instanceof BIDdfDiscoverParams) ? getMin().getType() : null;
  }
}
