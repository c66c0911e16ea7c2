// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.datatypes;

import java.net.InetSocketAddress;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpAddress is a host (name or IP address) and a port.
 */
public class BIpAddress
  extends BAddress
{
  public static final Property ipAddress = newProperty(0, "", SfUtil.incl("ed"));
  public String getIpAddress() { return getString(ipAddress); }
  public void setIpAddress(String v) { setString(ipAddress, v, null); }

  public static final Property port = newProperty(0, 0, SfUtil.incl("ed", BFacets.makeInt(0, 65535)));
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpAddress.class);

  public BIpAddress() {}

  public BIpAddress(String ipAddress, int port)
  {
    setIpAddress(ipAddress);
    setPort(port);
  }

  /** The socket address of the host and port (unresolved if the host is unknown). */
  public Object getAddress()
  {
    return new InetSocketAddress(getIpAddress(), getPort());
  }

  public String toString(javax.baja.sys.Context cx) { return getIpAddress() + ':' + getPort(); }
}
