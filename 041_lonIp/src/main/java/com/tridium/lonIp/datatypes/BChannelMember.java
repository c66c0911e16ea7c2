/*
 * Keeps one LonWorks/IP channel member's addressing, routing masks, device flags and state as
 * component properties, and reacts to edits by notifying the owning channel. Incoming data enters
 * through storeChannelRoute, storeDeviceConfiguration, updateNat and storeLocalConfiguration.
 * Writes tagged with the BMemberTable.internalChange context stop changed() after the address
 * manager is told, so data learned from the network is not pushed back out. Other edits go to the
 * channel's config server when this station is the config server, or to the channel monitor when
 * this member is the local one. The parent must be a BMemberTable whose own parent is a
 * BIpChannel, because several methods cast the grandparent to BIpChannel.
 */
package com.tridium.lonIp.datatypes;

import com.tridium.lonIp.ChannelMonitor;
import com.tridium.lonIp.ConfigServer;
import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;
import com.tridium.lonIp.enums.BMemberStateEnum;
import com.tridium.lonIp.enums.BStatusAuxCommandEnum;
import com.tridium.lonIp.messages.ChannelRouting;
import com.tridium.lonIp.messages.DeviceRegistration;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.util.MemberAction;
import com.tridium.lonworks.datatypes.BLonRouteTable;

import java.net.InetAddress;

import javax.baja.log.Log;
import javax.baja.lonworks.BLocalLonDevice;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.datatypes.BAddressEntry;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BChannelMember is one device contained within a BMemberTable.  This table is
 * contained within a BIpChannel.
 */
public class BChannelMember extends BComponent implements BIStatus
{
  // /////////////////////////////////////////////////////////////////
  // Properties
  // /////////////////////////////////////////////////////////////////
  public static final Property cnName = newProperty(0, "", null);
  /**
   * Unicast address of the member; getNetworkIp and getSegmentIp choose between it and
   * natIpAddress.
   */
  public static final Property ipUcAddress = newProperty(0, BIpAddress.DEFAULT, null);
  /**
   * Defaults to 1628; storeLocalConfiguration replaces it with the configured receive port for the
   * local member.
   */
  public static final Property ipUcPort = newProperty(0, 1628, null);
  /**
   * BIpAddress.DEFAULT here means the member has no NAT address, which is the test hasNatIp uses.
   */
  public static final Property natIpAddress = newProperty(0, BIpAddress.DEFAULT, null);
  public static final Property ipFlags = newProperty(0, BIpLonIpFlagsEnum.Udp, null);
  public static final Property routerType = newProperty(0, BIpLonRouterTypeEnum.Configured, null);
  public static final Property cnFlags = newProperty(0, BIpLonCnFlagsEnum.none, null);
  public static final Property nodeType = newProperty(0, BIpLonNodeTypeEnum.NonIpToIpRouter, null);
  public static final Property subnetNode = newProperty(0, BSubnetNode.DEFAULT, null);
  /** subnetMask */
  public static final Property subnetMask = newProperty(0, BLonRouteTable.DEFAULT, null);
  /** groupMask */
  public static final Property groupMask = newProperty(0, BLonRouteTable.DEFAULT, null);
  public static final Property neuronId = newProperty(0, BNeuronId.DEFAULT, null);
  /** domainId */
  public static final Property domainId = newProperty(0, BDomainId.DEFAULT, null);
  /**
   * Moved forward by updateTime and storeLocalConfiguration so that it ends up later than the last
   * stamp it was compared against.
   */
  public static final Property configTimeStamp = newProperty(0, BDateTime.DEFAULT, null);
  /**
   * Compared with the incoming message stamp in storeChannelRoute to tell the caller whether
   * routing changed.
   */
  public static final Property routeTimeStamp = newProperty(0, BDateTime.DEFAULT, null);
  /**
   * Starts at 1, so the first getSequenceAndIncrement call returns 2.
   */
  public static final Property sequence = newProperty(0, 1, null);
  /** state */
  public static final Property iState = newProperty(0, BMemberStateEnum.NewMember, null);
  /** faultCause */
  public static final Property faultCause = newProperty(0, "", null);

