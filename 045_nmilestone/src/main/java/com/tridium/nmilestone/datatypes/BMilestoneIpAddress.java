/*
 * Describes a Milestone device endpoint as one host string with two ports and turns it into
 * addresses: httpAddress and udpAddress pair the same host with the HTTP or UDP port, while
 * getAddress resolves the host to an InetAddress and yields null when resolution fails.
 */
package com.tridium.nmilestone.datatypes;

import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.ndriver.util.SfUtil;

import java.net.InetAddress;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Milestone specific IP device address.
 */
public class BMilestoneIpAddress
  extends BAddress
{
  /**
   * Integer facets with bounds 0 to 65536, shared by all three properties together with the ed
   * flag, so each editor shows the same range.
   */
  private static BFacets sf = BFacets.makeInt(null,0,65536);

  public static final Property ipAddress = newProperty(0,"",SfUtil.incl("ed",sf));
  public static final Property udpPort = newProperty(0,1025,SfUtil.incl("ed",sf));
  public static final Property httpPort = newProperty(0,80,SfUtil.incl("ed",sf));

  public static final Type TYPE = Sys.loadType(BMilestoneIpAddress.class);

  public String getIpAddress() { return getString(ipAddress); }
  public void setIpAddress(String v) { setString(ipAddress,v,null); }
  
  public int getUdpPort() { return getInt(udpPort); }
  public void setUdpPort(int v) { setInt(udpPort,v,null); }
  
  public int getHttpPort() { return getInt(httpPort); }
  public void setHttpPort(int v) { setInt(httpPort,v,null); }

  public Type getType() { return TYPE; }

  public BIpAddress httpAddress() { return new BIpAddress(getIpAddress(), getHttpPort()); }
  public BIpAddress udpAddress() { return new BIpAddress(getIpAddress(), getUdpPort()); }
  
  /**
   * Get the IP address, or null if it cannot be resolved.
   */
  public InetAddress getInetAddress() 
  {
    // Any exception, such as an unknown host, is swallowed and returned as null, so callers of
    // getInetAddress and getAddress must check for null; resolving a host name may also block on a
    // DNS lookup.
    try
      { return InetAddress.getByName(getIpAddress()); }
    catch(Exception e) { return null; }
  }
  
  /**
   * Get the address of this IP device.
   */
  public Object getAddress() 
  { 
    return getInetAddress();
  }

}
