package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.loncomm.NLonComm;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;

import java.net.InetAddress;

import javax.baja.log.Log;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * BIpLonNetworkConfig is the Network Configuration value object of a BIpChannel.
 * It is a child of the BIpChannel.
 */
public class BIpLonNetworkConfig extends BComponent 
{

  /**
   * Name of no adapter.
   */
  private static String NONE = Lexicon.make("lonIp").getText("adapter.none");
  
  /**
   * Ordinal array for no adapter
   */
  private static int[] noneOrdinals = {-1};
  
  /**
   * The array of enum list for the adapter property.
   */
  private static String[] noAdapterArray = {NONE};

  // *************************************************************************
  // Property values
  // *************************************************************************
  
  /**
   * The isConfigServer property indicates whether or not this node 
   * will be a Config Server.
   */
  public static final Property isConfigServer = newProperty(0, true, null);
	
  /**
   * The rcvPort property indicates the UDP port number on which packets 
   * are received by the communication layer.
   * 
   * @org 1628
   */
  public static final Property rcvPort = newProperty(0, 1628, 
    BFacets.make(BFacets.MIN, BInteger.make(0), 
                 BFacets.MAX, BInteger.make((char)-1)));
  
  /**
   * The configServerIp property indicates the IP address of the 
   * Master Config Server for the network.
   */
  public static final Property configServerIp = newProperty(0, BIpAddress.DEFAULT, null);
    
  /**
   * The configServerPort property indicates the UDP port number 
   * of the configuration server.
   * 
   * @org 1629
   */
  public static final Property configServerPort = newProperty(0, 1629, 
    BFacets.make(BFacets.MIN, BInteger.make(0), 
                 BFacets.MAX, BInteger.make((char)-1)));

  /**
   * The netName property is a string containing the name of the network which 
   * is in the CCS_DATA structure stored in each node's flash.
   */
  public static final Property netName = newProperty(0, "Niagara", null);

  /**
   * The useExtendedNat property determines how a node learns about the 
   * NAT address. If set to true, the node will learn about the NAT address 
   * from other nodes via the NAT tables.
   */
  public static final Property useExtendedNat = newProperty(0, false, null); 

  /**
   * The adapter property is the ordinal of the network adapter 
   * to use on this node.
   */
  public static final Property adapter = 
    newProperty(64, 
    BDynamicEnum.make(-1, BEnumRange.make(noneOrdinals, noAdapterArray)), null);
  
  /**
   * The myIpAddress property is the IP address of this node to be learned 
   * from the ccUnsolicitedAppMsg from this node.
   */
  public static final Property myIpAddress = newProperty(Flags.READONLY, BIpAddress.DEFAULT, null);

  /**
   * The natIpAddress property is the NAT IP address of this node 
   * to be learned from the ccUnsolicitedAppMsg from this node.
   */
  public static final Property natIpAddress = newProperty(0, BIpAddress.DEFAULT, null);

  /**
   * Get the is config server property.
   * This property indicates whether or not this node 
   * will be a Config Server.
   * 
   * @return the is config server property.
   */
  public boolean getIsConfigServer() {return getBoolean(isConfigServer);}

  /**
   * Set the is config server property.
   * This property indicates whether or not this node 
   * will be a Config Server.
   * 
   * @param v the new value for the is config server property.
   */
  public void setIsConfigServer(boolean v) {setBoolean(isConfigServer, v, null);}

  /**
   * Get the rcv port property.
   * This property indicates the UDP port number on which packets 
   * are received by the communication layer.
   * 
   * @return the rcv port property.
   */
  public int getRcvPort() {return getInt(rcvPort);}

  /**
   * Set the rcv port property.
   * This property indicates the UDP port number on which packets 
   * are received by the communication layer.
   * 
   * @param v the new value for the rcv port property.
   */
  public void setRcvPort(int v) {setInt(rcvPort, v, null);}

  /**
   * Get the config server ip property.
   * This property indicates the IP address of the 
   * Master Config Server for the network.
   * 
   * @return the config server ip property.
   */
  public BIpAddress getConfigServerIp() {return (BIpAddress)get(configServerIp);}

  /**
   * Set the config server ip property.
   * This property indicates the IP address of the 
   * Master Config Server for the network.
   * 
   * @param v the new value for the config server ip property.
   */
  public void setConfigServerIp(BIpAddress v) {set(configServerIp, v, null);}

  /**
   * Get the config server port property.
   * This property indicates the UDP port number 
   * of the configuration server.
   * 
   * @return the config server port property.
   */
  public int getConfigServerPort() {return getInt(configServerPort);}

