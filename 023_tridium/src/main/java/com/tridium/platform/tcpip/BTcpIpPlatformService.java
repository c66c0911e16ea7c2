package com.tridium.platform.tcpip;

import com.tridium.platform.BPlatform;
import com.tridium.platform.BPlatformService;
import com.tridium.platform.daemon.LocalSessionUtil;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTcpIpPlatformService gives the station the TCP/IP settings of its host, as the host's
 * platform daemon tells them; when the daemon does not answer, the settings stay as they were.
 */
public class BTcpIpPlatformService
  extends BPlatformService
{
  public static final Property settings = newProperty(0, new BTcpIpHostSettings(), null);
  public BTcpIpHostSettings getSettings() { return (BTcpIpHostSettings)get(settings); }
  public void setSettings(BTcpIpHostSettings v) { set(settings, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTcpIpPlatformService.class);

  /**
   * The service is registered under its own type only.
   */
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public void loadPlatformServiceProperties()
  {
    try
    {
      // The settings are filled in place from the local daemon session.
      TcpUtil.loadFromSession(getSettings(), LocalSessionUtil.getLocalSession());
    }
    catch (Exception e)
    {
      // A failure is logged with its message only, not thrown, so loading the service goes on.
      BPlatform.log.error("Cannot read the TCP/IP settings of the host: " + e);
    }
  }
}
