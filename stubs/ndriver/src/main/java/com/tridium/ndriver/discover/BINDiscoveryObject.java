// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.discover;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINDiscoveryObject is what a discovery finds: a leaf that can be added to the station.
 */
public interface BINDiscoveryObject
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BINDiscoveryObject.class);
}
