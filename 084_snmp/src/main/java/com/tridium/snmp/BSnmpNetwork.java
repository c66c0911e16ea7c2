package com.tridium.snmp;

import com.tridium.basicdriver.util.BBasicCoalescingWorker;
import com.tridium.basicdriver.util.BBasicWorker;
import com.tridium.snmp.datatypes.BNetworkManagerList;
import com.tridium.snmp.messages.SnmpRequest;
import com.tridium.snmp.messages.SnmpStopRequest;
import com.tridium.snmp.mib.TridiumMib;
import com.tridium.snmp.mib.table.AlarmTable;
import com.tridium.snmp.mib.table.PointContainer;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.mib.table.PointTable;
import com.tridium.snmp.services.SnmpDriver;
import com.tridium.snmp.services.SnmpReceive;
import com.tridium.snmp.services.SnmpReceiveTraps;
import com.tridium.snmp.snmptypes.GenericTrap;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.util.SnmpUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.nav.BINavNode;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.nre.util.Array;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

/**
 * SNMP device network, also acting as the station's SNMP agent service.
 */
public class BSnmpNetwork extends BDeviceNetwork implements BIService, PointContainer
{
  public static final Lexicon lex = Lexicon.make("snmp");

////////////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////////////

  public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);

  /** Dispatcher for receiving data from device */
  public static final Property dispatcher = newProperty(4, new BBasicWorker(), null);

  /** Worker for communications tasks */
  public static final Property worker = newProperty(4, new BBasicCoalescingWorker(), null);

  /** Worker for object writes */
  public static final Property writeWorker = newProperty(4, new BBasicCoalescingWorker(), null);

  public static final Property pollScheduler = newProperty(0, new BSnmpPollScheduler(), null);

  public static final Property enterprise = newProperty(1, "1.3.6.1.4.1.4131", null);

  public static final Property contact = newProperty(0, lex.getText("network.strings.contact"), null);

  public static final Property systemName = newProperty(0, lex.getText("network.strings.name"), null);

  public static final Property location = newProperty(0, lex.getText("network.strings.location"), null);

  public static final Property snmpReceiveRequests = newProperty(0, false,
    BFacets.makeBoolean(
      lex.getText("network.enableReceive"),
      lex.getText("network.disableReceive")));

  /**
   * Both receive ports and the manager trap port are limited to 0 through 4999 by their facets.
   */
  public static final Property snmpReceivePort = newProperty(0, 161, BFacets.makeInt(null, 0, 4999));

  public static final Property ignoreRequestsFromUnrecognizedSources = newProperty(0, false, null);

  public static final Property recognizedSources = newProperty(0, new BNetworkManagerList(), null);

  public static final Property checkCommunityOnRequests = newProperty(0, true, null);

  public static final Property readOnlyCommunity = newProperty(0, "public", null);

  public static final Property readWriteCommunity = newProperty(0, "public", null);

  public static final Property snmpReceiveTraps = newProperty(0, false, null);

  public static final Property snmpReceiveTrapsPort = newProperty(0, 162, BFacets.makeInt(null, 0, 4999));

  public static final Property defaultNetworkManagerIpAddress = newProperty(0, "", null);

  public static final Property defaultNetworkManagerTrapsPort = newProperty(0, 162, BFacets.makeInt(null, 0, 4999));

  /**
   * The SNMP version facet allows only 1 or 2.
   */
  public static final Property defaultNetworkManagerSnmpVersion = newProperty(0, 1, BFacets.makeInt(null, 1, 2));

  public static final Property defaultNetworkManagerTrapsCommunity = newProperty(0, "public", null);

  /**
   * Capacity is measured in alarm records, from 0 up to 250000. Edits are pushed to the alarm
   * table in changed().
   */
  public static final Property snmpAlarmTableCapacity = newProperty(0, 500,
    BFacets.makeInt(BUnit.make("records", BDimension.DEFAULT), 0, 250000));

  public static final Property localDevice = newProperty(0, new BSnmpAgent(), null);

////////////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////////////

  public static final Action clearSnmpAlarmTable = newAction(144, null);

