package com.tridium.platform.tcpip;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTcpIpAdapterSettings are the settings of one network adapter of a host.
 */
public class BTcpIpAdapterSettings
  extends BStruct
{
  /**
   * TcpUtil uses the escaped form of this id as the adapter's slot name among the host's adapters.
   */
  public static final Property adapterId = newProperty(0, "", null);
  public String getAdapterId() { return getString(adapterId); }
  public void setAdapterId(String v) { setString(adapterId, v, null); }

  /**
   * An adapter counts as enabled unless set otherwise.
   */
  public static final Property isAdapterEnabled = newProperty(0, true, null);
  public boolean getIsAdapterEnabled() { return getBoolean(isAdapterEnabled); }
  public void setIsAdapterEnabled(boolean v) { setBoolean(isAdapterEnabled, v, null); }

  public static final Property ipAddress = newProperty(0, "", null);
  public String getIpAddress() { return getString(ipAddress); }
  public void setIpAddress(String v) { setString(ipAddress, v, null); }

  /**
   * The text shown for the adapter. TcpUtil sets it to the id when the daemon gives none.
   */
  public static final Property description = newProperty(0, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTcpIpAdapterSettings.class);
}
