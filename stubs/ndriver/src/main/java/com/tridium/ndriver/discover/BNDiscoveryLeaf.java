// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.discover;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNDiscoveryLeaf is one thing a discovery found: the types it can be added to the station as,
 * the name it is added under, whether a component of the station already stands for it, and what
 * it sets on the component added or matched for it.
 */
public class BNDiscoveryLeaf
  extends BStruct
  implements BINDiscoveryObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDiscoveryLeaf.class);

  /** The types the leaf can be added as. */
  public TypeInfo[] getValidDatabaseTypes()
  {
    return new TypeInfo[0];
  }

  /** The name the leaf is added under. */
  public String getDiscoveryName()
  {
    return getType().getTypeName();
  }

  /** True if the component stands for this leaf. */
  public boolean isExisting(BComponent target)
  {
    return false;
  }

  /** Sets what the leaf knows on the component added or matched for it. */
  public void updateTarget(BComponent target)
  {
  }
}
