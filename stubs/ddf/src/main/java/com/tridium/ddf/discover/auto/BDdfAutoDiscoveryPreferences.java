// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover.auto).
package com.tridium.ddf.discover.auto;

import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfAutoDiscoveryPreferences give the range a discovery job walks, from min to max: discover
 * parameters (BIDdfDiscoverParams) whose requests are sent, or candidate device ids that are
 * pinged. Drivers subclass it with min and max properties of their types; without them nothing is
 * discovered.
 */
public class BDdfAutoDiscoveryPreferences
  extends BDdfDiscoveryPreferences
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfAutoDiscoveryPreferences.class);

  public BDdfIdParams getMin() { return null; }

  public BDdfIdParams getMax() { return null; }
}
