// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover).
package com.tridium.ddf.discover;

import com.tridium.ddf.comm.BIDdfCommunicator;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * What a discovery job discovers for: a network (its devices), a device's point extension (its
 * points) or another device extension (cameras of a recorder). Its communicator sends the
 * discovery's requests; its discovery preferences are those the managers run the job with.
 */
public interface BIDdfDiscoveryHost
  extends BInterface
{
  BIDdfCommunicator getDdfCommunicator();

  BDdfDiscoveryPreferences getDiscoveryPreferences();

  /** Where discovered objects are kept as components, or null. */
  BFolder getDiscoveryFolder();

  Type TYPE = Sys.loadType(BIDdfDiscoveryHost.class);
}
