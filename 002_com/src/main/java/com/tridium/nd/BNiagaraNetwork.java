/*
 * Acts as the station's network of remote Niagara stations: it keeps a name-to-station map of its
 * BNiagaraStation devices and rebuilds it on start, on rename and when a station or station folder
 * is added or removed. The rebuild flags stations that clash with the local station's name or with
 * each other. As a service it publishes a spy index and refreshes the local sysdef station's name
 * and address on start. resetAllConnections is handed to the shared worker pool. The agent list
 * shows or drops the provisioning manager depending on whether a provisioning extension is
 * present. Loading the class registers its fox channels.
 */
package com.tridium.nd;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BServerConnections;
import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.alarm.BAlarmChannel;
import com.tridium.nd.history.BArchiveChannel;
import com.tridium.nd.point.BNiagaraTuningPolicyMap;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nd.schedule.BScheduleChannel;
import com.tridium.nd.spy.SpyIndex;
import com.tridium.nd.sysdef.BBogProvider;
import com.tridium.nd.sysdef.BLocalSysDefStation;
import com.tridium.nd.sysdef.BSysDefChannel;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.nd.user.BUserSyncChannel;
import com.tridium.nd.virtual.BNiagaraVirtualChannel;
import com.tridium.nd.virtual.BNiagaraVirtualNetworkExt;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryNetworkExt;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraNetwork;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.spy.Spy;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * getServiceTypes lets service lookups find this component by either the concrete type or the
 * BINiagaraNetwork interface type.
 */
