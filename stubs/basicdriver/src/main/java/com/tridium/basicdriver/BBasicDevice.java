// Stands in for a part this project does not ship (com.tridium.basicdriver).
package com.tridium.basicdriver;

import com.tridium.basicdriver.message.Message;

import javax.baja.driver.BDevice;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBasicDevice is a device of a basic driver: it talks through its network's
 * Comm.
 */
public abstract class BBasicDevice
  extends BDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicDevice.class);

  public BBasicNetwork getBasicNetwork() { return (BBasicNetwork)getNetwork(); }

  /** Send the message through the network and return its response. */
  public Message sendRequest(Message m)
    throws Exception
  {
    return getBasicNetwork().sendRequest(m);
  }
}
