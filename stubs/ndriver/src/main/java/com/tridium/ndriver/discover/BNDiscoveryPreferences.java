// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.discover;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNDiscoveryPreferences are the settings of a discovery; its leaf type's properties are the
 * columns of the discovery table.
 */
public class BNDiscoveryPreferences
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDiscoveryPreferences.class);

  /** The type of what the discovery finds. */
  public Type getDiscoveryLeafType()
  {
    return BNDiscoveryLeaf.TYPE;
  }
}