////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSnmpNetwork.class);

  /**
   * The network registers itself as a service of its own type. started() relies on this to find
   * duplicate instances.
   */
  private static Type[] serviceTypes = { TYPE };

  // generic SNMP request id.
  private int reqId = 0;

  // SNMP Alarm, input, output & object tables.
  private AlarmTable alarms;
  private PointTable inputs;
  private PointTable outputs;
  private PointTable objects;

  private SnmpReceiveTraps unsolicitedReceive = null;
  
  private SnmpDriver snmpDriver = null;  
  
  /**
   * Set once the tables and communication services have been created.
   */
  private boolean networkInitComplete = false;

  /**
   * Determines whether network can send/receive requests
   */
  private boolean networkStartComplete = false;

  /** Synchronizes access to reqId **/
  private Object reqIdSync = new Object();

  /**
   *  The tick count recorded when the station reached steady state
   *  */
  private long startupTime = 0L;

  /**
   * The cached MIB for this network; rebuilt on demand after mibChanged().
   */
  private static TridiumMib mib = null;

  private static SnmpReceive snmpReceive;
  public final static Log log = Log.getLog("snmp");

//////////////////////////////////////////////////////////////////////////
// Property Accessors
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the tuningPolicies property.
   * @see com.tridium.snmp.BSnmpNetwork#tuningPolicies
   */
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }

  /**
   * Set the tuningPolicies property.
   * @see com.tridium.snmp.BSnmpNetwork#tuningPolicies
   */
  public void setTuningPolicies(BTuningPolicyMap v) { set(tuningPolicies,v,null); }

  /**
   * Get the dispatcher property.
   * @see com.tridium.snmp.BSnmpNetwork#dispatcher
   */
  public BBasicWorker getDispatcher() { return (BBasicWorker)get(dispatcher); }

  /**
   * Set the dispatcher property.
   * @see com.tridium.snmp.BSnmpNetwork#dispatcher
   */
  public void setDispatcher(BBasicWorker v) { set(dispatcher,v,null); }

  /**
   * Get the worker property.
   * @see com.tridium.snmp.BSnmpNetwork#worker
   */
  public BBasicCoalescingWorker getWorker() { return (BBasicCoalescingWorker)get(worker); }

  /**
   * Set the worker property.
   * @see com.tridium.snmp.BSnmpNetwork#worker
   */
  public void setWorker(BBasicCoalescingWorker v) { set(worker,v,null); }

  /**
   * Get the writeWorker property.
   * @see com.tridium.snmp.BSnmpNetwork#writeWorker
   */
  public BBasicCoalescingWorker getWriteWorker() { return (BBasicCoalescingWorker)get(writeWorker); }

  /**
   * Set the writeWorker property.
   * @see com.tridium.snmp.BSnmpNetwork#writeWorker
   */
  public void setWriteWorker(BBasicCoalescingWorker v) { set(writeWorker,v,null); }

  /**
   * Get the pollScheduler property.
   * @see com.tridium.snmp.BSnmpNetwork#pollScheduler
   */
  public BSnmpPollScheduler getPollScheduler() { return (BSnmpPollScheduler)get(pollScheduler); }

  /**
   * Set the pollScheduler property.
   * @see com.tridium.snmp.BSnmpNetwork#pollScheduler
   */
  public void setPollScheduler(BSnmpPollScheduler v) { set(pollScheduler,v,null); }

  /**
   * Get the enterprise property.
   * @see com.tridium.snmp.BSnmpNetwork#enterprise
   */
  public String getEnterprise() { return getString(enterprise); }

  /**
   * Set the enterprise property.
   * @see com.tridium.snmp.BSnmpNetwork#enterprise
   */
  public void setEnterprise(String v) { setString(enterprise,v,null); }

  /**
   * Get the contact property.
   * @see com.tridium.snmp.BSnmpNetwork#contact
   */
  public String getContact() { return getString(contact); }

  /**
   * Set the contact property.
   * @see com.tridium.snmp.BSnmpNetwork#contact
   */
  public void setContact(String v) { setString(contact,v,null); }

  /**
   * Get the systemName property.
   * @see com.tridium.snmp.BSnmpNetwork#systemName
   */
  public String getSystemName() { return getString(systemName); }

  /**
   * Set the systemName property.
   * @see com.tridium.snmp.BSnmpNetwork#systemName
   */
  public void setSystemName(String v) { setString(systemName,v,null); }

  /**
   * Get the location property.
   * @see com.tridium.snmp.BSnmpNetwork#location
   */
  public String getLocation() { return getString(location); }

  /**
   * Set the location property.
   * @see com.tridium.snmp.BSnmpNetwork#location
   */
  public void setLocation(String v) { setString(location,v,null); }

  /**
   * Get the snmpReceiveRequests property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceiveRequests
   */
  public boolean getSnmpReceiveRequests() { return getBoolean(snmpReceiveRequests); }

  /**
   * Set the snmpReceiveRequests property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceiveRequests
   */
  public void setSnmpReceiveRequests(boolean v) { setBoolean(snmpReceiveRequests,v,null); }

  /**
   * Get the snmpReceivePort property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceivePort
   */
  public int getSnmpReceivePort() { return getInt(snmpReceivePort); }

  /**
   * Set the snmpReceivePort property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceivePort
   */
  public void setSnmpReceivePort(int v) { setInt(snmpReceivePort,v,null); }

  /**
   * Get the ignoreRequestsFromUnrecognizedSources property.
   * @see com.tridium.snmp.BSnmpNetwork#ignoreRequestsFromUnrecognizedSources
   */
  public boolean getIgnoreRequestsFromUnrecognizedSources() { return getBoolean(ignoreRequestsFromUnrecognizedSources); }

  /**
   * Set the ignoreRequestsFromUnrecognizedSources property.
   * @see com.tridium.snmp.BSnmpNetwork#ignoreRequestsFromUnrecognizedSources
   */
  public void setIgnoreRequestsFromUnrecognizedSources(boolean v) { setBoolean(ignoreRequestsFromUnrecognizedSources,v,null); }

  /**
   * Get the recognizedSources property.
   * @see com.tridium.snmp.BSnmpNetwork#recognizedSources
   */
  public BNetworkManagerList getRecognizedSources() { return (BNetworkManagerList)get(recognizedSources); }

  /**
   * Set the recognizedSources property.
   * @see com.tridium.snmp.BSnmpNetwork#recognizedSources
   */
  public void setRecognizedSources(BNetworkManagerList v) { set(recognizedSources,v,null); }

  /**
   * Get the checkCommunityOnRequests property.
   * @see com.tridium.snmp.BSnmpNetwork#checkCommunityOnRequests
   */
  public boolean getCheckCommunityOnRequests() { return getBoolean(checkCommunityOnRequests); }

  /**
   * Set the checkCommunityOnRequests property.
   * @see com.tridium.snmp.BSnmpNetwork#checkCommunityOnRequests
   */
  public void setCheckCommunityOnRequests(boolean v) { setBoolean(checkCommunityOnRequests,v,null); }

  /**
   * Get the readOnlyCommunity property.
   * @see com.tridium.snmp.BSnmpNetwork#readOnlyCommunity
   */
  public String getReadOnlyCommunity() { return getString(readOnlyCommunity); }

  /**
   * Set the readOnlyCommunity property.
   * @see com.tridium.snmp.BSnmpNetwork#readOnlyCommunity
   */
  public void setReadOnlyCommunity(String v) { setString(readOnlyCommunity,v,null); }

  /**
   * Get the readWriteCommunity property.
   * @see com.tridium.snmp.BSnmpNetwork#readWriteCommunity
   */
  public String getReadWriteCommunity() { return getString(readWriteCommunity); }

  /**
   * Set the readWriteCommunity property.
   * @see com.tridium.snmp.BSnmpNetwork#readWriteCommunity
   */
  public void setReadWriteCommunity(String v) { setString(readWriteCommunity,v,null); }

  /**
   * Get the snmpReceiveTraps property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceiveTraps
   */
  public boolean getSnmpReceiveTraps() { return getBoolean(snmpReceiveTraps); }

  /**
   * Set the snmpReceiveTraps property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceiveTraps
   */
  public void setSnmpReceiveTraps(boolean v) { setBoolean(snmpReceiveTraps,v,null); }

  /**
   * Get the snmpReceiveTrapsPort property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceiveTrapsPort
   */
  public int getSnmpReceiveTrapsPort() { return getInt(snmpReceiveTrapsPort); }

  /**
   * Set the snmpReceiveTrapsPort property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpReceiveTrapsPort
   */
  public void setSnmpReceiveTrapsPort(int v) { setInt(snmpReceiveTrapsPort,v,null); }

  /**
   * Get the defaultNetworkManagerIpAddress property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerIpAddress
   */
  public String getDefaultNetworkManagerIpAddress() { return getString(defaultNetworkManagerIpAddress); }

  /**
   * Set the defaultNetworkManagerIpAddress property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerIpAddress
   */
  public void setDefaultNetworkManagerIpAddress(String v) { setString(defaultNetworkManagerIpAddress,v,null); }

  /**
   * Get the defaultNetworkManagerTrapsPort property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerTrapsPort
   */
  public int getDefaultNetworkManagerTrapsPort() { return getInt(defaultNetworkManagerTrapsPort); }

  /**
   * Set the defaultNetworkManagerTrapsPort property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerTrapsPort
   */
  public void setDefaultNetworkManagerTrapsPort(int v) { setInt(defaultNetworkManagerTrapsPort,v,null); }

  /**
   * Get the defaultNetworkManagerSnmpVersion property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerSnmpVersion
   */
  public int getDefaultNetworkManagerSnmpVersion() { return getInt(defaultNetworkManagerSnmpVersion); }

  /**
   * Set the defaultNetworkManagerSnmpVersion property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerSnmpVersion
   */
  public void setDefaultNetworkManagerSnmpVersion(int v) { setInt(defaultNetworkManagerSnmpVersion,v,null); }

  /**
   * Get the defaultNetworkManagerTrapsCommunity property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerTrapsCommunity
   */
  public String getDefaultNetworkManagerTrapsCommunity() { return getString(defaultNetworkManagerTrapsCommunity); }

  /**
   * Set the defaultNetworkManagerTrapsCommunity property.
   * @see com.tridium.snmp.BSnmpNetwork#defaultNetworkManagerTrapsCommunity
   */
  public void setDefaultNetworkManagerTrapsCommunity(String v) { setString(defaultNetworkManagerTrapsCommunity,v,null); }

  /**
   * Get the snmpAlarmTableCapacity property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpAlarmTableCapacity
   */
  public int getSnmpAlarmTableCapacity() { return getInt(snmpAlarmTableCapacity); }

  /**
   * Set the snmpAlarmTableCapacity property.
   * @see com.tridium.snmp.BSnmpNetwork#snmpAlarmTableCapacity
   */
  public void setSnmpAlarmTableCapacity(int v) { setInt(snmpAlarmTableCapacity,v,null); }

  /**
   * Get the localDevice property.
   * @see com.tridium.snmp.BSnmpNetwork#localDevice
   */
  public BSnmpAgent getLocalDevice() { return (BSnmpAgent)get(localDevice); }

  /**
   * Set the localDevice property.
   * @see com.tridium.snmp.BSnmpNetwork#localDevice
   */
  public void setLocalDevice(BSnmpAgent v) { set(localDevice,v,null); }