  // /////////////////////////////////////////////////////////////////
  // Actions
  // /////////////////////////////////////////////////////////////////
  /** update */
  public static final Action update =
    newAction(0, null);
  /** getStatistics */
  public static final Action getStatistics =
    newAction(0, null);
  /** getStatusAux */
  public static final Action getStatusAux =
          newAction(0, BStatusAuxCommandEnum.StatusNoClear, null);


  public static final Type TYPE = Sys.loadType(BChannelMember.class);

  //////////////////////////////////////////////////////////////////
  // Property Accessors
  // /////////////////////////////////////////////////////////////////

  public String getCnName() { return getString(cnName); }
  public void setCnName(String v) { setString(cnName, v, null); }

  /**
   * These setters pass a null context, so changed() does not take the internalChange early return
   * and forwards the edit to the config server or channel monitor.
   */
  public BIpAddress getIpUcAddress() { return (BIpAddress)get(ipUcAddress); }
  public void setIpUcAddress(BIpAddress v) { set(ipUcAddress, v, null); }

  public int getIpUcPort() { return getInt(ipUcPort); }
  public void setIpUcPort(int v) { setInt(ipUcPort, v, null); }

  public BIpAddress getNatIpAddress() { return (BIpAddress)get(natIpAddress); }
  public void setNatIpAddress(BIpAddress v) { set(natIpAddress, v, null); }

  public BIpLonIpFlagsEnum getIpFlags() { return (BIpLonIpFlagsEnum)get(ipFlags); }
  public void setIpFlags(BIpLonIpFlagsEnum v) { set(ipFlags, v, null); }

  public BIpLonRouterTypeEnum getRouterType() { return (BIpLonRouterTypeEnum)get(routerType); }
  public void setRouterType(BIpLonRouterTypeEnum v) { set(routerType, v, null); }

  public BIpLonCnFlagsEnum getCnFlags() { return (BIpLonCnFlagsEnum)get(cnFlags); }
  public void setCnFlags(BIpLonCnFlagsEnum v) { set(cnFlags, v, null); }

  public BIpLonNodeTypeEnum getNodeType() { return (BIpLonNodeTypeEnum)get(nodeType); }
  public void setNodeType(BIpLonNodeTypeEnum v) { set(nodeType, v, null); }

  public BSubnetNode getSubnetNode() { return (BSubnetNode)get(subnetNode); }
  public void setSubnetNode(BSubnetNode v) { set(subnetNode, v, null); }

  /**
   * Get the subnetMask property.
   * @return BLonRouteTable
   */
  public BLonRouteTable getSubnetMask() { return (BLonRouteTable)get(subnetMask); }

  /**
   * Set the subnetMask property.
   * @param v The value to set.
   */
  public void setSubnetMask(BLonRouteTable v) { set(subnetMask, v, null); }

  /**
   * Get the groupMask property.
   * @return BLonRouteTable
   */
  public BLonRouteTable getGroupMask() { return (BLonRouteTable)get(groupMask); }

  /**
   * Set the groupMask property.
   * @param v The value to set.
   */
  public void setGroupMask(BLonRouteTable v) { set(groupMask, v, null); }

  public BNeuronId getNeuronId() { return (BNeuronId)get(neuronId); }
  public void setNeuronId(BNeuronId v) { set(neuronId, v, null); }

  /**
   * Get the domainId property.
   * @return BDomainId
   */
  public BDomainId getDomainId() { return (BDomainId)get(domainId); }

  /**
   * Set the domainId property.
   * @param v The value to set.
   */
  public void setDomainId(BDomainId v) { set(domainId, v, null); }

  public BDateTime getConfigTimeStamp() { return (BDateTime)get(configTimeStamp); }
  public void setConfigTimeStamp(BDateTime v) { set(configTimeStamp, v, null); }

