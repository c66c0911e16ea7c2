// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover).
package com.tridium.ddf.discover;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A discovery object that can be added to the station: as a component of one of its valid
 * database types, named by its discovery name. A leaf that is a device id is the device id of the
 * device added; a point leaf fills the proxy extension of the point added.
 */
public interface BIDdfDiscoveryLeaf
  extends BIDdfDiscoveryObject
{
  String getDiscoveryName();

  TypeInfo[] getValidDatabaseTypes();

  Type TYPE = Sys.loadType(BIDdfDiscoveryLeaf.class);
}
