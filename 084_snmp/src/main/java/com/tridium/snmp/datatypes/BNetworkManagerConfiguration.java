/*
 * Holds the settings for sending traps to a network manager as a Baja struct: two routing flags,
 * the manager's address text, its trap port, its SNMP version and its trap community. Every
 * setting is a framework property with a default. getManagerIp turns the stored address text into
 * an InetAddress and returns null when it cannot be resolved.
 */
package com.tridium.snmp.datatypes;

import java.net.InetAddress;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNetworkManagerConfiguration defines the Network Manager Configuration.
 */

public class BNetworkManagerConfiguration extends BStruct {

    /**
     * BNetworkManagerConfiguration no argument constructor
     */
    public BNetworkManagerConfiguration()  
    {
        
    }
    
    /**
     * BNetworkManagerConfiguration constructor with arguments
     */
    public BNetworkManagerConfiguration(boolean routeAlarms, boolean useDefaultNetworkManager,
                                        String networkManagerIpAddress, int networkManagerTrapsPort,
                                        String networkManagerTrapsCommunity)
    {
        // Values go straight into the properties. networkManagerSnmpVersion is not among the
        // arguments, so it keeps its default of 1.
        setRouteAlarmsToNetworkManager(routeAlarms);    
        setUseDefaultNetworkManager(useDefaultNetworkManager);
        setNetworkManagerIpAddress(networkManagerIpAddress);
        setNetworkManagerTrapsPort(networkManagerTrapsPort);
        setNetworkManagerTrapsCommunity(networkManagerTrapsCommunity);
    }
   
    public InetAddress getManagerIp()
    {
        try
        {
            // getByName accepts either a literal address or a host name; a host name triggers a
            // name lookup, so this call can block. Any exception, such as an unknown host, is
            // caught and turned into null, so callers must check the result.
            return InetAddress.getByName(getNetworkManagerIpAddress());
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
//--------------------------------------------------------------------------
// Properties
//--------------------------------------------------------------------------
    
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//--------------------------------------------------------------------------
// routeAlarmsToNetworkManager

  public static final Property routeAlarmsToNetworkManager = newProperty(0, true, null);

  /**
   * Both routing flags default to true.
   */
  public boolean getRouteAlarmsToNetworkManager() { return getBoolean(routeAlarmsToNetworkManager); }

  public void setRouteAlarmsToNetworkManager(boolean v) { setBoolean(routeAlarmsToNetworkManager, v,null); }

//--------------------------------------------------------------------------
// useDefaultNetworkManager

  public static final Property useDefaultNetworkManager = newProperty(0, true, null);

  public boolean getUseDefaultNetworkManager() { return getBoolean(useDefaultNetworkManager); }

  public void setUseDefaultNetworkManager(boolean v) { setBoolean(useDefaultNetworkManager, v, null); }

//--------------------------------------------------------------------------
// networkManagerIpAddress

  public static final Property networkManagerIpAddress = newProperty(0, "", null);

  public String getNetworkManagerIpAddress() { return getString(networkManagerIpAddress); }

  public void setNetworkManagerIpAddress(String v) { setString(networkManagerIpAddress,v,null); }

//--------------------------------------------------------------------------
// networkManagerTrapsPort

  public static final Property networkManagerTrapsPort = newProperty(0, 162, BFacets.makeInt(null, 0, 4999));

  /**
   * The default of 162 is the standard SNMP trap port; the facets declare a range of 0 to 4999 for
   * editors.
   */
  public int getNetworkManagerTrapsPort() { return getInt(networkManagerTrapsPort); }

  public void setNetworkManagerTrapsPort(int v) { setInt(networkManagerTrapsPort, v, null); }

//--------------------------------------------------------------------------
// networkManagerSnmpVersion

  public static final Property networkManagerSnmpVersion = newProperty(0, 1, BFacets.makeInt(null, 1, 2));

  /**
   * Version number held as a plain int that defaults to 1, with facets limiting editors to 1 or 2.
   */
  public int getNetworkManagerSnmpVersion() { return getInt(networkManagerSnmpVersion); }

  public void setNetworkManagerSnmpVersion(int v) { setInt(networkManagerSnmpVersion, v, null); }

//--------------------------------------------------------------------------
// networkManagerTrapsCommunity

  public static final Property networkManagerTrapsCommunity = newProperty(0, "public", null);

  /**
   * The trap community defaults to the text public.
   */
  public String getNetworkManagerTrapsCommunity() { return getString(networkManagerTrapsCommunity); }

  public void setNetworkManagerTrapsCommunity(String v) { setString(networkManagerTrapsCommunity, v, null); }

//--------------------------------------------------------------------------
// Type

  public Type getType() { return TYPE; }
  /**
   * Registers the struct type with Baja; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BNetworkManagerConfiguration.class);

}