  public BDateTime getRouteTimeStamp() { return (BDateTime)get(routeTimeStamp); }
  public void setRouteTimeStamp(BDateTime v) { set(routeTimeStamp, v, null); }

  public int getSequence() { return getInt(sequence); }
  public void setSequence(int v) { setInt(sequence, v, null); }

  /**
   * Get the state property.
   * @return BMemberStateEnum
   */
  public BMemberStateEnum getIState() { return (BMemberStateEnum)get(iState); }

  /**
   * Set the state property.
   * @param v The value to set.
   */
  public void setIState(BMemberStateEnum v) { set(iState, v, null); }

  /**
   * Get the faultCause property.
   * @return String
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the faultCause property.
   * @param v The value to set.
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  // /////////////////////////////////////////////////////////////////
  // Action Invokers
  // /////////////////////////////////////////////////////////////////

  /**
   * Invoke the update action.
   */
  public void update() { invoke(update, null, null); }

  /**
   * Invoke the getStatistics action.
   */
  public void getStatistics() { invoke(getStatistics, null, null); }

  /**
   * Invoke the getStatusAux action.
   */
  public void getStatusAux(BStatusAuxCommandEnum v)  { invoke(getStatusAux, v, null); }

  // /////////////////////////////////////////////////////////////////
  // BComponent Overrides
  // /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Each property edit on a running member is routed here: a state edit resets retries, addressing
   * edits reach the address manager, and unless the edit is internal it is forwarded by role.
   */
  public void changed(Property property, Context context)
  {
    // Edits made while the component is not running, such as during load, produce no
    // notifications.
    if (!isRunning()) return;

    if (property == iState)
    {
      // Any state transition starts the retry count over; the fault cause is kept only while the
      // state is Error.
      retryCount = 0;
      if (getIState() != BMemberStateEnum.Error)
        setFaultCause("");
    }

    // Throws ClassCastException if the grandparent is not a BIpChannel; isParentLegal only checks
    // the direct parent.
    BIpChannel ipChan = (BIpChannel)getParent().getParent();

    if (property == ipUcAddress || property == ipUcPort
     || property == routerType || property == subnetNode
     || property == neuronId || property == domainId)
    {
      // Runs even for internal changes, so the address manager sees addressing learned from
      // network messages.
      ipChan.getAddressManager().memberChanged(context);
    }
    // Internal writes from the store methods end here and are not sent to the config server or
    // channel monitor.
    if (context == BMemberTable.internalChange)
      return;


    BIpLonNetworkConfig config = ipChan.getNetworkConfig();
    if (config.getIsConfigServer())
    {
      ConfigServer configServer = ipChan.getConfigServer();
      // Name and address edits pass true to updateMember, routing edits pass false; neuronId
      // counts only as routing on this path.
      if (property == cnName || property == ipUcAddress || property == ipUcPort)
        configServer.updateMember(this, true);
      if (property == subnetNode || property == neuronId
        || property == subnetMask || property == groupMask)
        configServer.updateMember(this, false);
    }
    else if (config.isLocal(this))
    {
      // Here neuronId sets both flags, unlike the config server path.
      ChannelMonitor cm = ipChan.getChannelMonitor();
      boolean changeName = false;
      boolean changeRoute = false;
      if (property == cnName || property == ipUcAddress
        || property == ipUcPort || property == neuronId)
      {
        changeName = true;
      }
      if (property == subnetNode || property == neuronId
        || property == subnetMask || property == groupMask)
      {
        changeRoute = true;
      }
      // Called for every non-internal edit of the local member, so an edit to a property in
      // neither list still calls it with (false, false).
      cm.localDataChanged(changeName, changeRoute);
    }
  }

  public boolean isParentLegal(javax.baja.sys.BComponent c)
  {
    // Only a BMemberTable may hold a member, so the grandparent lookup in changed() starts from a
    // table.
    if (!(c instanceof BMemberTable)) return false;
    return super.isParentLegal(c);
  }

