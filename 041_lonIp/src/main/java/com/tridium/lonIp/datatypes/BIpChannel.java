package com.tridium.lonIp.datatypes;

import com.tridium.lonIp.ChannelMonitor;
import com.tridium.lonIp.ConfigServer;
import com.tridium.lonIp.util.LonIpAddressManager;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 *  BIpChannel is a data base for all members of a IP-Channel.
 *
 */
public class BIpChannel
  extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.lonIp.datatypes.BIpChannel(3930201316)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "networkConfig"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>networkConfig</code> property.
   * @see com.tridium.lonIp.datatypes.BIpChannel#getNetworkConfig
   * @see com.tridium.lonIp.datatypes.BIpChannel#setNetworkConfig
   */
  public static final Property networkConfig = newProperty(0, new BIpLonNetworkConfig(), null);

  /**
   * Get the <code>networkConfig</code> property.
   * @see com.tridium.lonIp.datatypes.BIpChannel#networkConfig
   */
  public BIpLonNetworkConfig getNetworkConfig() { return (BIpLonNetworkConfig)get(networkConfig); }

  /**
   * Set the <code>networkConfig</code> property.
   * @see com.tridium.lonIp.datatypes.BIpChannel#networkConfig
   */
  public void setNetworkConfig(BIpLonNetworkConfig v) { set(networkConfig, v, null); }

////////////////////////////////////////////////////////////////
// Property "memberTable"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>memberTable</code> property.
   * @see com.tridium.lonIp.datatypes.BIpChannel#getMemberTable
   * @see com.tridium.lonIp.datatypes.BIpChannel#setMemberTable
   */
  public static final Property memberTable = newProperty(0, new BMemberTable(), null);

  /**
   * Get the <code>memberTable</code> property.
   * @see com.tridium.lonIp.datatypes.BIpChannel#memberTable
   */
  public BMemberTable getMemberTable() { return (BMemberTable)get(memberTable); }

  /**
   * Set the <code>memberTable</code> property.
   * @see com.tridium.lonIp.datatypes.BIpChannel#memberTable
   */
  public void setMemberTable(BMemberTable v) { set(memberTable, v, null); }

////////////////////////////////////////////////////////////////
// Action "channelMonitorTimeout"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>channelMonitorTimeout</code> action.
   * @see com.tridium.lonIp.datatypes.BIpChannel#channelMonitorTimeout()
   */
  public static final Action channelMonitorTimeout = newAction(4, null);

  /**
   * Invoke the <code>channelMonitorTimeout</code> action.
   * @see com.tridium.lonIp.datatypes.BIpChannel#channelMonitorTimeout
   */
  public void channelMonitorTimeout() { invoke(channelMonitorTimeout, null, null); }

////////////////////////////////////////////////////////////////
// Topic "statusResponse"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>statusResponse</code> topic.
   * @see com.tridium.lonIp.datatypes.BIpChannel#fireStatusResponse
   */
  public static final Topic statusResponse = newTopic(0, null);

  /**
   * Fire an event for the <code>statusResponse</code> topic.
   * @see com.tridium.lonIp.datatypes.BIpChannel#statusResponse
   */
  public void fireStatusResponse(BString event) { fire(statusResponse, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final  Type TYPE = Sys.loadType(BIpChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  
  public void changed(Property property, Context context)
  {
    // Config changes made while the component is not running are ignored, so the monitor and
    // server are not notified during load or before start.
    if (!isRunning())
      return;

    // Changes tagged with BMemberTable.internalChange are skipped, so updates made by the
    // channel's own code do not notify the monitor and config server again. chanMon and cnfgSrv
    // must already be registered, or this throws NullPointerException.
    if (property.equals(networkConfig) && context != BMemberTable.internalChange)
    {
      // The channel monitor is notified before the config server.
      chanMon.networkConfigChanged(context);
      cnfgSrv.networkConfigChanged(context);
    }
  }
 
  /**
   * These register methods only store the references. The changed(), spy() and timeout paths
   * depend on them being set before the component starts running.
   */
  public void registerChannelMonitor(ChannelMonitor chanMon)
  {
    this.chanMon = chanMon;
  }

  public void registerConfigServer(ConfigServer cnfgSrv)
  {
    this.cnfgSrv = cnfgSrv;
  }

  public void registerAddressManager(LonIpAddressManager adrMan)
  {
    this.adrMan = adrMan;
  }
 
  public ChannelMonitor getChannelMonitor()
  {
    return chanMon;
  }

  public ConfigServer getConfigServer()
  {
    return cnfgSrv;
  }

  public LonIpAddressManager getAddressManager()
  {
    return adrMan;
  }

  public void doChannelMonitorTimeout()
  {
    // A timeout that fires before a monitor is registered is ignored.
    if (chanMon != null)
      chanMon.channelTimerCallback();
  }

  public BChannelMember getLocalMember()
  {
    // Returns the first member the network config reports as local, or null if none match or the
    // table is empty.
    BChannelMember[] members = getMemberTable().getChannelMembers();
    BIpLonNetworkConfig netConfig = getNetworkConfig();
    for (int i=0; i<members.length; i++)
    {
      if (netConfig.isLocal(members[i]))
        return members[i];
    }

    return null;
  }

  static private final BIcon icon;

  static
  {
    // The standard cloud icon with a gear overlay, built once and shared by all instances.
    icon = BIcon.make(BIcon.std("cloud.png"), BIcon.make("module://lonIp/com/tridium/lonIp/ui/gear.png"));
  }

  public BIcon getIcon()
  {
     return icon;
  }
  
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    // chanMon is called without a null check, unlike doChannelMonitorTimeout, so a monitor must be
    // registered before this runs.
    chanMon.spy(out);
  }

  /**
   * Package-private references set through the register methods; they stay null until registered.
   */
  ChannelMonitor chanMon;
  ConfigServer cnfgSrv;
  LonIpAddressManager adrMan;
}
