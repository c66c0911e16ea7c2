package com.tridium.snmp;

import com.tridium.snmp.datatypes.BCreateMibParameters;
import com.tridium.snmp.export.BSnmpExportTable;
import com.tridium.snmp.point.agent.BSnmpAgentPointDeviceExt;
import com.tridium.snmp.util.LocalToMib;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BSnmpAgent maintains a point database for snmp clients to interact
 * with through the BSnmpAgent server objects.
 */
public class BSnmpAgent
    extends BSnmpNetworkObject
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.snmp.BSnmpAgent(2283565112)1.0$ @*/

  ////////////////////////////////////////////////////////////////
  // Property "points"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>points</code> property.
   */
  public static final Property points = newProperty(0, new BSnmpAgentPointDeviceExt(), null);
  
  /**
   * Get the <code>points</code> property.
   */
  public BPointDeviceExt getPoints() { return (BPointDeviceExt)get(points); }
  
  /**
   * Set the <code>points</code> property.
   */
  public void setPoints(BPointDeviceExt v) { set(points, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "exports"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>exports</code> property.
   */
  public static final Property exports = newProperty(0, new BSnmpExportTable(), null);
  
  /**
   * Get the <code>exports</code> property.
   */
  public BSnmpExportTable getExports() { return (BSnmpExportTable)get(exports); }
  
  /**
   * Set the <code>exports</code> property.
   */
  public void setExports(BSnmpExportTable v) { set(exports, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "mipServer"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>mipServer</code> property.
   */
  public static final Property mipServer = newProperty(Flags.HIDDEN, new BSnmpMipServer(), null);
  
  /**
   * Get the <code>mipServer</code> property.
   */
  public BSnmpMipServer getMipServer() { return (BSnmpMipServer)get(mipServer); }
  
  /**
   * Set the <code>mipServer</code> property.
   */
  public void setMipServer(BSnmpMipServer v) { set(mipServer, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "createMib"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>createMib</code> action.
   */
  public static final Action createMib = newAction(Flags.HIDDEN, new BCreateMibParameters(), null);
  
  /**
   * Invoke the <code>createMib</code> action.
   */
  public BString createMib(BCreateMibParameters arg) { return (BString)invoke(createMib, arg, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSnmpAgent.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  /**
   * @return the type of this object.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Called by framework right after station is running, and we have
   * a valid network.
   */
  public void started() throws Exception
  {
    // The base class must finish starting before the ping, so the agent reports ok as soon as the
    // station runs.
    super.started();
    doPing();
  }
  
  /**
   * @return the enterprise number used to generate an oid prefix.
   */
  public int getEnterprise()
  {
    // Converts the network's enterprise setting to an int through SnmpUtil.getIndex; the result is
    // the number LocalToMib uses when it builds oid prefixes.
    return SnmpUtil.getIndex(snmpNet().getEnterprise());
  }
  
  /**
   * Pings directly instead of posting the request to the network.
   */
  protected IFuture postPing()
  {
    // The agent has no remote peer, so the ping runs inline on the caller's thread. The null
    // return means callers get no future to wait on.
    doPing();
    return null;
  }

  /**
   * Implementation of ping action.  BSnmpDevice relies on snmp network
   * to do ping, but this agent manages its own state.
   */
  public void doPing()
  {
    // A disabled or faulted agent keeps its status; otherwise the ping always succeeds, because
    // the agent has nothing to contact.
    if (isDisabled() || isFault()) return;
    this.pingOk();
  }
  
  /**
   * @return the snmp network.
   */
  public BSnmpNetwork snmpNet()
  {
    // The cast throws ClassCastException if this agent sits under a network that is not a
    // BSnmpNetwork.
    return (BSnmpNetwork)this.getNetwork();
  }
  
  /**
   * Uses LocalToMib utility class to generate contents for a new mib file.
   */
  public BString doCreateMib(BCreateMibParameters p)
  {
    // The result is the whole mib text as a single string, built from the agent's current points.
    return BString.make(LocalToMib.createMib(this, p));
  }
  
  /**
   * Returns the device local icon.
   */
  public BIcon getIcon()
  {
    return icon;
  }
  
  /**
   * Shared by every agent instance, so all agents show the same local-device icon.
   */
  private static final BIcon icon = BIcon.std("deviceLocal.png");
}
