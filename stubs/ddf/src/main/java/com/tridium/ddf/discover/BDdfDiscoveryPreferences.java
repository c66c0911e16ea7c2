// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover).
package com.tridium.ddf.discover;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfDiscoveryPreferences say how a host discovers; its leaf type gives the columns of the
 * managers' discovery table.
 */
public class BDdfDiscoveryPreferences
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDiscoveryPreferences.class);

  /** The type of what the discovery lists (null: not known before it runs). */
  public Type getDiscoveryLeafType() { return null; }
}