  /**
   * Set the config server port property.
   * This property indicates the UDP port number 
   * of the configuration server.
   * 
   * @param v the new value for the config server port property.
   */
  public void setConfigServerPort(int v) {setInt(configServerPort, v, null);}

  /**
   * Get the net name property.
   * This property is a string containing the name of the network which 
   * is in the CCS_DATA structure stored in each node's flash.
   * 
   * @return the net name property.
   */
  public String getNetName() {return getString(netName);}

  /**
   * Set the net name property.
   * This property is a string containing the name of the network which 
   * is in the CCS_DATA structure stored in each node's flash.
   * 
   * @param v the new value for the net name property.
   */
  public void setNetName(String v) {setString(netName, v, null);}

  /**
   * Get the use extended nat property.
   * This property determines how a node learns about the 
   * NAT address. If set to true, the node will learn about the NAT address 
   * from other nodes via the NAT tables.
   * 
   * @return the use extended nat property.
   */
  public boolean getUseExtendedNat() {return getBoolean(useExtendedNat);}

  /**
   * Set the use extended nat property.
   * This property determines how a node learns about the 
   * NAT address. If set to true, the node will learn about the NAT address 
   * from other nodes via the NAT tables.
   * 
   * @param v the new value for the use extended nat property.
   */
  public void setUseExtendedNat(boolean v) {setBoolean(useExtendedNat, v, null);}

  /**
   * Get the adapter property.
   * This property is the ordinal of the network adapter 
   * to use on this node.
   * 
   * @return the adapter property.
   */
  public BEnum getAdapter() {return (BEnum)get(adapter);}

  /**
   * Set the adapter property.
   * This property is the ordinal of the network adapter 
   * to use on this node.
   * 
   * @param v the new value for the adapter property.
   */
  public void setAdapter(BEnum v) {set(adapter, v, null);}
  
  /**
   * Get the my ip address property.
   * This property is the IP address of this node to be learned 
   * from the ccUnsolicitedAppMsg from this node.
   * 
   * @return the my ip address property.
   */
  public BIpAddress getMyIpAddress() {return (BIpAddress)get(myIpAddress);}

  /**
   * Set the my ip address property.
   * This property is the IP address of this node to be learned 
   * from the ccUnsolicitedAppMsg from this node.
   * 
   * @param v the new value for the my ip address property.
   */
  public void setMyIpAddress(BIpAddress v) {set(myIpAddress, v, null);}
  
  /**
   * Get the nat ip address property.
   * This property is the NAT IP address of this node 
   * to be learned from the ccUnsolicitedAppMsg from this node.
   * 
   * @return the nat ip address property.
   */
  public BIpAddress getNatIpAddress() {return (BIpAddress)get(natIpAddress);}

  /**
   * Set the nat ip address property.
   * This property is the NAT IP address of this node 
   * to be learned from the ccUnsolicitedAppMsg from this node.
   * 
   * @param v the new value for the nat ip address property.
   */
  public void setNatIpAddress(BIpAddress v) {set(natIpAddress, v, null);}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Get the type.
   */
  public Type getType() {return TYPE;}

  /**
   * Generated Type contract implementation.
   */
  public static final Type TYPE = Sys.loadType(BIpLonNetworkConfig.class); 
  
  /**
   * Property changed callback.  This method will be
   * invoked whenever a property of the component is
   * changed due to execution of set, setFlags, setFlag,
   * or setSlot.
   */
  public void changed(Property property, Context context) 
  {
    // Call the base handler first so it always sees the change, even when this component is not
    // running and the method returns early.
    super.changed(property, context);
    
    // Do nothing if we are not running
    if (!isRunning()) return;

    // if isConfigServer flag is changed, do changes
    if (property == isConfigServer) 
    {
      // The configServerIp flag is updated before the internalChange check, so internal changes to
      // isConfigServer still update it.
      setFlag(context);
    }
    
    // If we just handled internal changes, don't restart again
    if (context == BMemberTable.internalChange) return;
    
    // If adapter is changed
    if (property == adapter)
    {
      // Adapter was changed.
      
      resetIp();
      // Restart LonComm
      restart();
    }
    // If myIP is changed externally, restart LonComm
    else if (property == myIpAddress)
    {
      // updateMyIp sets this property with the internalChange context, which returns above. Only
      // outside edits reach this point and restart LonComm, so updateMyIp cannot trigger a restart
      // loop.
      restart();
    }
    // Otherwise, pass the changed event to the parent
    else
    {
      ((BComponent)getParent()).changed(BIpChannel.networkConfig, context);
    }
  }
  
