package com.tridium.platform.tcpip;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTcpIpHostSettings are the TCP/IP settings of a host: its name and its adapters
 * (BTcpIpAdapterSettings); read only when the host's daemon does not let them be changed.
 */
public class BTcpIpHostSettings
  extends BComponent
{
  public static final Property hostName = newProperty(0, "", null);
  public String getHostName() { return getString(hostName); }
  public void setHostName(String v) { setString(hostName, v, null); }

  /**
   * Set from the daemon's "readonly" attribute: true when the host's settings cannot be changed.
   */
  public static final Property isReadonly = newProperty(0, false, null);
  public boolean getIsReadonly() { return getBoolean(isReadonly); }
  public void setIsReadonly(boolean v) { setBoolean(isReadonly, v, null); }

  /**
   * Holds one BTcpIpAdapterSettings per adapter, named by its escaped id. TcpUtil replaces the
   * whole component on each read.
   */
  public static final Property adapters = newProperty(0, new BComponent(), null);
  public BComponent getAdapters() { return (BComponent)get(adapters); }
  public void setAdapters(BComponent v) { set(adapters, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTcpIpHostSettings.class);
}
