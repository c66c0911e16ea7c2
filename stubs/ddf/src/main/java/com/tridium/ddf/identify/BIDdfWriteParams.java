// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.identify).
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Parameters of a write: the type of the write request (a BDdfWriteRequest) that a proxy point
 * sends when its value is written.
 */
public interface BIDdfWriteParams
  extends BInterface
{
  Type getWriteRequestType();

  Type TYPE = Sys.loadType(BIDdfWriteParams.class);
}