  /** Display the channel name, address and port. */
  public String toString(final Context c)
  {
    // Result has the form name:address:port, for example a member named "chanA" on port 1628 ends
    // in ":1628".
    StringBuffer sb = new StringBuffer();
    sb.append(getCnName()).append(':');
    sb.append(getIpUcAddress()).append(':');
    sb.append(getIpUcPort());
    return sb.toString();
  }

  // /////////////////////////////////////////////////////////////////
  // State Management
  // //////////////////////////////////////////////////////////////
  public BChannelMember()
  {
    initFields();
  }

  /**
   * Used when a member is built from a packet source; the remaining properties keep their defaults
   * until later messages fill them.
   */
  public BChannelMember(final InetAddress address, final int port)
  {
    initFields();
    final BIpAddress ip = BIpAddress.make(address);
    setIpUcAddress(ip);
    setIpUcPort(port);
  }

  ////////////////////////////////////////////////////////////////
  // sequence
  ////////////////////////////////////////////////////////////////

  /**
   * Increments the sequence property and returns the
   * resulting value.
   */
  public synchronized int getSequenceAndIncrement()
  {
    // Synchronized so that concurrent callers of this method each receive a distinct value.
    int seq = getSequence() + 1;
    setSequence(seq);
    return seq;
  }

  ////////////////////////////////////////////////////////////////
  // ChannelRouting Io
  ////////////////////////////////////////////////////////////////

  /**
   * Store the LonWorks routing information obtained from
   * a ChannelRouting message.
   * @return true if the route time stamp changed
   */
  public boolean storeChannelRoute(final ChannelRouting msg, final Log log)
  {
    // Only the first subnet record and the first domain record are used, and every property write
    // uses internalChange, so changed() only tells the address manager.
    ChannelRouting.SubnetNodeRecord snRec = null;
    BNeuronId nid = null;
    ChannelRouting.DomainRecord domRec = null;
    BLonRouteTable table = null;

    // Returning here leaves every property, including routeTimeStamp, untouched.
    if (msg.snRec.length == 0)
    {
      log.trace("ChannelRouting message has no subnet records");
      return false;
    }
    snRec = msg.snRec[0];
    // Writing only on inequality avoids firing changed() for values that are already current.
    if (!getSubnetNode().equals(snRec.sn))
      set(subnetNode, snRec.sn, BMemberTable.internalChange);

    if (msg.nids.length == 0)
    {
      log.trace("ChannelRouting message has no neuronId records");
    }
    else if (snRec.nidNdx < 0 || snRec.nidNdx >= msg.nids.length)
    {
      log.trace("ChannelRouting message has an invalid neuronId index");
    }
    else
    {
      nid = msg.nids[snRec.nidNdx];
      if (!getNeuronId().equals(nid))
        set(neuronId, nid, BMemberTable.internalChange);
    }

    if (msg.domRec.length == 0)
    {
      log.trace("ChannelRouting message has no domain records");
    }
    else
    {
      domRec = msg.domRec[0];
      // Both masks are rebuilt from the record's raw mask data and compared by value with the
      // stored tables.
      table = BLonRouteTable.make(domRec.subnetMask);
      if (!getSubnetMask().equals(table))
        set(subnetMask, table, BMemberTable.internalChange);

      table = BLonRouteTable.make(domRec.groupMask);
      if (!getGroupMask().equals(table))
        set(groupMask, table, BMemberTable.internalChange);

      if (!getDomainId().equals(domRec.domainId))
        set(domainId, domRec.domainId, BMemberTable.internalChange);
    }

    // The comparison must happen before the stamp is overwritten; the stamp is stored either way.
    boolean doUpdate = !getRouteTimeStamp().equals(msg.dateTime);
    setRouteTimeStamp(msg.dateTime);
    return doUpdate;
  }

  ////////////////////////////////////////////////////////////////
  // storeDeviceConfiguration Io
  ////////////////////////////////////////////////////////////////

