// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.discover;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINDiscoveryHost is what discovers: the discovery job asks it for what it finds with the
 * preferences given.
 */
public interface BINDiscoveryHost
  extends BInterface
{
  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs)
    throws Exception;

  public static final Type TYPE = Sys.loadType(BINDiscoveryHost.class);
}
