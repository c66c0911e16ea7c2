// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.discover;

import javax.baja.gx.BImage;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINDiscoveryIcon is a discovery object with an icon of its own in the discovery table.
 */
public interface BINDiscoveryIcon
  extends BInterface
{
  public BImage getDiscoveryIcon();

  public static final Type TYPE = Sys.loadType(BINDiscoveryIcon.class);
}