  /**
   * Store the device data from a deviceRegistation message.
   */
  public void storeDeviceConfiguration(final DeviceRegistration msg)
  {
    // Set whenever any device property is replaced, which decides whether updateTime moves the
    // stamp to the current time.
    boolean s = false;
    if (!getCnName().equals(msg.name))
    {
      // replace the name of the device only if we are in the
      // UpToDate state.
      if (getIState().equals(BMemberStateEnum.UpToDate))
      {
        setString(cnName, msg.name, BMemberTable.internalChange);
        s = true;
      }
    }
    // Unlike the name, flags and types are replaced in every member state.
    if (!getIpFlags().equals(msg.ipFlags))
    {
      set(ipFlags, msg.ipFlags, BMemberTable.internalChange);
      s = true;
    }
    if (!getRouterType().equals(msg.routerType))
    {
      set(routerType, msg.routerType, BMemberTable.internalChange);
      s = true;
    }
    if (!getCnFlags().equals(msg.cnFlags))
    {
      set(cnFlags, msg.cnFlags, BMemberTable.internalChange);
      s = true;
    }
    if (!getNodeType().equals(msg.nodeType))
    {
      set(nodeType, msg.nodeType, BMemberTable.internalChange);
      s = true;
    }
    // Runs even when nothing changed, so the config stamp still moves past the message time.
    updateTime(msg.dateTime, s);
  }

  /**
   * Move the config time stamp past the given time, or forward to
   * now when the device data was updated.
   */
  private final void updateTime(final BDateTime dateTime, final boolean updated)
  {
    // If the stored stamp is not after the message time, it becomes message time plus one second:
    // stored 100 s, message 100 s, result 101 s, whether or not anything was updated.
    final BDateTime dt = getConfigTimeStamp();
    if (!dt.isLaterThan(dateTime))
    {
      setConfigTimeStamp(BDateTime.make(dateTime.getSeconds() + 1));
      return;
    }

    // When the stored stamp is already later and nothing changed, the stamp is kept.
    if (!updated) return;

    BDateTime now = BDateTime.make();
    // Keeps the stamp from moving backwards: stored 200 s, current time 180 s, result 201 s; with
    // current time 250 s the result is 250 s.
    if (dt.isLaterThan(now))
      now = BDateTime.make(dt.getSeconds() + 1);

    setConfigTimeStamp(now);
  }

  ////////////////////////////////////////////////////////////////
  // Ip Address
  ////////////////////////////////////////////////////////////////

  public void updateNat(final LonIpMessage msg)
  {
    // Without the extended NAT fields the member's addresses are left as they are.
    if (msg.hasExtendedNat)
    {
      // If the unicast address currently holds the NAT address, the message's own IP address
      // replaces it, so the NAT address ends up only in natIpAddress.
      if (getIpUcAddress().equals(msg.natAdr))
        setIpUcAddress(msg.ipAdr);
      setNatIpAddress(msg.natAdr);
    }
  }

  public boolean hasNatIp()
  {
    // Any address other than DEFAULT counts as a NAT address.
    return !getNatIpAddress().equals(BIpAddress.DEFAULT);
  }

  /**
   * Peers outside the member's NAT reach it through the NAT address when one exists.
   */
  public BIpAddress getNetworkIp()
  {
    if (hasNatIp())
      return getNatIpAddress();
    return getIpUcAddress();
  }

  public BIpAddress getSegmentIp(final BIpLonNetworkConfig config)
  {
    return getSegmentIp(config.getMyIpAddress(), config.getNatIpAddress());
  }

  public BIpAddress getSegmentIp(final BChannelMember localChannelMember)
  {
    return getSegmentIp(localChannelMember.getIpUcAddress(), localChannelMember.getNatIpAddress());
  }