public final class BNiagaraNetwork
  extends BDeviceNetwork
  implements BIService, NiagaraNetwork, BINiagaraNetwork
{
  /** Slot for the <code>localStation</code> property.
   */
  public final BLocalSysDefStation getLocalStation() { return (BLocalSysDefStation)get(localStation); }
  public final void setLocalStation(BLocalSysDefStation v) { set(localStation, v, null); }
  public static final Property localStation = newProperty(0, new BLocalSysDefStation(), null);

  /** Slot for the <code>sysDefProvider</code> property.
   */
  public final BSysDefProvider getSysDefProvider() { return (BSysDefProvider)get(sysDefProvider); }
  public final void setSysDefProvider(BSysDefProvider v) { set(sysDefProvider, v, null); }
  public static final Property sysDefProvider = newProperty(0, new BBogProvider(), null);

  /** Slot for the <code>foxService</code> property.
   */
  public final BNiagaraFoxService getFoxService() { return (BNiagaraFoxService)get(foxService); }
  public final void setFoxService(BNiagaraFoxService v) { set(foxService, v, null); }
  public static final Property foxService = newProperty(0, new BNiagaraFoxService(), null);

  /** Slot for the <code>tuningPolicies</code> property.
   */
  public final BNiagaraTuningPolicyMap getTuningPolicies() { return (BNiagaraTuningPolicyMap)get(tuningPolicies); }
  public final void setTuningPolicies(BNiagaraTuningPolicyMap v) { set(tuningPolicies, v, null); }
  public static final Property tuningPolicies = newProperty(0, new BNiagaraTuningPolicyMap(), null);

  /** Slot for the <code>historyPolicies</code> property.
   */
  public final BHistoryNetworkExt getHistoryPolicies() { return (BHistoryNetworkExt)get(historyPolicies); }
  public final void setHistoryPolicies(BHistoryNetworkExt v) { set(historyPolicies, v, null); }
  public static final Property historyPolicies = newProperty(0, new BHistoryNetworkExt(), null);

  /** Slot for the <code>workers</code> property.
   * @see #getWorkers
   * @see #setWorkers
   */
  public final BCyclicThreadPoolWorker getWorkers() { return (BCyclicThreadPoolWorker)get(workers); }
  public final void setWorkers(BCyclicThreadPoolWorker v) { set(workers, v, null); }
  /**
   * This shared worker is registered for this network in descendantsStarted and unregistered in
   * stopped; post hands resetAllConnections invocations to it.
   */
  public static final Property workers = newProperty(0,
    new BCyclicThreadPoolWorker("NiagaraNetwork:SharedWorkers", Integer.MAX_VALUE), null);

  /** Slot for the <code>virtualPolicies</code> property. */
  public final BNiagaraVirtualNetworkExt getVirtualPolicies() { return (BNiagaraVirtualNetworkExt)get(virtualPolicies); }
  public final void setVirtualPolicies(BNiagaraVirtualNetworkExt v) { set(virtualPolicies, v, null); }
  public static final Property virtualPolicies = newProperty(0, new BNiagaraVirtualNetworkExt(), null);

  /**
   * This will clear all connections (client and server) with
   * all remote stations.
   */
  public final void resetAllConnections() { invoke(resetAllConnections, null, null); }
  /**
   * Runs doResetAllConnections; post sends this action to the shared workers rather than running
   * it on the caller's thread.
   */
  public static final Action resetAllConnections = newAction(144, null);
  
  /**
   * This will submit a new station discovery job. Returns the ord. 
   */
  public final BOrd submitStationDiscoveryJob() { return (BOrd)invoke(submitStationDiscoveryJob, null, null); }
  public static final Action submitStationDiscoveryJob = newAction(0, null);
  
  /**
   * This will rebuild the map of stations by name.
   */
  public final void rebuildStationMap() { invoke(rebuildStationMap, null, null); }
  /**
   * Runs doRebuildStationMap; also triggered from getStation when no map exists yet, and from
   * rename and child add or remove callbacks.
   */
  public static final Action rebuildStationMap = newAction(20, null);
  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);
  private static Type[] serviceTypes = new Type[] { TYPE, BINiagaraNetwork.TYPE };
  
  /**
   * A Driver network needs a device type.
   */
  public final Type getDeviceType() { return BNiagaraStation.TYPE; }
  
  /**
   * return the device folder type.
   */
  public final Type getDeviceFolderType() { return BNiagaraStationFolder.TYPE; }
  
  /**
   * Return tridium:niagaraDriver.
   */
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "niagaraDriver");
  }

  /**
   * This method should return the station by name, or null
   * if there is no station by the specified name.
   */
  public final NiagaraStation getStation(String stationName)
  {
    // Requires a running network, then builds the map lazily if none exists yet.
    if (!isRunning()) throw new NotRunningException();
    if (stations == null) rebuildStationMap();
    
    // Returns null both for unknown names and for stations rejected by the rebuild, e.g. a second
    // device also named "A" is never put in the map.
    return (NiagaraStation)stations.get(stationName);
  }
  
 /**
  * This method should return the station by name, or null
  * if there is no station by the specified name.
   */
  public final BINiagaraStation getNiagaraStation(String stationName)
  {
    // Unlike getStation this never builds the map, so it throws NotRunningException even while
    // running if no rebuild has happened yet.
    if (isRunning() && (stations != null))
      return (BINiagaraStation)stations.get(stationName);
    else
      throw new NotRunningException();

  }
  
  public final SysDefSession createSysDefSession(Context cx)
  {
    // Loads the slots first so the sysDefProvider property is present before the session is
    // created from it.
    loadSlots();
    return getSysDefProvider().createSession(cx);
  }
  
  public final void scheduleSync(BStationRole role)
  {
    BDevice[] devs = getDevices(); 
    for(int i=0; i<devs.length; ++i)
    {
      // Assumes every device is a BNiagaraStation; a station is scheduled only when its sysdef
      // role equals the requested role.
      BNiagaraStation niagarStation = (BNiagaraStation)devs[i];
      if ( niagarStation.getSysDef().getRole().equals(role) )
        niagarStation.getSysDef().getSyncTask().schedule();
    }
  }
  
  private final void syncNonPeers()
  {
    // Schedules a sync for subordinate and supervisor stations, leaving stations in other roles
    // alone.
    scheduleSync(BStationRole.subordinate);
    scheduleSync(BStationRole.supervisor);
  }

  //////////////////////////////////////////////////////////////////
  // BIService
  //////////////////////////////////////////////////////////////////
  
  public final Type[] getServiceTypes() { return serviceTypes; }
  
  public final void serviceStarted() throws Exception
  {
    // Publishes a spy page for this network under the name "niagaraNetwork".
    Spy.ROOT.add("niagaraNetwork", new SpyIndex(this));
    updateLocalStation();
  }

  /** 
   * Called during serviceStart. Update the local station with new VM info.
   */
  private final void updateLocalStation()
  {
    BLocalSysDefStation localStation = getLocalStation();
    String stationName = Sys.getStation().getStationName();
    String address = Sys.getLocalHost().getHostAddress();
    boolean bumpVersion = false;

    // A changed station name resets the stored versions as well as forcing a version bump.
    if (!localStation.getStationName().equals(stationName))
    {
      localStation.setStationName(stationName);
      localStation.resetVersions();
      bumpVersion = true;
    }
    // A changed address alone only bumps the version, e.g. same name but a new host address calls
    // setAddress and updateStationVersion without resetVersions.
    if (!localStation.getAddress().equals((address)))
    {
      localStation.setAddress(address);
      bumpVersion = true;
    }
    if (bumpVersion)
    {
      if (log.isTraceOn())
        log.trace("Niagara Network detected changes to the local station while it was offline.");
      // Done once after both checks, so a change to both name and address still causes a single
      // version update.
      localStation.updateStationVersion();
    }
  }

  public final void serviceStopped() throws Exception
  {
  }
  
