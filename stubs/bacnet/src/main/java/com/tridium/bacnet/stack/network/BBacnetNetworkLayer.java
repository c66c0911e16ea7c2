// Stands in for a part this project does not ship (com.tridium.bacnet.stack.network).
package com.tridium.bacnet.stack.network;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetNetworkLayer holds the network ports of a BACnet stack; packets go out through the
 * first enabled port.
 */
public class BBacnetNetworkLayer
  extends BComponent
{
  public static final Property ipPort = newProperty(0, new BNetworkPort(), null);
  public BNetworkPort getIpPort() { return (BNetworkPort)get(ipPort); }
  public void setIpPort(BNetworkPort v) { set(ipPort, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNetworkLayer.class);

  /** Sends the application data unit to dest (to all of the port's network when broadcast). */
  public void send(BBacnetAddress dest, byte[] apdu, boolean broadcast, boolean expectingReply)
  {
    BNetworkPort[] ports = (BNetworkPort[])getChildren(BNetworkPort.class);
    for (int i = 0; i < ports.length; ++i)
      if (ports[i].getEnabled()) { ports[i].send(dest, apdu, broadcast, expectingReply); return; }
    throw new IllegalStateException("No enabled BACnet network port");
  }
}
