// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.discover;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNPointDiscoveryLeaf is a point a discovery found: it is added as a control point whose proxy
 * extension is of its device extension's proxy type, and updateTarget gets the point.
 */
public class BNPointDiscoveryLeaf
  extends BNDiscoveryLeaf
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointDiscoveryLeaf.class);
}