//////////////////////////////////////////////////////////////////////////
// Action Invokers
//////////////////////////////////////////////////////////////////////////
  /**
   * Invoke the clearSnmpAlarmTable action.
   * @see com.tridium.snmp.BSnmpNetwork#clearSnmpAlarmTable
   */
  public void clearSnmpAlarmTable() { invoke(clearSnmpAlarmTable,null,null); }

////////////////////////////////////////////////////////////////////////
// BDeviceNetwork
////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  public Type[] getServiceTypes() { return serviceTypes;  }

  /** Returns BSnmpDevice.TYPE. **/
  public Type getDeviceType() { return BSnmpDevice.TYPE; }

  /** Returns BSnmpDeviceFolder.TYPE. **/
  public Type getDeviceFolderType() { return BSnmpDeviceFolder.TYPE; }
  
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "snmp");
  }

////////////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////////////

  // intialize services:
  // SnmpDriver, SnmpReceive, SnmpReceiveTraps, alarms, inputs, outputs and objects tables.
  public void serviceStarted() throws Exception
  {
    // Every table and service object is created here, before started() or changed() uses them. The
    // networkInitComplete flag guards that ordering.
    alarms = new AlarmTable(this);
    inputs = new PointTable();
    outputs = new PointTable();
    objects = new PointTable();

    unsolicitedReceive = new SnmpReceiveTraps(this);
    snmpReceive = new SnmpReceive(this);
    snmpDriver = new SnmpDriver(this);
    
    // changed() ignores status, receive and capacity edits until this is set, because the services
    // it would touch do not exist before then.
    networkInitComplete = true;
  }

  public void serviceStopped()
  {
  }

  /**
   * Reject adding any further SNMP agent.
   */
  public void checkAdd(String slotName, BValue value, int flags, BFacets facets, Context cx)
  {
    // Only the localDevice property holds the agent. Adding a second BSnmpAgent under the network
    // is refused.
    if (value instanceof BSnmpAgent)
      throw new LocalizableRuntimeException("snmp", "addLocalDeviceError");
  }

  /**
   * Navigation containment.
   */
  public BINavNode[] getNavChildren()
  {
    BINavNode[] children = super.getNavChildren();
    Array a = new Array(BINavNode.class);
    // The local agent is listed first, ahead of the ordinary nav children.
    a.add(getLocalDevice());
    for (int i=0; i<children.length; i++)
      a.add(children[i]);
    return (BINavNode[])a.trim();
  }

  public void started()
    throws Exception
  {
    super.started();

    // Every SNMP network in the station is faulted, not just the newest. Only one instance may act
    // as the agent service.
    BComponent [] snmpNetworkServices = Sys.getServices(TYPE);
    if (snmpNetworkServices.length > 1)
    {
      // fatal service
      for (int i = 0; i < snmpNetworkServices.length; i++)
      {
        ((BSnmpNetwork)snmpNetworkServices[i]).configFatal(
          "Only one SNMP Network is allowed per station. Remove duplicate SNMP network(s) and restart station." 
          );
      }
    }
    // This runs after the duplicate check, so configFatal on a second network makes isFatalFault
    // true and keeps this instance from starting.
    if (!isDisabled() && !isDown() && !isFatalFault())
    {
      if (this.getSnmpLog().isTraceOn())
        getSnmpLog().trace(this + " *** Starting SNMP communication ***");
      // The tables start before the driver and the receivers. That way, incoming requests never
      // see tables that have not been started.
      inputs.start();
      outputs.start();
      objects.start();
      snmpDriver.start();
      // The request and trap receivers start only when their enable properties are set. Later
      // toggles are handled in changed().
      if (getSnmpReceiveRequests()) 
        snmpReceive.start();  
      if (getSnmpReceiveTraps())
        unsolicitedReceive.start();
      networkStartComplete = true;
    }
  }

  /**
   * Stop SNMP communication and clear the started flag.
   */
  public void stopped()
    throws Exception
  {
    if (this.getSnmpLog().isTraceOn())
      getSnmpLog().trace(this + " *** Stopping SNMP communication ***");
    // Ensure that any pending requests are discarded
    SnmpStopRequest sr = new SnmpStopRequest();
    // The stop request is queued on the worker, so any requests already queued ahead of it run or
    // are discarded first. Only after that are the driver and the receivers shut down.
    postRequest(sr);
    sr.stop();
    snmpDriver.stop();
    // stop receiving requests
    snmpReceive.stop();
    // stop receiving traps
    unsolicitedReceive.stop();
    networkStartComplete = false;
    super.stopped();
  }
  
  public void atSteadyState()
  {
    // Record the station time at the end of the startup sequence to provide the basis for the
    // MIB sysUpTime variable.
    startupTime = Clock.ticks();
    // A cold-start trap is sent only when communication is active and a manager address is
    // configured. An empty address suppresses it.
    if (isCommActive() && !getDefaultNetworkManagerIpAddress().equals(""))
      GenericTrap.sendColdStart(this);
  }

  public Log getSnmpLog() { return log; }

  /* All Network Level property changes will be handled here */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Property edits made while the component is not running only update the value. Nothing is
    // started or stopped.
    if (!isRunning())
      return;  // If not started return

    if ( (property == status)
      && networkInitComplete)
    {
      // Communication starts only from a healthy, not-yet-started state. Any other status change
      // while started stops communication, so the flag never goes out of step with the services.
      if (!isDisabled() && !isDown() && !isFatalFault() && !networkStartComplete)
      {
        if (getSnmpLog().isTraceOn())
          getSnmpLog().trace(this + " *** Starting SNMP communication ***");
        // Unlike started(), this path starts the driver before the tables. It is reached only
        // after serviceStarted() has created all of them.
        snmpDriver.start();
        if (getSnmpReceiveRequests()) 
          snmpReceive.start();  
        inputs.start();
        outputs.start();
        objects.start();
        if (getSnmpReceiveTraps())
          unsolicitedReceive.start();
        networkStartComplete = true;
      }
      else if (networkStartComplete)
      {
        if (getSnmpLog().isTraceOn())
          getSnmpLog().trace(this + " *** Stopping SNMP communication ***");
        // Ensure that any pending requests are discarded
        SnmpStopRequest sr = new SnmpStopRequest();
        // This repeats the stop sequence in stopped(). Keep the two in step when changing either
        // one.
        postRequest(sr);
        sr.stop();
        snmpDriver.stop();
        // stop receiving requests
        snmpReceive.stop();
        // stop receiving traps
        unsolicitedReceive.stop();
        networkStartComplete = false;
      }
    }
    else if (property.equals(snmpReceiveTraps) && networkInitComplete && networkStartComplete)
    {
      if (getSnmpReceiveTraps())
      {
        unsolicitedReceive.start();
      }
      else
      {
        unsolicitedReceive.stop();
      }
    }
    else if (property.equals(snmpReceiveRequests) && networkInitComplete && networkStartComplete)
    {
      if (getSnmpReceiveRequests()) 
      {
        snmpReceive.start();  
      }
      else
      {
        snmpReceive.stop();
      }
    }
    else if (property.equals(snmpReceiveTrapsPort) && getSnmpReceiveTraps() && networkInitComplete && networkStartComplete)
    {
      // The port is assumed to be bound at start, so the receiver is cycled to pick up the new
      // port. This happens only while traps are enabled and communication is active.
      unsolicitedReceive.stop();
      unsolicitedReceive.start();
    }
    else if (property.equals(snmpReceivePort) && getSnmpReceiveRequests() && networkInitComplete && networkStartComplete)
    {
      // Same as the trap port: restarting the receiver rebinds it to the new request port.
      snmpReceive.stop();  
      snmpReceive.start();  
    }
    else if (property.equals(snmpAlarmTableCapacity) && networkInitComplete)
    {
      // The capacity applies immediately, even while communication is stopped, because it only
      // needs the table to exist.
      alarms.setCapacity(getSnmpAlarmTableCapacity());
    }
  }
  
  public boolean isCommActive()
  {
    return networkStartComplete;
  }
  
  public void doClearSnmpAlarmTable()
  {
    // The alarm table is null before serviceStarted(), so clearing before then does nothing.
    if (alarms != null)
      alarms.clearAlarmTable();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Worker, Sync & Request
  /////////////////////////////////////////////////////////////////////////////
  
  public IFuture postSync(Runnable r)
  {
    return getDispatcher().post(r);
  }
  
  /**
   * Post to the worker.
   */
  public IFuture postRequest(Runnable r)
  {
    return getWorker().post(r);
  }
  
  /**
   * Post to the write worker.
   */
  public IFuture postCoalescingRequest(Runnable r)
  {
    return getWriteWorker().post(r);
  }
  
  public SnmpPDU sendAsyncRequest(SnmpPDU snmpPduSend, int timeout, int retryCount)
  {
    return send(snmpPduSend, timeout, retryCount, true, true); 
  }
  
  public SnmpPDU sendAsyncRequest(SnmpPDU snmpPduSend, int timeout, int retryCount, boolean waitForResponse)
  {
    return send(snmpPduSend, timeout, retryCount, true, waitForResponse); 
  }
  
  public SnmpPDU sendRequest(SnmpPDU snmpPduSend, int timeout, int retryCount)
  {
    return send(snmpPduSend, timeout, retryCount, false, true);
  }
  
  public SnmpPDU sendRequest(SnmpPDU snmpPduSend, int timeout, int retryCount, boolean awaitResponse)
  {
    return send(snmpPduSend, timeout, retryCount, false, awaitResponse);
  }

  protected SnmpPDU send(SnmpPDU snmpPduSend, int timeout, int retryCount, boolean requestOnWorker, boolean blocksOnResponse)
  {
    // Nothing is sent unless started() or a status change has set networkStartComplete. In that
    // case callers get null, the same as a timeout.
    if (!isCommActive())
      return null;
    
    SnmpPDU responsePdu = null;
    
    SnmpRequest snmpReq = new SnmpRequest(this, snmpPduSend, timeout, retryCount, blocksOnResponse);

    if (blocksOnResponse)
    {

      if (requestOnWorker)
        postSync(snmpReq);
      else
        snmpReq.execute();
      
      // The wait budget is timeout times retryCount. If either is zero, the wait is zero, and
      // whether that returns at once or blocks depends on SnmpRequest.getResponse.
      responsePdu = snmpReq.getResponse(timeout * retryCount);
      
      if (responsePdu != null)
      {
        try
        {
          // Any response counts as proof that the target device is alive. A lookup failure here is
          // swallowed so it cannot discard a response that was already received.
          BSnmpDevice device = findDevice(snmpPduSend.getDestinationIp());
          if (device != null)
          {
            device.pingOk();
          }
        }
        catch (Exception ex){}
      }

    }
    else
    {
      // In fire-and-forget mode the request is dispatched, but the result stays null. Callers must
      // not expect a response.
      if (requestOnWorker)
        postSync(snmpReq);
      else
        snmpReq.execute();
    }

    return responsePdu;
  }

  /**
   * Search the network's devices for the SNMP Device with the given address.
   * @return the device, or null if none matches
   */
  public BSnmpDevice findDevice(InetAddress destinationIp)
  {
    if (destinationIp == null)
      return null;
    
    BDevice[] devices = getDevices();
    if (devices == null) 
      return null;
    
    for(int i=0; i<devices.length; i++)
    {
      if ( (devices[i] != null) && (devices[i] instanceof BSnmpDevice) )
      {
      
        InetAddress deviceInetAddress = ((BSnmpDevice)devices[i]).getInetAddress();
        if ( (deviceInetAddress != null) && deviceInetAddress.equals(destinationIp))
          return ((BSnmpDevice)devices[i]);
      }
    }
    
    return null;
  }  

  /**
   * Alarm Table.
   */
  public AlarmTable alarms()
  {
    return alarms;
  }

  /**
   * Input Table.
   */
  public PointTable inputs()
  {
    return inputs;
  }

  /**
   * Output Table.
   */
  public PointTable outputs()
  {
    return outputs;
  }

  public PointTable objects()
  {
    return objects;
  }

  /**
   * Build the MIB on first use and return the cached instance.
   */
  public synchronized TridiumMib getMib()
  {
    // The MIB is static, so it is shared by all instances and cleared by any instance's
    // mibChanged(). Both methods lock only the instance, not the class.
    if (mib == null)
      mib = new TridiumMib(this);
    return mib;
  }
  
  /**
   * When the MIB is changed clear the mib tree.  It will be regenerated
   * when getMib() is called again.
   */
  public synchronized void mibChanged()
  {
    // Clearing the reference defers the rebuild to the next getMib() call.
    mib = null;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // PointContainer Interface
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * If input is true then return a reference to the inputs.  If false then 
   * return a reference to the outputs.
   * @param input - true to return the input table, false for the output table
   * @return PointTable reference 
   */
  public PointTable getTable(boolean input)
  {
    return input ? inputs() : outputs();
  }
  
  /**
   * Get the Object Identifier that the tables of this container are prepended with.
   * @return object identifier of the network
   */
  public String getObjectIdentifier()
  {
    // This identifier is fixed and does not follow the enterprise property. The spy section titles
    // for the objects table use the same fixed prefix.
    return "1.3.6.1.4.1.4131.1";
  }
  
  /**
   * This is the ip address of the manager.
   * @return InetAddress of the manager, or null if it cannot be resolved
   */
  public InetAddress getManagerIp()
  {
    InetAddress inetAddress = null;
    try 
    {
      // An empty or unresolvable address leads to whatever InetAddress.getByName returns or
      // throws. Any exception is swallowed and null is returned.
      inetAddress = InetAddress.getByName(getDefaultNetworkManagerIpAddress());
    }
    catch (Exception ex) {}
    
    return inetAddress;
  }
  
  /**
   * Return the socket of the request receiver, or null if receiving requests is disabled.
   * @return snmp socket
   */
  public DatagramSocket getSocket()
  {
  	// While request receiving is disabled there is no socket to share, so null is returned.
  	return getSnmpReceiveRequests() ? snmpReceive.getSocket() : null;
  }

  /**
   * Register the point in the input or output table.
   * @param point 
   */
  public void registerIoObject(PointEntry point)
  {
    // Settable points go to the inputs table and all others to outputs. Unregistering must use the
    // same test so each point is removed from the table it was added to.
    if (point.isSettablePoint())
      inputs.registerIoObject(point);
    else
      outputs.registerIoObject(point);
  }

  /**
   * Unregister the point from the input or output table.
   * @param point 
   */
  public void unregisterIoObject(PointEntry point)
  {
    if (point.isSettablePoint())
      inputs.unregisterIoObject(point);
    else
      outputs.unregisterIoObject(point);
  }  
  
  /**
   * Return the time since the station reached steady state
   * in hundredths of a second.
   */
  public long getTimeTick()
  {
    // Ticks are in milliseconds, so dividing by ten gives hundredths of a second; for example,
    // 12,345 ms after steady state yields 1234. A negative difference means atSteadyState has not
    // yet set startupTime.
    long tick = ((Clock.ticks()-startupTime)/10);
    // Before steady state, startupTime is 0 and the difference cannot be negative, so this branch
    // only runs if the clock goes below the recorded start. It then falls back to the raw tick
    // count, which is not divided by ten.
    if (tick < 0) tick = Clock.ticks();
    
    // account for rollover of sysUpTime in MIB
    while(tick > (1L << 32)-1)
    {
      tick -= ((1L << 32)-1);
    }
    return tick;
  }
  
  /**
   * This will return the next request id for every request sent out on the network.  
   * There will only be one request id generator per network. 
   * @return next Requst Id.
   */
  public int getNextReqid()
  {
    int retval = 0;
    synchronized (this.reqIdSync)
    {
      // The counter is post-incremented under reqIdSync, so concurrent senders each get a distinct
      // id starting from 0. After Integer.MAX_VALUE it wraps to negative values.
      retval = reqId++;
    }
    return retval;
  }

  /**
   * Get the SnmpDriver
   * @return snmp driver
   */
   public SnmpDriver snmpDriver()
  {
    return snmpDriver;
  }
  
///////////////////////////////////////////////////////////////////////////
// SPY
///////////////////////////////////////////////////////////////////////////    
  public void spy( SpyWriter out )
    throws Exception
  {
    super.spy(out);
    // The tables exist only after the service has started, so the table sections are skipped for a
    // component that is not running.
    if (!isRunning())
      return; // If not started return
    
    out.startProps();
    out.trTitle("Snmp Alarm Table " + getEnterprise() + ".1.3", 2);
    out.endProps();
    alarms.spy(out);
    
    out.startProps();
    out.trTitle("Snmp Input Table" + getEnterprise() + ".1.4", 2);
    out.endProps();
    inputs.spy(out);    

    out.startProps();
    out.trTitle("Snmp Output Table" + getEnterprise() + ".1.5", 2);
    out.endProps();
    outputs.spy(out);

    // Each descendant PointContainer exports its own input and output tables under its own object
    // identifier.
    PointContainer[] pointContainers = (PointContainer[])SnmpUtil.getDecendantsByClass(this, PointContainer.class);
    for (int i = 0; i < pointContainers.length; i++)
    {
      spyExport(out, pointContainers[i]);
    }

    // The objects section is shown only when the table has entries.
    if (objects.getArray().length > 0)
    {
      out.startProps();
      out.trTitle("Snmp Objects 1.3.6.1.4.1.4131.1.7", 2);
      out.endProps();
      objects.spy(out);    
    }
    
    out.startProps();
    out.trTitle("Current Mib representation for this station", 4);
    out.endProps();
    getMib().spy(out);
  }
  
  public void spyExport( SpyWriter out, PointContainer pointContainer )
    throws Exception
  {
    String name = ((BComponent)pointContainer).getName();
    
    out.startProps();
    out.trTitle(name + " Input Table " + pointContainer.getObjectIdentifier() + ".1", 2);
    out.endProps();
    pointContainer.getTable(true).spy(out);    

    out.startProps();
    out.trTitle(name + " Output Table" + pointContainer.getObjectIdentifier() + ".2", 2);
    out.endProps();
    pointContainer.getTable(false).spy(out);    
  }
}
