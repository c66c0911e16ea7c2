// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.identify).
package com.tridium.ddf.identify;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfDiscoverParams is a step of a discovery (see BIDdfDiscoverParams) whose requests are those of
 * getDiscoverRequestType unless a driver names several.
 */
public abstract class BDdfDiscoverParams
  extends BDdfIdParams
  implements BIDdfDiscoverParams
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDiscoverParams.class);

  public Type[] getDiscoverRequestTypes() { return null; }
}
