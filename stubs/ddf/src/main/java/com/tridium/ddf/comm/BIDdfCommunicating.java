// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm).
package com.tridium.ddf.comm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A network or device that has a communicator: the devices below it without one of their own
 * talk through it.
 */
public interface BIDdfCommunicating
  extends BInterface
{
  BIDdfCommunicator getDdfCommunicator();

  Type TYPE = Sys.loadType(BIDdfCommunicating.class);
}