  /**
   * Sets up the log, the config server ip flag and the adapter list.
   */
  public void started() throws Exception
  {
    // The log must be assigned before initAdapter, because updateMyIp and restart report errors
    // through it. getLonNetwork assumes this object's grandparent is a BLonNetwork.
    log = Log.getLog(getLonNetwork().getLogName());
    setFlag(null);
    initAdapter();
  }

  /**
   * Sets or clears the bit with value 4 in the configServerIp flags to match isConfigServer. All
   * other flag bits are kept as they are.
   */
  private final void setFlag(Context context)
  {
    int flags = getFlags(configServerIp);
    flags = getIsConfigServer() ? 
      (flags |  4) : 
      (flags & ~(4));
    setFlags(configServerIp, flags, context);    
  }

  /**
   * Returns the appropriate segment config server.
   * 
   * @param member LonIp Channel Member.
   * @return an IP address for the member in this thread's segment.
   */
  public BIpAddress getSegmentConfigServerIp(BChannelMember member)
  {
    // A NAT address equal to BIpAddress.DEFAULT is treated as meaning no NAT is in use.
    BIpAddress myNatAddress     = getNatIpAddress();
    BIpAddress myUcAddress      = getMyIpAddress();
    if(myNatAddress.equals(BIpAddress.DEFAULT))
    {
      // All our traffic is on the same segment.
      return myUcAddress;
    }
    else
    {
      BIpAddress memberNatAddress = member.getNatIpAddress();
      if(!myNatAddress.equals(memberNatAddress))
      {
        // Our traffic is on different segments use the NAT address.
        return myNatAddress;
      }
      else
      {
        // Our traffic is on the same NAT segment.
        return myUcAddress;
      }
    }
  }

  /**
   * Accessor method.
   * 
   * @return the NAT address.  If it is set then use it, if not use the unicast address.
   */
  public BIpAddress getMyNetworkIp()
  {
    // Falls back to the unicast address when no NAT address has been set.
    BIpAddress value = getNatIpAddress();
    if(value.equals(BIpAddress.DEFAULT)) value = getMyIpAddress();
    return value;
  }
  
  /**
   * Utility method to answer whether the given member is this node.
   * 
   * @param member LonIp Channel Member to compare.
   * @return true if member address/port matches.
   */
  public boolean isLocal(BChannelMember member)
  {
    // A member counts as local only if unicast address, NAT address and port all match. The
    // member's port is compared with rcvPort.
    boolean match = false;
    BIpAddress memberAddress = member.getIpUcAddress();
    BIpAddress configAddress = getMyIpAddress();
    BIpAddress memberNat     = member.getNatIpAddress();
    BIpAddress configNat     = getNatIpAddress();
    int       memberPort     = member.getIpUcPort();
    int       configPort     = getRcvPort();
    if (memberAddress.equals(configAddress) && 
        memberNat.equals(configNat) && memberPort == configPort)
    {
      match = true;
    }     

    return match;
  }

  /**
   * Set the adapter ordinal and rebuild the list of available adapters.
   */
  private final void initAdapter()
  {
    BTcpIpPlatformService service = 
      (BTcpIpPlatformService)Sys.getService(BTcpIpPlatformService.TYPE);
    // The service is leased before its settings are read below.
    service.lease();

    BDynamicEnum adapter = (BDynamicEnum)getAdapter();
  
    BTcpIpHostSettings tcpIpSettings = service.getSettings();
    Array enumArray = new Array(String.class);
    Array ipArray = new Array(String.class);
    
    // Only enabled adapters are collected. enums[i] and ips[i] describe the same adapter, so the
    // enum ordinal works as an index into ips.
    SlotCursor c = tcpIpSettings.getAdapters().getProperties();
    while(c.next(BTcpIpAdapterSettings.class))
    {
      BTcpIpAdapterSettings settings = (BTcpIpAdapterSettings)c.get();
      if(!settings.getIsAdapterEnabled()) continue;
      // The description is escaped here, and resetIp escapes it the same way before comparing it
      // with the selected tag.
      enumArray.add(SlotPath.escape(settings.getDescription()));
      ipArray.add(settings.getIpAddress());
    }
    String[] enums = (String[])enumArray.trim();
    String[] ips   = (String[])ipArray.trim();
    
    boolean mustSet = false;
    
    BEnumRange range = adapter.getRange();
    int[] ordinals = range.getOrdinals();
    // The range is rebuilt only when the adapter count or a tag differs. Tags are compared by
    // position, so a reordered list also triggers a rebuild.
    if(ordinals.length != enums.length)
    {
      mustSet = true;
    }
    else
    {
      for(int i = 0; i < ordinals.length; i++)
      {
        String e = range.getTag(ordinals[i]);
        if(!e.equals(enums[i]))
        {
          mustSet = true;
          break;
        }
      }
    }
    
    // Search for the adapter address as in the running list
    String myIp = getMyIpAddress().getInetAddress().getHostAddress();
    // Stays at 0, the first adapter, when myIpAddress matches no enabled adapter.
    int ord = 0;
    boolean ipFound = false;
    for(int i=0; i < ips.length; i++)
    {
      if(myIp.equals(ips[i]))
      {
        ord = i;
        ipFound = true;
        break;
      }
    }
    
    // When the range is unchanged, the current selection is kept even if it differs from ord.
    if(mustSet)
    {
      BEnumRange newRange = BEnumRange.make(enums);
      BDynamicEnum de = BDynamicEnum.make(ord, newRange);
      setAdapter(de);
    }
    // When the current IP belongs to no enabled adapter, the first one's IP is used. With no
    // enabled adapters, myIpAddress is left as it is.
    if(!ipFound && ips.length > 0)
    {
      updateMyIp(ips[0]);
    }
  }

