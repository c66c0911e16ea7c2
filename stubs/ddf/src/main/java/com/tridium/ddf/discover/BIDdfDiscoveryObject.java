// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover).
package com.tridium.ddf.discover;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Something a discovery found: the discovery job lists it, and the managers show it in their
 * discovery table.
 */
public interface BIDdfDiscoveryObject
  extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfDiscoveryObject.class);
}