//////////////////////////////////////////////////////////////////
// BComponent Overrides
//////////////////////////////////////////////////////////////////
  
  public final void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    // The map is rebuilt after super.descendantsStarted, so the running check in
    // doRebuildStationMap passes and the child stations are already started.
    rebuildStationMap();
    getWorkers().register(this, -1);
  }
    
  public final void stopped()
    throws Exception
  {
    super.stopped();
    // Unregisters from the shared workers after the superclass stop, undoing the registration made
    // in descendantsStarted.
    getWorkers().unregister(this);
  }
  
  /**
   * Reset all the client and server connections.
   */
  public final void doResetAllConnections()
  {
    // Walks the names in the current station map; each station's client is manually disconnected
    // and its server connection forced closed.
    Iterator i = stations.keySet().iterator();
    while (i.hasNext())
    {
      try
      { 
        BNiagaraStation niagaraStation = (BNiagaraStation)getNiagaraStation((String)i.next());
        niagaraStation.getClientConnection().manualDisconnect();
        niagaraStation.getServerConnection().forceDisconnect();
      }
      catch (Exception e) { e.printStackTrace(); }
    }
    
    BNiagaraFoxService foxService = getFoxService();
    BServerConnections serverConnections = foxService.getServerConnections();
    // Also forces closed every BFoxServerConnection child of the fox service's server connections,
    // including ones not tied to a mapped station; the element class is loaded from the array
    // descriptor once and cached in serverConnectionClass.
    BFoxServerConnection[] connections = (BFoxServerConnection[])serverConnections.getChildren(serverConnectionClass != null ? serverConnectionClass : 
                                                          (serverConnectionClass = loadClass("[Lcom.tridium.fox.sys.BFoxServerConnection;", false)));
    for (int c=0; c<connections.length; ++c)
    {
      // Each disconnect is tried on its own so one failure does not skip the remaining
      // connections.
      try{ connections[c].forceDisconnect(); }
      catch (Exception e) { e.printStackTrace(); }
    }
  }
  
  /**
   * doSubmitStationDiscoveryJob
   */
  public final BOrd doSubmitStationDiscoveryJob(Context cx)
  {
    // The job is given this network and submitted in the caller's context; the returned ord is
    // what the action returns.
    return (BOrd)(new BStationDiscoveryJob(this)).submit(cx);
  }
  
  /**
   * Rebuild the map of stations by name.
   */
  public final void doRebuildStationMap()
  {
    // Before start the map is left untouched, so it stays null until the network is running.
    if (!isRunning()) return;

    String myName = Sys.getStation().getStationName();

    // Check out station collisions
    HashMap map = new HashMap();    
    BDevice[] devs = getDevices(); 
    for(int i=0; i<devs.length; ++i)
    {
      BNiagaraStation station = (BNiagaraStation)devs[i];
      String name = station.getName();
      // A station named like the local station is flagged and kept out of the map.
      if (name.equals(myName))
      {
        station.configFail("Station name is same as this station");
      }
      else if (map.get(name) != null)
      {
        // With devices named "A", "B", "A", the first "A" and "B" are mapped and marked ok, while
        // the second "A" is flagged; device order decides which duplicate wins.
        station.configFail("Duplicate station name under NiagaraNework");
      }
      else
      {
        map.put(name, station);
        station.configOk();
      }
    }
    // The new map is assigned only after it is fully built, so readers see either the old map or
    // the complete new one.
    stations = map;
    
    boolean purgeSysDefs = false;
    BStationRole[] roles = new BStationRole[] { 
        BStationRole.subordinate,  
        BStationRole.supervisor}; 
    
    for (int r=0; r<roles.length; ++r) {
      String[] list = getLocalStation().getStationRefs(roles[r]);
      for (int i=0; i<list.length; ++i) {
        // Any subordinate or supervisor reference on the local station that names a station no
        // longer in the map is removed.
        if ( getStation(list[i]) == null )
        {
          if (log.isTraceOn())
            log.trace("Removing deleted station: " 
                + list[i] + " from " + roles[r]);
          getLocalStation().removeRef(list[i], roles[r]);
          purgeSysDefs = true;
        }
      }
    }

    // The sysdef provider is purged only when at least one reference was removed.
    if ( purgeSysDefs )
      getSysDefProvider().purge();
  }  
  
  public final IFuture post(Action action, BValue arg, Context cx)
  {
    // Only resetAllConnections is queued on the workers, with a null argument since the action
    // takes none.
    if (action.equals(resetAllConnections))
    {
      // Submit the invocation to a worker thread
      try
      {
        Invocation invocation = new Invocation(this, action, null, cx);
        try
        {
          getWorkers().process(invocation);
          // Returns null once queued, since no future is produced for the worker run.
          return null;
        }
        catch (NotRunningException e)
        {
          // if worker not running, fall back to the default post
        }
      }
      catch (Exception e) { e.printStackTrace(); }
    }
    // Reached for other actions, when the workers are not running, or after any other exception
    // was printed.
    return super.post(action, arg, cx);
  }
  public final void renamed(Property property, String oldName, Context cx)
  {
    super.renamed(property, oldName, cx);
    // A renamed slot may be a station, so the name map is rebuilt.
    rebuildStationMap();
  }
  public final void childParented(Property property, BValue child, Context cx)
  {
    super.childParented(property, child, cx);
    // Only stations and station folders change the map; other children skip the rebuild.
    if ((child instanceof BNiagaraStation) || (child instanceof BNiagaraStationFolder))
      rebuildStationMap();
  }
  public final void childUnparented(Property property, BValue child, Context cx)
  {
    super.childUnparented(property, child, cx);
    if ((child instanceof BNiagaraStation) || (child instanceof BNiagaraStationFolder))
      rebuildStationMap();
  }
  
  /**
   * Toggle Prov agent if necessary.
   */
  public final AgentList getAgents(Context cx)
  {    
    return filterProvAgentList(this, super.getAgents(cx));
  }
  static final AgentList filterProvAgentList(BComponent component, AgentList list)
  {
    // Nothing changes unless the provisioning manager agent is in the list.
    int provMgrIndex = list.indexOf("provisioningNiagara:ProvisioningManager");
    if (provMgrIndex >= 0)
    {
      boolean showIt = false;
      BNiagaraNetwork network = null;
      // The owning network is the component itself or its nearest BNiagaraNetwork ancestor; none
      // found leaves the agent hidden.
      if (!(component instanceof BNiagaraNetwork))
      {
        // find the ancestor NiagaraNetwork
        for(BComplex c = component.getParent(); c != null; c=c.getParent())
          if (c instanceof BNiagaraNetwork)
          {
            network = (BNiagaraNetwork)c;
            break;
          }
      }
      else
        network = (BNiagaraNetwork)component;
      
      // See if a network contains a provisioning provisioner
      if (network != null && network.isMounted())
      {
        try
        {
          Type provExtType = Sys.getType("provisioningNiagara:ProvisioningNiagaraNetworkExt");
          // Leases the network before scanning its child components for a provisioning extension.
          network.lease();
          for (SlotCursor c=network.getProperties(); c.nextComponent();)
            if (c.get().getType().is(provExtType))
            {
              showIt = true;
              break;
            }
        }
        catch (Throwable e) {}
      }
      if (showIt)
      {
        // Insert after StationManager if present
        int stationMgrIndex = list.indexOf("niagaraDriver:StationManager");
        // If the provisioning manager sits before the station manager, the two swap places; e.g.
        // indices 1 and 3 swap so the station manager comes first; a missing station manager gives
        // a negative index and no swap.
        if (provMgrIndex < stationMgrIndex)
          list.swap(provMgrIndex, stationMgrIndex);
      }
      else
        list.remove(provMgrIndex);
    }
    return list;
  }

  /**
   * Element class for the server connection array, loaded on first reset and reused afterwards.
   */
  static Class serverConnectionClass;
  private final void initStations()
  {
    stations = null;
  }
  
  static final Class loadClass(String className, boolean isClass)
  {
    try
    {
      Class cls = Class.forName(className);  
      // With isClass false the name is an array descriptor and its element class is returned.
      return isClass ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      final String msg = e.getMessage();
      // A missing class is rethrown as NoClassDefFoundError carrying the same message.
      throw new NoClassDefFoundError(msg);
    }
  } 
  
  public BNiagaraNetwork()
  {
    // Starts with no map so the first rebuild or getStation after start creates it.
    initStations();
  }
  
  public static final Log log = Log.getLog("niagaraDriver");
  /**
   * Maps station name to BNiagaraStation; null until the first rebuild and replaced wholesale by
   * each rebuild.
   */
  HashMap stations;

  static
  {
    // Runs once when the class is initialized, adding each channel to the registry prototype under
    // its name.
    BFoxChannelRegistry.getPrototype().add( "point", new BPointChannel() );
    BFoxChannelRegistry.getPrototype().add( "schedule", new BScheduleChannel() );
    BFoxChannelRegistry.getPrototype().add( "alarm", new BAlarmChannel() );
    BFoxChannelRegistry.getPrototype().add( "history", new BHistoryChannel() );
    BFoxChannelRegistry.getPrototype().add( "archive", new BArchiveChannel() );
    BFoxChannelRegistry.getPrototype().add( "usersync", new BUserSyncChannel() );
    BFoxChannelRegistry.getPrototype().add( "niagaraVirtual", new BNiagaraVirtualChannel() );
    BFoxChannelRegistry.getPrototype().add( "sysdef", new BSysDefChannel() );
  }
}