  /**
   * Reset IP address to that of the adapter property. This is called after
   * a client changes the adapter property.
   */
  private final void resetIp()
  {
    BTcpIpPlatformService service = 
      (BTcpIpPlatformService)Sys.getService(BTcpIpPlatformService.TYPE);
    service.lease();

    // Use the first enabled adapter whose description matches the selected tag
    String adapter = getAdapter().getTag();
    // The first enabled adapter whose escaped description equals the tag wins. If none matches,
    // myIpAddress is left unchanged.
    SlotCursor c = service.getSettings().getAdapters().getProperties();
    while(c.next(BTcpIpAdapterSettings.class))
    {
      BTcpIpAdapterSettings settings = (BTcpIpAdapterSettings)c.get();
      if(settings.getIsAdapterEnabled() && adapter.equals(SlotPath.escape(settings.getDescription())))
      {
        updateMyIp(settings.getIpAddress());
        break;
      }
    }
  }

  /**
   * Utility method to update the channel member's key and myIp to external value.
   * @param newIp String representation of the external ip address to change IP Channel to.
   */
  private final void updateMyIp(String newIp)
  {
    // Try to set the myIP property
    // Must update the channelMember, with the old member's address,in the channel's
    // memberTable. Otherwise, you will have a discrepancy when searching memberTable entries. 
    try 
    {
      // The member is looked up by the old address, with port 0 meaning any port, before that
      // address is overwritten. The lookup may return null.
      BChannelMember member = getIpChannel().getMemberTable().findEntry(getMyIpAddress(),0);
      // If the address string fails to resolve, the error is logged and nothing is changed.
      BIpAddress newIpAddr = BIpAddress.make(InetAddress.getByName(newIp));
      set(myIpAddress, newIpAddr, BMemberTable.internalChange);
      // Keeps the member table entry consistent with the new address, so later findEntry calls
      // still locate this node.
      if(member != null) member.setIpUcAddress(newIpAddr);
    }
    catch(Exception err) { log.error(err.getMessage()); }
  }
  
  /**
   * Stop and start LonComm.
   */
  private final void restart()
  {
    try
    {
      // Any failure while stopping or starting LonComm is logged, not rethrown, so the change that
      // triggered it still completes.
      NLonComm lonComm = (NLonComm)getLonNetwork().lonComm();
      // Stop LonComm
      lonComm.stop();
      // Restart LonComm
      lonComm.start();
      log.trace("IpLonNetworkConfig myIp address changed");
    }
    catch(Throwable err)
    {
      log.error(err.getMessage());
    }
  }
  
  /**
   * Returns the parent LonNetwork.
   * 
   * @return the LonNetwork this object is under.
   */
  private final BLonNetwork getLonNetwork()
  {
    // Assumes the hierarchy BLonNetwork > BIpChannel > this object.
    return (BLonNetwork)getParent().getParent();
  }
  
  /**
   * Returns the parent IP channel.
   * @return BIpChannel
   */
  private final BIpChannel getIpChannel()
  {
    return (BIpChannel)getParent();
  }

  /////////////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////////////
  
  private Log log;
  
}
