package com.tridium.provisioning.station;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.BProvisioningChannel;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.BProvisioningStationExt;
import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.platform.BStationStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * Indirect handle for a station on a remote provisioned host. From this proxy you
 * can access and manipulate remote provisioned stations.
 *
 */
public class BStationProxy
    extends BProvisioningStationExt
    implements BIMixIn, BIPollable
{

     /**
      * Every proxy shows the same lexicon "StationProxy" text, whatever its slot name is.
      */
     @Override
     public String getDisplayNameInParent(Context cx) 
         { return Lexicon.make(TYPE.getModule(), cx).getText("StationProxy"); }
     
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
        

  /**
   * Slot for the {@code pollFrequency} property.
   * The frequency in which this station is polled.
   * @see #getPollFrequency
   * @see #setPollFrequency
   */
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

  /**
   * Get the {@code pollFrequency} property.
   * The frequency in which this station is polled.
   * @see #pollFrequency
   */
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

/**
   * Set the {@code pollFrequency} property.
   * The frequency in which this station is polled.
   * @see #pollFrequency
   */
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  //////////////////////////////////////////////////////////////
  // isRestartEnabled
  //////////////////////////////////////////////////////////////
  
  /**
   * Whether the station may be restarted.
   * @see #getIsRestartEnabled
   * @see #setIsRestartEnabled
   */
  public static final Property isRestartEnabled = newProperty(3, false, null);

  /**
   * Whether the station may be restarted.
   * @see #isRestartEnabled
   */
  public boolean getIsRestartEnabled() { return getBoolean(isRestartEnabled); }

  /**
   * Whether the station may be restarted.
   * @see #isRestartEnabled
   */
  public void setIsRestartEnabled(boolean v) { setBoolean(isRestartEnabled, v, null); }

  //////////////////////////////////////////////////////////////
  // isRebootEnabled
  //////////////////////////////////////////////////////////////
  
  /**
   * Is the host capable of rebooting.
   * @see #getIsRebootEnabled
   * @see #setIsRebootEnabled
   */
  public static final Property isRebootEnabled = newProperty(3, false, null);
  
  /**
   * Is the host capable of rebooting.
   * @see #isRebootEnabled
   */
  public boolean getIsRebootEnabled() { return getBoolean(isRebootEnabled); }
  
  /**
   * Is the host capable of rebooting.
   * @see #isRebootEnabled
   */
  public void setIsRebootEnabled(boolean v) { setBoolean(isRebootEnabled, v, null); }

  //////////////////////////////////////////////////////////////
  // isAutoStart
  //////////////////////////////////////////////////////////////
  
  /**
   * Whether the station is to be automatically started at daemon 
   * startup time.
   * @see #getIsAutoStart
   * @see #setIsAutoStart
   */
  public static final Property isAutoStart = newProperty(3, false, null);
  
  /**
   * Whether the station is to be automatically started at daemon 
   * startup time.
   * @see #isAutoStart
   */
  public boolean getIsAutoStart() { return getBoolean(isAutoStart); }
  
  /**
   * Whether the station is to be automatically started at daemon 
   * startup time.
   * @see #isAutoStart
   */
  public void setIsAutoStart(boolean v) { setBoolean(isAutoStart, v, null); }
  

  //////////////////////////////////////////////////////////////
  // isAutoRestart
  //////////////////////////////////////////////////////////////
  
  /**
   * Whether the station should be restarted automatically if
   * it crashes.
   * @see #getIsAutoRestart
   * @see #setIsAutoRestart
   */
  public static final Property isAutoRestart = newProperty(3, false, null);
  
  /**
   * Whether the station should be restarted automatically if
   * it crashes.
   * @see #isAutoRestart
   */
  public boolean getIsAutoRestart() { return getBoolean(isAutoRestart); }
  
  /**
   * Whether the station should be restarted automatically if
   * it crashes.
   * @see #isAutoRestart
   */
  public void setIsAutoRestart(boolean v) { setBoolean(isAutoRestart, v, null); }
  

  //////////////////////////////////////////////////////////////
  // stationStatus
  //////////////////////////////////////////////////////////////
  
  /**
   * Maintains the status of the station.
   *
   * @see #getStationStatus
   * @see #setStationStatus
   */
  public static final Property stationStatus = newProperty(3, BStationStatus.unknown, null);

  /**
   * Maintains the status of the station.
   *
   * @see #stationStatus
   */
  public BStationStatus getStationStatus() { return (BStationStatus)get(stationStatus); }

  /**
   * Maintains the status of the station.
   *
   * @see #stationStatus
   */
  public void setStationStatus(BStationStatus s) { set(stationStatus, s, null); }

  //////////////////////////////////////////////////////////////
  // isAcceptingMessages
  //////////////////////////////////////////////////////////////
  
  /**
   * Is the station reporting that it is online and accepting
   * requests.
   * @see #getIsAcceptingMessages
   * @see #setIsAcceptingMessages
   */
  public static final Property isAcceptingMessages = newProperty(3, false, null);
  
  /**
   * Is the station reporting that it is online and accepting
   * requests.
   * @see #isAcceptingMessages
   */
  public boolean getIsAcceptingMessages() { return getBoolean(isAcceptingMessages); }
  
  /**
   * Is the station reporting that it is online and accepting
   * requests.
   * @see #isAcceptingMessages
   */
  public void setIsAcceptingMessages(boolean v) { setBoolean(isAcceptingMessages, v, null); }

  //////////////////////////////////////////////////////////////
  // logBufferSize
  //////////////////////////////////////////////////////////////

  /** Default value of the log buffer sizes */
  private static final int LOG_BUFFER_SIZE_INVALID = Short.MAX_VALUE;

  /** Log buffer size */
  public static final Property logBufferSize = newProperty(3, LOG_BUFFER_SIZE_INVALID, null);

  /**
   * The default is Short.MAX_VALUE (32767), which marks that no size has been read from the
   * surrogate yet.
   */
  public int getLogBufferSize() { return getInt(logBufferSize); }
  public void setLogBufferSize(int v) { setInt(logBufferSize, v, null); }

  //////////////////////////////////////////////////////////////
  // logBufferFileSize
  //////////////////////////////////////////////////////////////

  /** Log buffer file size */
  public static final Property logBufferFileSize = newProperty(3, LOG_BUFFER_SIZE_INVALID, null);
  /**
   * Shares the Short.MAX_VALUE default with logBufferSize until a poll copies the real value.
   */
  public int getLogBufferFileSize() { return getInt(logBufferFileSize); }
  public void setLogBufferFileSize(int v) { setInt(logBufferFileSize, v, null); }

  //////////////////////////////////////////////////////////////
  // numCpus
  //////////////////////////////////////////////////////////////
  
  /**
   * Number of CPUs.
   * @see #getNumCpus
   * @see #setNumCpus
   */
  public static final Property numCpus = newProperty(3, 1, null);
  
  /**
   * Number of CPUs.
   * @see #numCpus
   */
  public int getNumCpus() { return getInt(numCpus); }
  
  /**
   * Number of CPUs.
   * @see #numCpus
   */
  public void setNumCpus(int v) { setInt(numCpus, v, null); }
  
  //////////////////////////////////////////////////////////////
  // currentCpuUsage
  //////////////////////////////////////////////////////////////

  /**
   * Current CPU usage.
   * @see #getCurrentCpuUsage
   * @see #setCurrentCpuUsage
   */
  public static final Property currentCpuUsage = 
      newProperty(3, -1, null);

  /**
   * Current CPU usage.
   * @see #currentCpuUsage
   */
  public int getCurrentCpuUsage() { return getInt(currentCpuUsage); }

  /**
   * Current CPU usage.
   * @see #currentCpuUsage
   */
  public void setCurrentCpuUsage(int v) { setInt(currentCpuUsage, v, null); }

  //////////////////////////////////////////////////////////////
  // overallCpuUsage
  //////////////////////////////////////////////////////////////

  /**
   * Overall CPU usage.
   * @see #getOverallCpuUsage
   * @see #setOverallCpuUsage
   */
  public static final Property overallCpuUsage = 
      newProperty(3, -1, null);

  /**
   * Overall CPU usage.
   * @see #overallCpuUsage
   */
  public int getOverallCpuUsage() { return getInt(overallCpuUsage); }

  /**
   * Overall CPU usage.
   * @see #overallCpuUsage
   */
  public void setOverallCpuUsage(int v) { setInt(overallCpuUsage, v, null); }

  //////////////////////////////////////////////////////////////
  // totalPhysicalMemory
  //////////////////////////////////////////////////////////////

  /**
   * Total physical memory.
   * @see #getTotalPhysicalMemory
   * @see #setTotalPhysicalMemory
   */
  public static final Property totalPhysicalMemory =
      newProperty(3, -1, null);

  /**
   * Total physical memory.
   * @see #totalPhysicalMemory
   */
  public int getTotalPhysicalMemory() { return getInt(totalPhysicalMemory); }

  /**
   * Total physical memory.
   * @see #totalPhysicalMemory
   */
  public void setTotalPhysicalMemory(int v) { setInt(totalPhysicalMemory, v, null); }

  //////////////////////////////////////////////////////////////
  // freePhysicalMemory
  //////////////////////////////////////////////////////////////

  /**
   * Free physical memory.
   * @see #getFreePhysicalMemory
   * @see #setFreePhysicalMemory
   */
  public static final Property freePhysicalMemory =
      newProperty(3, -1, null);

  /**
   * Free physical memory.
   * @see #freePhysicalMemory
   */
  public int getFreePhysicalMemory() { return getInt(freePhysicalMemory); }

  /**
   * Free physical memory.
   * @see #freePhysicalMemory
   */
  public void setFreePhysicalMemory(int v) { setInt(freePhysicalMemory, v, null); }

  //////////////////////////////////////////////////////////////
  // filesystemAttributes
  //////////////////////////////////////////////////////////////

  /**
   * Attributes of the filesystems on the host.
   * @see #getFilesystemAttributes
   * @see #setFilesystemAttributes
   */
  public static final Property filesystemAttributes =
      newProperty(3, new BVector(), null);

  /**
   * Attributes of the filesystems on the host.
   * @see #filesystemAttributes
   */
  public BVector getFilesystemAttributes() { return (BVector)get(filesystemAttributes); }

  /**
   * Attributes of the filesystems on the host.
   * @see #filesystemAttributes
   */
  public void setFilesystemAttributes(BVector v) { set(filesystemAttributes, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
        

  /**
   * Slot for the {@code poll} action.
   * @see #poll()
   */
  public static final Action poll = newAction(0, null);

  /**
   * Invoke the {@code poll} action.
   * @see #poll
   */
  public void poll() { invoke(poll, null, null); }

  /**
   * Slot for the {@code dumpThreads} action.
   * @see #dumpThreads()
   */
  public static final Action dumpThreads = newAction(16, null);

  /**
   * Invoke the {@code dumpThreads} action.
   * @see #dumpThreads
   */
  public void dumpThreads() { invoke(dumpThreads, null, null); }

  /**
   * Slot for the {@code saveStation} action.
   * @see #saveStation()
   */
  public static final Action saveStation = newAction(16, null);

  /**
   * Invoke the {@code saveStation} action.
   * @see #saveStation
   */
  public void saveStation() { invoke(saveStation, null, null); }

  /**
   * Slot for the {@code stopStation} action.
   * @see #stopStation()
   */
  public static final Action stopStation = newAction(144, null);

  /**
   * Invoke the {@code stopStation} action.
   * @see #stopStation
   */
  public void stopStation() { invoke(stopStation, null, null); }

  /**
   * Slot for the {@code startStation} action.
   * @see #startStation()
   */
  public static final Action startStation = newAction(0, null);

  /**
   * Invoke the {@code startStation} action.
   * @see #startStation
   */
  public void startStation() { invoke(startStation, null, null); }

  /**
   * Slot for the {@code killStation} action.
   * @see #killStation()
   */
  public static final Action killStation = newAction(144, null);

  /**
   * Invoke the {@code killStation} action.
   * @see #killStation
   */
  public void killStation() { invoke(killStation, null, null); }

  /**
   * Slot for the {@code restartStation} action.
   * @see #restartStation()
   */
  public static final Action restartStation = newAction(144, null);

  /**
   * Invoke the {@code restartStation} action.
   * @see #restartStation
   */
  public void restartStation() { invoke(restartStation, null, null); }

  /**
   * Slot for the {@code rebootHost} action.
   * @see #rebootHost()
   */
  public static final Action rebootHost = newAction(144, null);

  /**
   * Invoke the {@code rebootHost} action.
   * @see #rebootHost
   */
  public void rebootHost() { invoke(rebootHost, null, null); }

  /**
   * Slot for the {@code updateLogBufferSize} action.
   * @see #updateLogBufferSize()
   */
  public static final Action updateLogBufferSize = newAction(20, null);

  /**
   * Invoke the {@code updateLogBufferSize} action.
   * @see #updateLogBufferSize
   */
  public void updateLogBufferSize() { invoke(updateLogBufferSize, null, null); }

  /**
   * Slot for the {@code updateStartSettings} action.
   * @see #updateStartSettings()
   */
  public static final Action updateStartSettings = newAction(20, null);

  /**
   * Invoke the {@code updateStartSettings} action.
   * @see #updateStartSettings
   */
  public void updateStartSettings() { invoke(updateStartSettings, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Return the type for this object. */
  public Type getType() { return TYPE; }

  /** BType instance for this class. */
  public static final Type TYPE = Sys.loadType(BStationProxy.class);

////////////////////////////////////////////////////////////////
// BIMixIn override
////////////////////////////////////////////////////////////////
  
  /** Always use an icon of 'computer' in nav tree. */
  public BIcon getIcon() { return ICON; }
  /**
   * This field is public and not final, so replacing it changes the icon for every proxy.
   */
  public static BIcon ICON = BIcon.std("computer.png");
  
////////////////////////////////////////////////////////////////
// BIPollable override
////////////////////////////////////////////////////////////////

  /** Subscribe to the provisioning services scheduler. */
  public void subscribed()
  {
    // Without a provisioning service the proxy is simply not polled, and no error is raised.
    try
    {
      BProvisioningService svc = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
      svc.getPollScheduler().subscribe(this);
    }
    catch( ServiceNotFoundException ignore ) { }
  }

  /** Unsubscribe me from the poll engine. */
  public void unsubscribed()
  {
    // Unsubscribe does nothing if the provisioning service is gone, matching subscribed().
    try
    {
      BProvisioningService svc = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
      svc.getPollScheduler().unsubscribe(this);
    }
    catch( ServiceNotFoundException ignore ) { }
  }

////////////////////////////////////////////////////////////////
// Runtime APIs
////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // A change to either start setting made while polling is not syncing marks the local values as
    // pending. Polls then stop overwriting them until doUpdateStartSettings sends them and clears
    // the flag.
    if (allowStartUpdate)
    {
      if ((p == isAutoStart) || (p == isAutoRestart))
        startUpdated = true;
    }
  }

  /**
   * Get the FilesystemAttributes for the given path.
   */
  public BFilesystemAttributes getFilesystemAttributes(FilePath path)
    throws Exception
  {
    // A disabled or faulted proxy returns null instead of making any remote call.
    if (isUnoperational()) return null;

    // With a daemon session the daemon is asked directly; otherwise the request goes over the
    // provisioning channel by station name.
    if (isRunning())
    {
      // isRunning() chooses the daemon path, and every other case goes over the channel.
      return DaemonFileUtil.getFilesystemAttributes(getDaemonSession(), path);
    }
    else
    {
      return channel().getFilesystemAttributes(getStationName(), path);
    }
  }

  /**
   * Return the native station name.
   *
   * @return the native station name.
   */
  public String getStationName()
  {
    // This depends on getNiagaraStation() returning a non-null station, and every remote call
    // below goes through this name.
    return getNiagaraStation().getStationName();
  }

  /**
   * Return an InputStream to the station's output.
   *
   * @return an InputStream to the station's output.
   */
  public InputStream getStationOutput(boolean includeStdout,
                                      boolean includeStderr)
    throws Exception
  {
    // A disabled or faulted proxy returns null, so callers must handle a null stream.
    if (isUnoperational()) return null;

    if (isRunning())
    {
      return getStationSurrogate().getStationOutput(includeStdout, includeStderr);
    }
    else
    {
      return channel().getStationOutput(getStationName(), includeStdout, includeStderr);
    }
  }

  /**
   * Start the station.
   *
   * @param  listener the callback when the operation completes
   */
  public void startStation(DaemonSessionTaskListener listener)
    throws Exception
  {
    // The listener is never called when the proxy is disabled or faulted, because the method
    // returns before any request is made.
    if (isUnoperational()) return;

    if (isRunning())
    {
      getStationSurrogate().startStation(null, listener);
    }
    else
    {
      channel().startStation(getStationName(), listener);
    }
  }

  /**
   * Stop the station.
   *
   * @param  listener the callback when the operation completes
   */
  public void stopStation(DaemonSessionTaskListener listener)
    throws Exception
  {
    if (isUnoperational()) return;

    if (isRunning())
    {
      getStationSurrogate().stopStation(null, listener);
    }
    else
    {
      channel().stopStation(getStationName(), listener);
    }
  }

  /**
   * Save the station.
   *
   * @param  listener the callback when the operation completes
   */
  public void saveStation(DaemonSessionTaskListener listener)
    throws Exception
  {
    if (isUnoperational()) return;

    if (isRunning())
    {
      getStationSurrogate().saveStation(null, listener);
    }
    else
    {
      channel().saveStation(getStationName(), listener);
    }
  }

  /**
   * Kill the station.
   *
   * @param  listener the callback when the operation completes
   */
  public void killStation(DaemonSessionTaskListener listener)
    throws Exception
  {
    if (isUnoperational()) return;

    if (isRunning())
    {
      getStationSurrogate().killStation(null, listener);
    }
    else
    {
      channel().killStation(getStationName(), listener);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /**
   * Poll this station.
   */
  public synchronized void doPoll()
    throws Exception
  {
    // A disabled or faulted proxy is reset and has down cleared rather than set, so it is not
    // shown as an unreachable host.
    if (isUnoperational())
    {
      reset();
      clearDown();
      return;
    }

    try
    {
      BDaemonSession session = getDaemonSession();
      // Without a daemon session the host counts as unreachable: station data is wiped and the
      // proxy is marked down.
      if (session == null)
      {
        reset();
        setDown();
        return;
      }

      // Host properties are fetched fresh from the daemon on each poll. The hardware figures below
      // are copied straight across.
      BHostProperties hostProps = session.updateHostProperties();

      // set hardware data
      setNumCpus(hostProps.getNumCpus());
      // The CPU and memory slots default to -1 until the first successful poll writes host values.
      // After that the last values stay, even across reset().
      setCurrentCpuUsage(hostProps.getCurrentCpuUsage());
      setOverallCpuUsage(hostProps.getOverallCpuUsage());
      setTotalPhysicalMemory(hostProps.getTotalPhysicalMemory());
      setFreePhysicalMemory(hostProps.getFreePhysicalMemory());

      // setup FilesystemAttributes
      Array attrs = new Array(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);

      // add currently loaded attrs which will be used to determine if
      // any need to be removed
      SlotCursor oldAttrsCursor = getFilesystemAttributes().getProperties();
      // Collect the names of the filesystem entries already held, so any entry the host no longer
      // reports can be removed after the merge below.
      while (oldAttrsCursor.next(filesystemAttributesClass == null ? (filesystemAttributesClass = loadClass("com.tridium.platform.BFilesystemAttributes")) : filesystemAttributesClass))
        attrs.add(oldAttrsCursor.slot().getName());

      // update FilesystemAttributes
      SlotCursor attributesCursor = hostProps.getFilesystemAttributes().getProperties();
      // Merge the host's filesystem entries into the stored vector. Each name the host still
      // reports is struck from the stale list, so only vanished names remain when this loop ends.
      while (attributesCursor.next(filesystemAttributesClass == null ? (filesystemAttributesClass = loadClass("com.tridium.platform.BFilesystemAttributes")) : filesystemAttributesClass))
      {
        String name = attributesCursor.slot().getName();
        attrs.remove(name);
        BFilesystemAttributes newAttrs = (BFilesystemAttributes)attributesCursor.get();

        // A new name is added as a copy, not as the host's own object, so the stored vector never
        // shares a component with the host properties object.
        Property prop = getFilesystemAttributes().getProperty(name);
        if (prop == null)
        {
          getFilesystemAttributes().add(name, newAttrs.newCopy());
        }
        else
        {
          // An existing entry is updated slot by slot rather than replaced, so the component and
          // its property stay in place. Complex values are copied before being set so no component
          // gains a second parent.
          BFilesystemAttributes attrsObj = (BFilesystemAttributes)getFilesystemAttributes().get(prop);
          SlotCursor c = newAttrs.getProperties();
          while (c.next())
          {
            BValue value = (BValue)c.get();
            if (value instanceof BComplex)
              attrsObj.set(c.property(), (BComplex)(((BComplex)value).newCopy()));
            else
              attrsObj.set(c.property(), value);
          }
        }
      }

      // remove any stale attrs
      for (int i = 0; i < attrs.size(); i++)
      {
        // Whatever is still in the list was loaded before but not reported this poll, so it is
        // dropped from the vector.
        String name = (String)attrs.get(i);
        getFilesystemAttributes().remove(name);
      }

      // query surrogate
      BStationSurrogate surrogate = getStationSurrogate();
      // With a session but no surrogate, the host is reachable, so down is cleared. Station fields
      // keep their earlier values because reset is not called.
      if (surrogate == null)
      {
        clearDown();
        return;
      }

      // set station status data
      if (!startUpdated)
      {
        // While the proxy copies the surrogate's start settings, changed() is kept from marking
        // them as user edits. Otherwise each poll would set startUpdated and stop further syncing
        // from the station.
        allowStartUpdate = false;
        // Each value is written only when it differs, so an unchanged poll fires no property
        // change.
        if (surrogate.getIsAutoStart() != getIsAutoStart())
          setIsAutoStart(surrogate.getIsAutoStart());
        if (surrogate.getIsAutoRestart() != getIsAutoRestart())
          setIsAutoRestart(surrogate.getIsAutoRestart());
        allowStartUpdate = true;
      }

      // From here on, the fields are overwritten on every poll whatever the local values were.
      // Only the start settings are kept back until doUpdateStartSettings pushes them.
      setStationStatus(surrogate.getStationStatus());
      setIsAcceptingMessages(surrogate.getIsAcceptingMessages());
      setLogBufferFileSize(surrogate.getLogBufferFileSize());
      setLogBufferSize(surrogate.getLogBufferSize());
      setIsRestartEnabled(surrogate.isRestartEnabled());

      // isRebootEnabled (are we capable of rebooting)
      BDaemonSession ds = getDaemonSession();
      // Reboot is offered only when the host supports the reboot servlet and is not the host this
      // code runs on. Rebooting the local host would take down the service that is polling it.
      boolean capableOfProvisioningSelf = ds.getHostProperties().supportsServlet("reboot")
      && !getDaemonSession().getHostProperties().getHostId().equals(Nre.getHostId());
      
      setIsRebootEnabled(capableOfProvisioningSelf);
      
      // stable and responding
      clearDown();
    }
    catch (IOException ioe)
    {
      // An IOException while talking to the daemon marks the proxy down and clears the station
      // fields. Any other exception leaves the status alone and reaches the caller.
      setDown();
      reset();
    }
  }

  /**
   * Reset this station.
   */
  public void reset()
  {
    // This clears only the station state fields. Hardware figures, log sizes, start settings and
    // filesystem entries keep their last values.
    setStationStatus(BStationStatus.unknown);
    setIsAcceptingMessages(false);
    setIsRestartEnabled(false);
    setIsRebootEnabled(false);
  }

  /**
   * Stop the managed station.
   */
  public void doStopStation()
    throws Exception
  {
    if (isUnoperational()) return;

    // The status is set to stopping before the async call, so the UI shows the request at once.
    // The next poll sets the true status.
    setStationStatus(BStationStatus.stopping);
    getStationSurrogate().stopStationAsync();
  }

  /**
   * Start the managed station.
   */
  public void doStartStation()
    throws Exception
  {
    if (isUnoperational()) return;

    // The status is set to starting at once. The next poll replaces it with the status the
    // surrogate reports.
    setStationStatus(BStationStatus.starting);
    getStationSurrogate().startStationAsync();
  }

  /**
   * Kill the managed station.
   */
  public void doKillStation()
    throws Exception
  {
    if (isUnoperational()) return;

    getStationSurrogate().killStationAsync();
  }

  /**
   * Restart the managed station.
   */
  public void doRestartStation()
    throws Exception
  {
    if (isUnoperational()) return;

    // Restart is allowed only when the last poll saw restart enabled on the surrogate. reset()
    // clears that flag, so after a failed poll this throws.
    if (getIsRestartEnabled())
    {
      // The status is shown as stopping at once. A restart first stops the station, and the next
      // poll replaces this with the real state.
      setStationStatus(BStationStatus.stopping);
      getStationSurrogate().restartStationAsync();
    }
    else
    {
      throw new IllegalStateException("Restart not permitted");
    }
  }

  /**
   * Reboot the managed host.
   */
  public void doRebootHost()
    throws Exception
  {
    if (isUnoperational()) return;

    // isRebootEnabled is worked out only in doPoll, so a reboot needs a recent successful poll of
    // a remote host.
    if (getIsRebootEnabled())
    {
      BDaemonSession session = getDaemonSession();
      session.sendRebootRequest(false);
      // The host is going down, so station fields are cleared at once rather than left showing the
      // last polled state.
      reset();
    }
    else
    {
      throw new IllegalStateException("Reboot not permitted");
    }
  }

  /**
   * Dump threads in the managed station.
   */
  public void doDumpThreads()
    throws Exception
  {
    if (isUnoperational()) return;

    getStationSurrogate().dumpThreads();
  }

  /**
   * Save the managed station.
   */
  public void doSaveStation()
    throws Exception
  {
    if (isUnoperational()) return;

    getStationSurrogate().saveStationAsync();
  }

  /**
   * Update the station's log buffer size.
   */
  public void doUpdateLogBufferSize()
    throws Exception
  {
    if (isUnoperational()) return;

    getStationSurrogate().updateLogBufferSize(getLogBufferSize(), getLogBufferFileSize());
  }

  /**
   * Update the station's start settings.
   */
  public void doUpdateStartSettings()
    throws Exception
  {
    if (isUnoperational()) return;

    // If there is no daemon session the surrogate is null and this line throws a
    // NullPointerException, so startUpdated stays set.
    getStationSurrogate().updateSettings(getIsAutoStart(), getIsAutoRestart());
    // The new settings have been sent, so later polls may take the station's values again.
    startUpdated = false;
  }

  /**
   * Return the surrogate for the remote station.
   *
   * @return the station surrogate, or null if there is no daemon session.
   */
  protected BStationSurrogate getStationSurrogate()
    throws Exception
  {
    BDaemonSession session = getDaemonSession();
    // Returns null when there is no daemon session. The do* actions call methods on the result
    // without checking for null.
    return session == null
      ? null
      : BStationSurrogate.make(session, getStationName());
  }

  /**
   * Looks up the provisioning channel on each call instead of caching it, so a reconnected session
   * is picked up.
   */
  protected BProvisioningChannel channel()
      throws Exception
  {
      // This assumes the proxy's ord resolves to a Fox session that has a "provisioning" channel.
      // The cast fails with a ClassCastException otherwise.
      BProvisioningChannel chan =
          (BProvisioningChannel)((BFoxSession)(Object)BOrd.toSession(this)).getConnection().getChannels().get("provisioning", BProvisioningChannel.TYPE);
      return chan;
  }
  
  public boolean isUnoperational()
  {
    // Disabled or fault status blocks every remote operation and every action in this class.
    return isDisabled() || isFault();
  }

  protected void setDown()
  {
    // The status is written only when the down bit changes, so repeated polls fire no extra change
    // events. Other status bits are kept.
    if (!getStatus().isDown())
      setStatus(BStatus.make(getStatus().getBits() | BStatus.DOWN));
  }

  protected void clearDown()
  {
    // Only the down bit is cleared; disabled, fault and other bits stay as they were.
    if (getStatus().isDown())
      setStatus(BStatus.make(getStatus().getBits() & ~BStatus.DOWN));
  }

////////////////////////////////////////////////////////////////
// Private Data
////////////////////////////////////////////////////////////////

  private boolean allowStartUpdate = true;
  /**
   * True once a user has changed isAutoStart or isAutoRestart and the change has not yet been sent
   * to the station. Polls leave both values alone while it is set.
   */
  private boolean startUpdated     = false;

  /**
   * These are filled in lazily on first use by the "== null ? loadClass" expressions. A race only
   * loads the same class twice.
   */
  static          Class filesystemAttributesClass;
  static          Class stringClass;
  
  /**
   * Loads a class by name for the cached Class fields. A missing class is rethrown as
   * NoClassDefFoundError, an Error, so callers need no checked exception handler.
   */
  static Class loadClass(String className)
  { 
     try
     {
        return Class.forName(className);
     }
     catch (ClassNotFoundException e)
     {
        throw new NoClassDefFoundError(e.getMessage());
     }
  }
}