  /**
   * Picks the address to use for this member as seen from the local station: the local station
   * itself gets its network address; a member behind the same NAT address as the local station
   * gets its private unicast address; others get their NAT address if any, otherwise the unicast
   * address.
   */
  public BIpAddress getSegmentIp(final BIpAddress localIp, final BIpAddress localNatIp)
  {
    final BIpAddress memberIp = getIpUcAddress();
    final BIpAddress memberNatIp = getNatIpAddress();
    if (localIp.equals(memberIp))
      return getNetworkIp();
    // Example: local NAT address A, member NAT address A, member unicast address B; the result is
    // B. Two members that both have DEFAULT as NAT address also match here.
    if (memberNatIp.equals(localNatIp))
      return memberIp;
    if (hasNatIp())
      return memberNatIp;
    return memberIp;
  }

  ////////////////////////////////////////////////////////////////
  //
  ////////////////////////////////////////////////////////////////

  /**
   * Store the configuration characteristics of the local device.
   */
  public void storeLocalConfiguration(final BIpLonNetworkConfig config,
                                      final BLonNetwork lonNet)
  {
    // Copies the station's own configuration into this member with plain setters, so each edit
    // also runs changed(), and stamps the configuration time only when something differed.
    boolean changed = false;
    // Store nat ip
    if (!config.getNatIpAddress().equals(BIpAddress.DEFAULT)
     && !getNatIpAddress().equals(config.getNatIpAddress()))
    {
      setNatIpAddress(config.getNatIpAddress());
      changed = true;
    }

    // Store primary ip address
    if (!getIpUcAddress().equals(config.getMyIpAddress()))
    {
      setIpUcAddress(config.getMyIpAddress());
      changed = true;
    }

    // Store receive port
    if (getIpUcPort() != config.getRcvPort())
    {
      setIpUcPort(config.getRcvPort());
      changed = true;
    }

    // Store channel name
    if (!getCnName().equals(config.getNetName()))
    {
      setCnName(config.getNetName());
      changed = true;
    }

    // Store ip flags
    if (!getIpFlags().equals(LonIp.STATION_IP_FLAG))
    {
      setIpFlags(LonIp.STATION_IP_FLAG);
      changed = true;
    }

    // Store router type
    if (!getRouterType().equals(LonIp.STATION_ROUTER_TYPE))
    {
      setRouterType(LonIp.STATION_ROUTER_TYPE);
      changed = true;
    }

    // Store cn flags
    if (!getCnFlags().equals(LonIp.STATION_FLAG))
    {
      setCnFlags(LonIp.STATION_FLAG);
      changed = true;
    }

    // Store node type
    if (!getNodeType().equals(LonIp.STATION_NODE_TYPE))
    {
      setNodeType(LonIp.STATION_NODE_TYPE);
      changed = true;
    }

    // Store device specific data
    final BDeviceData data = lonNet.getLocalLonDevice().getDeviceData();
    final BSubnetNode node = data.getSubnetNodeId();
    if (!getSubnetNode().equals(node))
    {
      setSubnetNode(node);
      changed = true;
    }

    final BNeuronId nid = data.getNeuronId();
    if (!getNeuronId().equals(nid))
    {
      setNeuronId(nid);
      changed = true;
    }

    // Store domain specific data
    final BDomainId domId = lonNet.getLonNetmgmt().getDomainId();
    if (!getDomainId().equals(domId))
    {
      setDomainId(domId);
      changed = true;
    }

    // Evaluated every call; it also refreshes routeTimeStamp even when the masks are unchanged.
    if (updateLocalRoutes(lonNet.getLocalLonDevice(), false))
      changed = true;

    if (changed)
      setConfigTimeStamp(BDateTime.make());
  }

