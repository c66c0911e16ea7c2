// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.identify).
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One step of a discovery: a discovery job walks from the first step to the last (getNext until a
 * step is not after the one before, or is after the last), sending the step's discover requests
 * (getDiscoverRequestTypes, else getDiscoverRequestType) and listing the discovery objects that
 * their responses parse.
 */
public interface BIDdfDiscoverParams
  extends BInterface
{
  BIDdfDiscoverParams getFirst();

  BIDdfDiscoverParams getLast();

  BIDdfDiscoverParams getNext();

  boolean isAfter(BIDdfDiscoverParams other);

  Type getDiscoverRequestType();

  /** The types of the requests of this step, or null for getDiscoverRequestType alone. */
  Type[] getDiscoverRequestTypes();

  Type TYPE = Sys.loadType(BIDdfDiscoverParams.class);
}
