// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.identify).
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Parameters of a return to automatic: the type of the request (a BDdfWriteRequest) sent when a
 * proxy point's override is released.
 */
public interface BIDdfAutoParams
  extends BInterface
{
  Type getAutoRequestType();

  Type TYPE = Sys.loadType(BIDdfAutoParams.class);
}
