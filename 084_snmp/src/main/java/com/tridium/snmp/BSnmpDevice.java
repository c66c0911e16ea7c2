package com.tridium.snmp;

import com.tridium.snmp.alarm.BSnmpAlarmDeviceExt;
import com.tridium.snmp.datatypes.BMibListTable;
import com.tridium.snmp.point.BSnmpPointDeviceExt;
import com.tridium.snmp.point.BSnmpProxyExt;
import com.tridium.snmp.snmptypes.SnmpNull;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;
import com.tridium.snmp.table.BSnmpTable;
import com.tridium.snmp.util.BSnmpWalkMibJob;
import com.tridium.util.ArrayUtil;

import java.net.InetAddress;
import java.util.Vector;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BSnmpDevice provides a point database to interact with the
 * point proxies that reside underneath
 */

public class BSnmpDevice
  extends BSnmpNetworkObject
  implements BIPollable
{
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  /*@ $com.tridium.snmp.BSnmpDevice(3307703426)1.0$ @*/
  
  /**
   * Slot for the <code>pollFrequency</code> property.
   */
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  
  /**
   * Get the <code>pollFrequency</code> property.
   */
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  
  /**
   * Set the <code>pollFrequency</code> property.
   */
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }
  
  /**
   * Slot for the <code>retryCount</code> property.
   */
  public static final Property retryCount = newProperty(0, 2, null);
  
  /**
   * Get the <code>retryCount</code> property.
   */
  public int getRetryCount() { return getInt(retryCount); }
  
  /**
   * Set the <code>retryCount</code> property.
   */
  public void setRetryCount(int v) { setInt(retryCount, v, null); }
  
  /**
   * Slot for the <code>responseTimeout</code> property.
   */
  public static final Property responseTimeout = newProperty(0, BRelTime.make(2000), BFacets.make("showMilliseconds",BBoolean.make(true)));
  
  /**
   * Get the <code>responseTimeout</code> property.
   */
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }
  
  /**
   * Set the <code>responseTimeout</code> property.
   */
  public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }
  
  /**
   * Slot for the <code>ipAddress</code> property.
   */
  public static final Property ipAddress = newProperty(0, "", null);
  
  /**
   * Get the <code>ipAddress</code> property.
   */
  public String getIpAddress() { return getString(ipAddress); }
  
  /**
   * Set the <code>ipAddress</code> property.
   */
  public void setIpAddress(String v) { setString(ipAddress, v, null); }
  
  /**
   * Slot for the <code>port</code> property.
   */
  public static final Property port = newProperty(0, 161, BFacets.makeInt(null, 0,4999));
  
  /**
   * Get the <code>port</code> property.
   */
  public int getPort() { return getInt(port); }
  
  /**
   * Set the <code>port</code> property.
   */
  public void setPort(int v) { setInt(port, v, null); }
  
  /**
   * Slot for the <code>snmpVersion</code> property.
   */
  public static final Property snmpVersion = newProperty(0, 2, BFacets.makeInt(null,1,2));
  
  /**
   * Get the <code>snmpVersion</code> property.
   */
  public int getSnmpVersion() { return getInt(snmpVersion); }
  
  /**
   * Set the <code>snmpVersion</code> property.
   */
  public void setSnmpVersion(int v) { setInt(snmpVersion, v, null); }
  
  /**
   * Slot for the <code>community</code> property.
   */
  public static final Property community = newProperty(0, "public", null);
  
  /**
   * Get the <code>community</code> property.
   */
  public String getCommunity() { return getString(community); }
  
  /**
   * Set the <code>community</code> property.
   */
  public void setCommunity(String v) { setString(community, v, null); }
  
  /**
   * Slot for the <code>maxVariableBindingsPerRequest</code> property.
   */
  public static final Property maxVariableBindingsPerRequest = newProperty(0, 10, BFacets.makeInt(null, 0,Integer.MAX_VALUE));
  
  /**
   * Get the <code>maxVariableBindingsPerRequest</code> property.
   */
  public int getMaxVariableBindingsPerRequest() { return getInt(maxVariableBindingsPerRequest); }
  
  /**
   * Set the <code>maxVariableBindingsPerRequest</code> property.
   */
  public void setMaxVariableBindingsPerRequest(int v) { setInt(maxVariableBindingsPerRequest, v, null); }
  
  /**
   * Slot for the <code>points</code> property.
   */
  public static final Property points = newProperty(0, new BSnmpPointDeviceExt(), null);
  
  /**
   * Get the <code>points</code> property.
   */
  public BPointDeviceExt getPoints() { return (BPointDeviceExt)get(points); }
  
  /**
   * Set the <code>points</code> property.
   */
  public void setPoints(BPointDeviceExt v) { set(points, v, null); }
  
  /**
   * Slot for the <code>traps</code> property.
   */
  public static final Property traps = newProperty(0, new BSnmpAlarmDeviceExt(), null);
  
  /**
   * Get the <code>traps</code> property.
   */
  public BSnmpAlarmDeviceExt getTraps() { return (BSnmpAlarmDeviceExt)get(traps); }
  
  /**
   * Set the <code>traps</code> property.
   */
  public void setTraps(BSnmpAlarmDeviceExt v) { set(traps, v, null); }
  
  /**
   * Slot for the <code>mib</code> property.
   */
  public static final Property mib = newProperty(0, "", null);
  
  /**
   * Get the <code>mib</code> property.
   */
  public String getMib() { return getString(mib); }
  
  /**
   * Set the <code>mib</code> property.
   */
  public void setMib(String v) { setString(mib, v, null); }
  
  /**
   * Slot for the <code>walkMib</code> action.
   */
  public static final Action walkMib = newAction(Flags.HIDDEN, new BMibListTable(), null);
  
  /**
   * Invoke the <code>walkMib</code> action.
   */
  public BOrd walkMib(BMibListTable v) { return (BOrd)invoke(walkMib, v, null); }
  
  public static final Type TYPE = Sys.loadType(BSnmpDevice.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  /**
   * @return the type of this object.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Created lazily by registerTable; it stays null until a table registers, and poll and
   * updateMyStatus skip it while null.
   */
  Vector tables = null;
  /**
   * Cached by snmpNet(); the field is never reset, so a device moved to another network keeps
   * reaching the first one it found.
   */
  BSnmpNetwork net = null;
  
  /////////////////////////////////////////////////////////////////////////
  // Lifecycle
  /////////////////////////////////////////////////////////////////////////
  
  public void started() throws Exception
  {
    super.started();
    // Subscribes after super.started() so the device is fully started before the scheduler calls
    // poll.
    snmpNet().getPollScheduler().subscribe((this));
  }
  
  public void stopped() throws Exception
  {        
    // Unsubscribes before super.stopped() so the scheduler cannot call poll on a device that is
    // partly stopped.
    snmpNet().getPollScheduler().unsubscribe((this));
    super.stopped();
  }
  
  public String toString(Context cx)
  {
    StringBuffer out = new StringBuffer();
    out.append(getLexicon().getText("device.strings.snmpDevice"))
    .append("[" + getIpAddress() + "]:");
    out.append(isDown() ? getLexicon().getText("device.strings.down") : getLexicon().getText("device.strings.up"));
    
    return out.toString();
  }
  
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    // Tables mirror the device status, so every status change is passed on to each registered
    // table.
    if (prop == status)
    {
      updateMyStatus();
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // pingProperty code
  ////////////////////////////////////////////////////////////////
  
  protected IFuture postPing()
  {
    // Pings normally run on the network's request queue; with no snmp network found they run
    // inline instead and return no future.
    if (snmpNet() != null)
      return snmpNet().postRequest(new Invocation(this, ping, null, null));
    else
    {
      doPing();
      return null;
    }
  }
  
  public void doPing()
  {
    // A device that is disabled or in fault is not pinged.
    if(this.isDisabled() || this.isFault())
    {
      return;
    }
    
    // The device cannot send without a network, so the ping fails with a fixed message.
    if (snmpNet() == null) { pingFail("No snmp network found"); return; }
    // Command 160 is a get request. The ping asks for a single oid, and any response at all counts
    // as up.
    SnmpPDU pdu = new SnmpPDU(this, 160); // get request
    
    pdu.addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.1.0"), new SnmpNull()));
    
    // Blocks for up to the timeout times the retries. A null response means no reply arrived and
    // is treated as down.
    SnmpPDU responsePDU = snmpNet().sendAsyncRequest(pdu, (int)getResponseTimeout().getMillis(), getRetryCount());
    
    if (snmpNet().getSnmpLog().isTraceOn())
      snmpNet().getSnmpLog().trace("ping(): SnmpDevice " + getName() + "[" + getIpAddress() + "] is " + (responsePDU == null ? "down" : "up"));
    if (responsePDU != null)
      pingOk();
    else
      pingFail(getLexicon().getText("pingFail"));
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Polling
  /////////////////////////////////////////////////////////////////////////
  
  public boolean isActive()
  {
    // Uses the cached net field directly, so poll throws a NullPointerException if snmpNet() has
    // not run before this check.
    return !isDisabled() && !isDown() && !isFault() && net.isCommActive();
  }
  
  public void poll()
  {
    // Skips polling until the station reaches steady state, and whenever the device is down,
    // disabled, faulted or its network is not communicating.
    if (!isActive() || !Sys.atSteadyState()) return;
    
    // ok, let's poll our points
    BControlPoint[] points = getPoints().getPoints();
    
    Array ar = new Array(BSnmpProxyExt.class);
    for(int i=0; i<points.length; i++)
    {
      // Points whose proxy is not an snmp proxy are skipped.
      if (!(points[i].getProxyExt() instanceof BSnmpProxyExt)) continue;
      BSnmpProxyExt ext = (BSnmpProxyExt) points[i].getProxyExt();
      // Only subscribed proxies without a configuration fault are polled, so polling sends nothing
      // for points nobody is watching.
      if (!ext.isCurrentlySubscribed() || ext.isConfigFault()) continue;
      ar.add(ext);
    }
    
    if (ar.size() > 0) // then we have things to poll
    {
      // The array is trimmed to its exact size, so updateInputs can use its length as the count of
      // proxies.
      updateInputs((BSnmpProxyExt[]) ar.trim());
    }
    
    // poll the registered tables
    if (tables!=null)
    {
      for(int i=0;i<tables.size();i++)
      {
        ((BSnmpTable)tables.elementAt(i)).poll();
      }
    }
  }
  
  private void updateMyStatus()
  {
    if (tables!=null)
    {
      for(int i=0;i<tables.size();i++)
      {
        ((BSnmpTable)tables.elementAt(i)).updateStatus();
      }
    }
  }
  
  /**
   * Reads the given proxy points, at most maxVariableBindingsPerRequest per request (0 means no limit).
   */
  private void updateInputs(BSnmpProxyExt[] ext)
  {
    // ext1 is replaced whenever a faulted proxy is removed, so the caller's array is never
    // changed.
    BSnmpProxyExt[] ext1 = ext;
    int numVars = this.getMaxVariableBindingsPerRequest();
    if (numVars <= 0) numVars = ext1.length; // 0 means no limit per request
    int i = 0;
    // Proxies go out in batches of numVars. With 25 proxies and 10 per request, the batches are
    // indexes 0-9, 10-19 and 20-24.
    for(;i<ext1.length;)
    {
      // build pdu
      SnmpPDU pdu = new SnmpPDU(this, 160); // get request
      int offset = i;
      // If maxVariableBindingsPerRequest is 0 all proxies go out in a single request.
      for(int j=0; j<numVars && i<ext1.length; j++)
      {
        BSnmpProxyExt ext2 = ext1[i++];
        SnmpOID oid = new SnmpOID(ext2.getObjectIdentifier());
        
        pdu.addVariableBinding(new SnmpVarBind(oid, new SnmpNull()));
      }
      
      // do request
      SnmpPDU responsePDU = snmpNet().sendAsyncRequest(pdu, (int) getResponseTimeout().getMillis(), getRetryCount());
      if(responsePDU == null) // Then communication failed somethere
      {
        snmpNet().getSnmpLog().error("poll failed in " + getName());
        // A batch with no response ends the whole poll cycle, so later batches wait until the next
        // poll.
        return;
      }
      
      int errStat = responsePDU.getErrstat();
      int errIndex = responsePDU.getErrindex();
      if(errIndex != 0) // Then error occurred
      {
        // errIndex counts from 1 within the batch. For example, offset 10 and errIndex 3 mark
        // ext1[12].
        int faultOIDindex = offset + errIndex - 1; // Need to subtract one because errIndex is 1 based
        // Only the proxy the agent names is failed. The other proxies in the batch keep their old
        // values until the retry.
        ext1[faultOIDindex].readFail(SnmpPDU.translateErrorStatus(errStat));
        
        // remove the bad oid from ext list
        ext1 = (BSnmpProxyExt[])ArrayUtil.removeOne(ext1, faultOIDindex);
        
        // retry the batch without the faulted oid
        i = offset;
        
        // The batch is resent without the bad oid. Each error removes one proxy, so the retries
        // end once every bad oid is gone.
        continue;
      }
      
      Vector bindings = responsePDU.getVariableBindings();
      for (int j=0; j<bindings.size(); j++)
      {
        // Assumes the response keeps request order and holds no more bindings than the batch sent.
        BSnmpProxyExt xt = ext1[offset+j];
        
        // make sure the oid returns is expected
        SnmpVarBind bind = (SnmpVarBind)bindings.elementAt(j);
        String oid = bind.getObjectID().toString();
        // This is a substring match, not an exact one. A reply oid that contains the expected oid
        // passes, and a mismatch skips that single binding only.
        if (oid.lastIndexOf(xt.getObjectIdentifier()) == -1)
        {
          snmpNet().getSnmpLog().error("poll error: " + oid + "!=" + xt.getObjectIdentifier());
          continue;
        }
        
        // update value
        xt.setValue(bind.getVariable());
      }
    }
  }
  
  public void registerTable(BSnmpTable table)
  {
    // Registering the same table twice has no effect, because duplicates are ignored.
    if (tables==null) tables=new Vector();
    if (tables.contains(table)) return;
    tables.add(table);
  }
  
  public void unregisterTable(BSnmpTable table) {
    // Unregistering before any table was registered has no effect.
    if (tables==null) return;
    tables.removeElement(table);
  }
  
  ////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////
  
  /**
   * Sends a get-next request for the given oid.
   */
  
  public synchronized SnmpPDU updateGetNext(String strOid)
  {
    // Returns null without sending if the address cannot be resolved. The ip address is looked up
    // again on every call.
    InetAddress inetAddr = getInetAddress();
    if (inetAddr==null) return null;
    
    SnmpPDU pdu = new SnmpPDU();
    pdu.setVersion(getVersion());
    pdu.setReqid(snmpNet().getNextReqid());
    // Command 161 is get-next, which returns the variable after strOid. This is how walks move
    // through the mib.
    pdu.setCommand(161); // get-next request
    pdu.setRemotePort(getPort());
    pdu.setDestinationIp(inetAddr);
    pdu.setCommunity(getCommunity());
    
    SnmpOID oid = new SnmpOID(strOid);
    pdu.addVariableBinding(new SnmpVarBind(oid, new SnmpNull()));
    return snmpNet().sendAsyncRequest(pdu, (int)getResponseTimeout().getMillis(), getRetryCount());
  }
  
  public synchronized SnmpPDU updateGet(String strOid)
  {
    InetAddress inetAddr = getInetAddress();
    if (inetAddr==null) return null;
    
    SnmpPDU pdu = new SnmpPDU();
    pdu.setVersion(getVersion());
    pdu.setReqid(snmpNet().getNextReqid());
    pdu.setCommand(160); // get request
    pdu.setRemotePort(getPort());
    pdu.setDestinationIp(inetAddr);
    pdu.setCommunity(getCommunity());
    
    SnmpOID oid = new SnmpOID(strOid);
    pdu.addVariableBinding(new SnmpVarBind(oid, new SnmpNull()));
    return snmpNet().sendAsyncRequest(pdu, (int)getResponseTimeout().getMillis(), getRetryCount());
  }
  
  public synchronized int setVar(SnmpVar var, String strOid)
  {
    // Unlike the get methods, this does not check for an unresolved address, so a null destination
    // is passed on to the PDU.
    BSnmpNetwork net = snmpNet();
    
    SnmpPDU pdu = new SnmpPDU();
    pdu.setVersion(getVersion());
    pdu.setReqid(net.getNextReqid());
    pdu.setCommand(163); // set request
    pdu.setRemotePort(getPort());
    pdu.setDestinationIp(getInetAddress());
    pdu.setCommunity(getCommunity());
    
    pdu.addVariableBinding(new SnmpVarBind(new SnmpOID(strOid), var));
    SnmpPDU responsePDU = net.sendAsyncRequest(pdu, (int)getResponseTimeout().getMillis(), getRetryCount());
    
    // Returns -1 when there is no response. Otherwise it returns the agent's error status, where 0
    // means success.
    if(responsePDU == null) return -1;
    return responsePDU.getErrstat();
  }
  
  public BSnmpNetwork snmpNet()
  {
    if (net==null)
    {
      BComplex c = this.getParent();
      // Walks up the parents until it finds a network. If the device is outside a network,
      // getParent eventually returns null and this throws NullPointerException.
      while (!(c instanceof BSnmpNetwork))
        c = c.getParent();
      net = (BSnmpNetwork)c;
    }
    return net;
  }
  
  public InetAddress getInetAddress()
  {
    try
    {
      return InetAddress.getByName(getIpAddress());
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * @return the pdu version code: 0 for SNMPv1, 1 for SNMPv2c.
   */
  public int getVersion()
  {
    // Maps the property value to the PDU version code: 1 becomes 0 for SNMPv1, and 2 becomes 1 for
    // SNMPv2c.
    if (getSnmpVersion() == 1)
      return 0;
    else if (getSnmpVersion() == 2)
      return 1;
    else
    {
      // Any other value is written back as 2, so the property corrects itself on first use.
      setSnmpVersion(2); // default to v2
      return 1;
    }
  }
  
  public BOrd doWalkMib(BMibListTable mibList)
  {
    // Runs the walk as a background job and returns the job's ord right away.
    return new BSnmpWalkMibJob(this, mibList).submit(null);
  }
}