  /**
   * Rebuilds both 256-bit masks from the local device and returns true if either one differs from
   * the stored mask.
   */
  public boolean updateLocalRoutes(final BLocalLonDevice localDevice, final boolean forceUpdate)
  {
    boolean changed = false;
    final BDeviceData data = localDevice.getDeviceData();
    int i;

    // Store subnet mask
    byte[] bytes = new byte[32];
    setFlag(0, bytes);
    setFlag(data.getSubnetNodeId().getSubnetId(), bytes);
    BLonRouteTable table = BLonRouteTable.make(bytes);
    if (!getSubnetMask().equals(table))
    {
      setSubnetMask(table);
      changed = true;
    }

    // Store group mask
    bytes = new byte[32];
    final BAddressEntry[] entries = data.getAddressTable().getAddresses();
    // Only group entries of the address table add bits; other entries do not affect the group
    // mask.
    for (i = 0; i < entries.length; i++)
    {
      if (entries[i].isGroupAddress())
        setFlag(entries[i].getGroupOrSubnet(), bytes);
    }
    table = BLonRouteTable.make(bytes);
    if (!getGroupMask().equals(table))
    {
      setGroupMask(table);
      changed = true;
    }
    // Stamped with the current time on every call, whether or not a mask changed.
    setRouteTimeStamp(BDateTime.make());
    return changed;
  }

  /**
   * Sets bit flag%8 of byte flag/8: flag 10 sets bit 2 of byte 1. A flag outside 0..255 throws
   * ArrayIndexOutOfBoundsException.
   */
  private final void setFlag(final int flag, final byte[] b)
  {
    final int x = flag / 8;
    final int y = flag % 8;
    b[x] |= (1 << y);
  }

  ////////////////////////////////////////////////////////////////
  // Service Hooks
  ////////////////////////////////////////////////////////////////

  /** update */
  public void doUpdate()
  {
    // The config server handles the update when this station is the config server; otherwise the
    // channel monitor does.
    BIpChannel ipChan = (BIpChannel)getParent().getParent();
    if (ipChan.getNetworkConfig().getIsConfigServer())
      ipChan.getConfigServer().doUpdateMember(this);
    else
      ipChan.getChannelMonitor().doUpdateMember(this);
  }

  /** getStatistics */
  public void doGetStatistics()
  {
    MemberAction.getStatus(this, false);
  }

  /** getStatusAux */
  public void doGetStatusAux(final BStatusAuxCommandEnum v)
  {
    // Ordinals 0 and 1 both request status, differing only in the boolean passed; 2 fetches device
    // config, 3 channel membership, 4 the route; any other ordinal does nothing.
    switch (v.getOrdinal())
    {
      case 0: MemberAction.getStatus(this, false); break;
      case 1: MemberAction.getStatus(this, true); break;
      case 2: MemberAction.getDeviceConfig(this); break;
      case 3: MemberAction.getChannelMembership(this); break;
      case 4: MemberAction.getRoute(this); break;
    }
  }

  private final ConfigServer configServer()
  {
    return ipChannel().getConfigServer();
  }

  private final BIpChannel ipChannel()
  {
    // Same grandparent cast as in changed() and doUpdate.
    return (BIpChannel)getParent().getParent();
  }


  ////////////////////////////////////////////////////////////////
  // Error Handling
  ////////////////////////////////////////////////////////////////

  public synchronized int incrementRetryCount()
  {
    // Reset to 0 by changed() whenever iState changes, so the count covers retries within one
    // state.
    retryCount++;
    return retryCount;
  }

  public synchronized void error(final String cause)
  {
    // State is set before the cause: changed() clears the cause only for non-Error states, so the
    // cause written next is kept.
    setIState(BMemberStateEnum.Error);
    setFaultCause(cause);
  }

  ////////////////////////////////////////////////////////////////
  // BIStatus
  ////////////////////////////////////////////////////////////////

  public BStatus getStatus()
  {
    // Ordinals 0 to 3 map to stale, 4 to ok, and every other ordinal to fault.
    switch (getIState().getOrdinal())
    {
      case 0:
      case 1:
      case 2:
      case 3:
        return BStatus.stale;
      case 4:
        return BStatus.ok;
    }
    return BStatus.fault;
  }

  /////////////////////////////////////////////////////////////////
  // RetryCount
  /////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    retryCount = 0;
  }

  /**
   * A plain field, not a property, so it lives only in memory and starts at 0 through initFields.
   */
  private int retryCount;
}
