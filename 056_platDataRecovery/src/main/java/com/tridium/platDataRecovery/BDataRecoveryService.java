/*
 * Keeps a crash-recovery log of byte records that other components append or update under an
 * encoded key, and replays the log to those components when the station starts after a stop that
 * left recovery data behind. Records go into block managers held in the dataRecoveryBlocks vector:
 * one is marked active (or reserved while a save runs), full blocks are flushed to numbered files
 * in a persistent directory, and idle blocks wait to take over. The save callbacks rotate the
 * blocks and delete the persistent files once a save completes. A map from source ords to one-byte
 * ids is written into the blocks with a rising sequence number, so replay can route each record
 * back to its source and order the blocks. Separate monitors guard the shared state: blockMonitor
 * for block status, applicationMonitor for the source map and bufferUtilMonitor for the shared
 * encoding buffer.
 */
package com.tridium.platDataRecovery;

import com.tridium.platDataRecovery.block.BDataRecoveryBlockAppendManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus;
import com.tridium.platDataRecovery.block.DataRecoveryBlock;
import com.tridium.platDataRecovery.collection.DataRecoveryLinkedList;
import com.tridium.platDataRecovery.config.BDataRecoveryConfig;
import com.tridium.platDataRecovery.config.BDataRecoveryFullPolicy;
import com.tridium.platDataRecovery.config.BDataRecoveryPersistenceCapacity;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInactiveException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockUnavailableException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreFullException;
import com.tridium.platDataRecovery.test.BDataRecoveryTestArguments;
import com.tridium.platDataRecovery.test.BDataRecoveryTester;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BOperatingSystemEnum;
import com.tridium.platform.BPlatform;
import com.tridium.platform.BPlatformService;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.alarm.BIAlarmablePlatformService;
import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.util.EscUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.baja.data.BIDataValue;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.DataRecoveryInvalidKeyException;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.DataRecoveryTooLargeException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.io.BIEncodable;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;

public final class BDataRecoveryService
  extends BPlatformService
    implements BIAlarmablePlatformService, BIDataRecoveryService, BIDataRecoverySource
{
////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

  public static final Property enabled =  newProperty(0, true, null);

  /**
   * When false, serviceStarted returns early without faulting, so the service never builds blocks
   * and append rejects every call because serviceStarted stays false.
   */
  public final boolean getEnabled() {
    return getBoolean(enabled);
  }

  public final void setEnabled(boolean val) {
    setBoolean(enabled, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "dataRecoveryStatus"
////////////////////////////////////////////////////////////////

  public static final Property dataRecoveryStatus = newProperty(3, BDataRecoveryServiceStatus.unknown, null);


  /**
   * Drives most decisions in this class: append and update accept data only in ready, saving or
   * configuring, and doFlushRecoveryData picks the active or reserved block from it.
   */
  public final BDataRecoveryServiceStatus getDataRecoveryStatus() {
    return (BDataRecoveryServiceStatus)get(dataRecoveryStatus);
  }

  public final void setDataRecoveryStatus(BDataRecoveryServiceStatus val) {
    set(dataRecoveryStatus, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "lastStationSave"
////////////////////////////////////////////////////////////////

  public static final Property lastStationSave = newProperty(3, BAbsTime.NULL, null);


  /**
   * Stamped by saveFinished with the time the save completed; saveFailed leaves it unchanged and
   * only clears lastStationSaveSuccessful.
   */
  public final BAbsTime getLastStationSave() {
    return (BAbsTime)get(lastStationSave);
  }

  public final void setLastStationSave(BAbsTime v) {
    set(lastStationSave, v, null);
  }

////////////////////////////////////////////////////////////////
// Property "lastStationSaveSuccessful"
////////////////////////////////////////////////////////////////

  public static final Property lastStationSaveSuccessful = newProperty(3, false, null);


  public final boolean getLastStationSaveSuccessful() {
    return getBoolean(lastStationSaveSuccessful);
  }

  public final void setLastStationSaveSuccessful(boolean val) {
    setBoolean(lastStationSaveSuccessful, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "persistentStorageSize"
////////////////////////////////////////////////////////////////

  public static final Property persistentStorageSize =
    newProperty(3, 0D,
      BFacets.make(new String[] { "units", "min", "max" },
        new BIDataValue[] { BUnit.make("kilobyte", "KB", BDimension.NULL, 1024D), BDouble.make(0D),
          BDouble.POSITIVE_INFINITY }));

  /**
   * Held in kilobytes: doRefreshPersistentStorageSize divides the summed byte length of the
   * persistent files by 1024, and changed compares the result against the configured maximum to
   * decide whether to force a station save.
   */
  public final double getPersistentStorageSize() {
    return getDouble(persistentStorageSize);
  }

  public final void setPersistentStorageSize(double val) {
    setDouble(persistentStorageSize, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "dataRecoveryConfiguration"
////////////////////////////////////////////////////////////////

  public static final Property dataRecoveryConfiguration = newProperty(3, new BDataRecoveryConfig(), null);


  /**
   * Replacing this value calls dataRecoveryConfigChanged through changed, and edits inside it
   * reach the same method through the handleConfigChange link made at start.
   */
  public final BDataRecoveryConfig getDataRecoveryConfiguration() {
    return (BDataRecoveryConfig)get(dataRecoveryConfiguration);
  }

  public final void setDataRecoveryConfiguration(BDataRecoveryConfig val) {
    set(dataRecoveryConfiguration, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "dataRecoveryBlocks"
////////////////////////////////////////////////////////////////

  public static final Property dataRecoveryBlocks = newProperty(3, new BVector(), null);


  /**
   * Holds one BDataRecoveryBlockManager per configured block, named from DATA_RECOVERY_FILE_PREFIX
   * plus its index; slot order decides which block getBlock and the purge paths see first.
   */
  public final BVector getDataRecoveryBlocks() {
    return (BVector)get(dataRecoveryBlocks);
  }

  public final void setDataRecoveryBlocks(BVector val) {
    set(dataRecoveryBlocks, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "alertOnReplay"
////////////////////////////////////////////////////////////////

  public static final Property alertOnReplay = newProperty(0, false, null);


  /**
   * Read only in doStationStarted, after a replay during start, to decide whether an alert goes
   * out through the alarm proxy.
   */
  public final boolean getAlertOnReplay() {
    return getBoolean(alertOnReplay);
  }

  public final void setAlertOnReplay(boolean val) {
    setBoolean(alertOnReplay, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "dataRecoveryAlarmSupport"
////////////////////////////////////////////////////////////////

  public static final Property dataRecoveryAlarmSupport = newProperty(0, initDataRecoveryAlarmSupport(), null);


  public final BPlatformAlarmSupport getDataRecoveryAlarmSupport() {
    return (BPlatformAlarmSupport)get(dataRecoveryAlarmSupport);
  }

  public final void setDataRecoveryAlarmSupport(BPlatformAlarmSupport val) {
    set(dataRecoveryAlarmSupport, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "dataRecoveryAlarmProxy"
////////////////////////////////////////////////////////////////

  public static final Property dataRecoveryAlarmProxy = newProperty(6, new BPlatformAlarmProxy(), null);


  /**
   * The proxy carries listeners and fires the replay alert; doStationStarted attaches the alarm
   * support to it just before firing.
   */
  public final BPlatformAlarmProxy getDataRecoveryAlarmProxy() {
    return (BPlatformAlarmProxy)get(dataRecoveryAlarmProxy);
  }

  public final void setDataRecoveryAlarmProxy(BPlatformAlarmProxy val) {
    set(dataRecoveryAlarmProxy, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "tooManySaves"
////////////////////////////////////////////////////////////////

  public static final Property tooManySaves = newProperty(3, false, null);


  /**
   * Written by tooManySaves each time checkForStationFault runs, so it reflects the last check
   * rather than the live counter.
   */
  public final boolean getTooManySaves() {
    return getBoolean(tooManySaves);
  }

  public final void setTooManySaves(boolean val) {
    setBoolean(tooManySaves, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "stationSaveLimit"
////////////////////////////////////////////////////////////////

  public static final Property stationSaveLimit =
    newProperty(1, 3,
      BFacets.make(new String[] { "min" }, new BIDataValue[] { BInteger.make(1) }));

  /**
   * Has a minimum of one; tooManySaves reports a fault once the count of saves forced by a full
   * persistent store reaches this value.
   */
  public final int getStationSaveLimit() {
    return getInt(stationSaveLimit);
  }

  public final void setStationSaveLimit(int val) {
    setInt(stationSaveLimit, val, null);
  }

////////////////////////////////////////////////////////////////
// Property "stationSaveLimitPeriod"
////////////////////////////////////////////////////////////////

  public static final Property stationSaveLimitPeriod =
    newProperty(1, BRelTime.make(900000L),
      BFacets.make(new String[] { "units", "min", "showSeconds" },
        new BIDataValue[] { BUnit.getUnit("minute"), BRelTime.make(0L), BBoolean.FALSE }));

  /**
   * Default 900000 ms, that is 15 minutes; the timer scheduled in doStationStarted invokes
   * clearStationSaveCount at this period, so the limit applies per period.
   */
  public final BRelTime getStationSaveLimitPeriod() {
    return (BRelTime)get(stationSaveLimitPeriod);
  }

  public final void setStationSaveLimitPeriod(BRelTime val) {
    set(stationSaveLimitPeriod, val, null);
  }

////////////////////////////////////////////////////////////////
// Action "clearStationSaveCount"
////////////////////////////////////////////////////////////////

  public static final Action clearStationSaveCount = newAction(4, null);

  /**
   * Invoked by the periodic timer; its handler zeroes the counter that tooManySaves compares
   * against the limit.
   */
  public final BBoolean clearStationSaveCount() {
    return (BBoolean)invoke(clearStationSaveCount, null, null);
  }

////////////////////////////////////////////////////////////////
// Action "handleMinSaveTimeout"
////////////////////////////////////////////////////////////////

  public static final Action handleMinSaveTimeout = newAction(4, null);

  /**
   * Scheduled once by TimeoutSaveManager.resetTimeout after a save that the timeout manager itself
   * started; its handler runs any save request deferred during that window.
   */
  public final BBoolean handleMinSaveTimeout() {
    return (BBoolean)invoke(handleMinSaveTimeout, null, null);
  }

////////////////////////////////////////////////////////////////
// Action "dumpRecoveryData"
////////////////////////////////////////////////////////////////

  public static final Action dumpRecoveryData = newAction(4, null);

  public final BBoolean dumpRecoveryData() {
    return (BBoolean)invoke(dumpRecoveryData, null, null);
  }

////////////////////////////////////////////////////////////////
// Action "refreshPersistentStorageSize"
////////////////////////////////////////////////////////////////

  public static final Action refreshPersistentStorageSize = newAction(4, null);

  /**
   * Each block's blockFlushed topic is linked to this action in configureDataRecoveryBlocks, so
   * the stored size is recomputed after every flush.
   */
  public final BBoolean refreshPersistentStorageSize() {
    return (BBoolean)invoke(refreshPersistentStorageSize, null, null);
  }

////////////////////////////////////////////////////////////////
// Action "testDataRecovery"
////////////////////////////////////////////////////////////////

  public static final Action testDataRecovery =
    newAction(4, new BDataRecoveryTestArguments(), null);

  public final BBoolean testDataRecovery(BDataRecoveryTestArguments arg) {
    return (BBoolean)invoke(testDataRecovery, arg, null);
  }

////////////////////////////////////////////////////////////////
// Action "resetDataRecoveryStatistics"
////////////////////////////////////////////////////////////////

  public static final Action resetDataRecoveryStatistics = newAction(4, null);

  public final BBoolean resetDataRecoveryStatistics() {
    return (BBoolean)invoke(resetDataRecoveryStatistics, null, null);
  }

////////////////////////////////////////////////////////////////
// Action "handleConfigChange"
////////////////////////////////////////////////////////////////

  public static final Action handleConfigChange = newAction(4, null);

  /**
   * Linked in serviceStarted to the configuration's configurationChanged topic, so edits to nested
   * config slots reach dataRecoveryConfigChanged.
   */
  public final BBoolean handleConfigChange() {
    return (BBoolean)invoke(handleConfigChange, null, null);
  }

////////////////////////////////////////////////////////////////
// Topic "blocksWritten"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code blocksWritten} topic.
   * @see com.tridium.platDataRecovery.BDataRecoveryService#fireBlocksWritten
   */
  public static final Topic blocksWritten = newTopic(0, null);

  /**
   * Fire an event for the {@code blocksWritten} topic.
   * @see com.tridium.platDataRecovery.BDataRecoveryService#blocksWritten
   */
  public void fireBlocksWritten(BValue event) { fire(blocksWritten, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryService.class);
  /**
   * Registered under both the interface type and this concrete type, so a service lookup by either
   * type finds this instance.
   */
  public Type[] getServiceTypes() { return new Type[] { BIDataRecoveryService.TYPE, TYPE }; }

  public int getSlotFlags()
  {
    return 0;
  }

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

  public BDataRecoveryService()
  {
    // Creates every monitor, counter and helper before anything else runs; all later methods rely
    // on these monitors being non-null.
    initFields();
    setPlatformServiceDescription(getLexicon().getText("DataRecoveryService.description"));
  }

  /**
   * Start order matters: license and platform checks come first, then the source map is seeded,
   * blocks are built (replaying old data if present), and only then is the status set to ready so
   * that appends are accepted.
   */
  public void serviceStarted()
    throws Exception
  {
    // A second start while running is ignored; serviceStopped clears the flag so a later restart
    // runs again.
    if (serviceStarted)
      return;

    if (!getEnabled())
    {
      log.trace("Data Recovery Service is disabled, preventing startup");
      return;
    }

    // A missing or invalid license puts the service into fault and throws, before any directory is
    // touched.
    try
    {
      Sys.getLicenseManager().getFeature(getLicenseVendor(), getLicenseFeature()).check();
    }
    catch (Exception e)
    {
      log.error("Error starting service: ", e);
      setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
      serviceStarted = false;
      throw new DataRecoveryServiceInFaultException("Error starting service: ", e);
    }

    // An unsupported platform also faults and throws, so no blocks are created and append keeps
    // rejecting callers.
    if (!isValidPlatform())
    {
      setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
      throw new DataRecoveryServiceInFaultException("Data recovery Service is not suppoted on the current platform, " +
        "setting status to fault.");
    }

    if (new File("/etc/format-sramopt").exists())
      log.warning("The file \"/etc/format-sramopt\" is present, DATA WILL NOT BE RECOVERED on next power cycle.");

    // The flag is set only after the parent start succeeds; the catch below clears it again if any
    // later step fails.
    super.serviceStarted();

    serviceStarted = true;

    if (log.isTraceOn())
      log.trace("Service starting");

    setDataRecoveryStatus(BDataRecoveryServiceStatus.starting);

    try
    {
      // The map is seeded with the service's own ord at id 0, which matches SELF_ORD_AS_BYTE, so
      // records written by the service itself resolve back to it and external sources start at id
      // 1.
      synchronized (applicationMonitor)
      {
        knownApplications = new HashMap();
        knownApplications.put(getOrdInSession(), new ApplicationEntry(getOrdInSession().encodeToString(),
          (byte)0, 0));
        externalApplicationsEncountered = 0;
      }

      // Blocks are built with replay enabled, and a deep copy of the config is kept as the
      // baseline that dataRecoveryConfigChanged compares against to decide whether blocks must be
      // rebuilt.
      synchronized (blockMonitor)
      {
        configureDataRecoveryBlocks(getDataRecoveryConfiguration(), true);
        lastConfig = (BDataRecoveryConfig)getDataRecoveryConfiguration().newCopy(true);
      }

      doRefreshPersistentStorageSize();

      // Linking after the blocks exist keeps configuration events from reaching
      // dataRecoveryConfigChanged while blocks are still being built.
      linkTo(getDataRecoveryConfiguration(), BDataRecoveryConfig.configurationChanged, handleConfigChange);

      Nre.spySysManagers.add("dataRecoveryManager", new DataRecoveryServiceSpyPage());

      // The start time is the divisor for the per-second rates computed in append, update and the
      // flusher, and for the uptime shown in the spy page.
      serviceStartTimeMilliseconds = System.currentTimeMillis();

      // Steps above can set fault without throwing; this turns such a status into a start failure
      // through the catch below.
      if (BDataRecoveryServiceStatus.fault == getDataRecoveryStatus())
        throw new Exception("Service set to fault during configuration, propagating error");

      setDataRecoveryStatus(BDataRecoveryServiceStatus.ready);
    }
    catch (Exception e)
    {
      log.error("Error starting service: ", e);
      setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
      serviceStarted = false;
      throw new DataRecoveryServiceInFaultException("Error starting service: ", e);
    }
  }

  /**
   * Stop deletes the persistent files before closing the active files; deleting them keeps the
   * next start from replaying data the station already holds.
   */
  public void serviceStopped()
    throws Exception
  {
    if (!serviceStarted)
      return;

    super.serviceStopped();

    setDataRecoveryStatus(BDataRecoveryServiceStatus.stopping);

    if (clearStationSaveTimer != null)
      clearStationSaveTimer.cancel();

    // The directory monitor is held so no flusher thread can write a new persistent file while the
    // directory is being cleared.
    synchronized (BDataRecoveryBlockManager.persistentDirectoryMonitor)
    {
      File dir = BDataRecoveryBlockManager.getPersistentDirectory();
      File[] children = dir.listFiles(DATA_RECOVERY_FILE_FILTER);
      if (children != null)
        for (int i = 0; i < children.length; i++)
          if (!children[i].delete())
            log.error("Error deleting persistent file: " + children[i] + ", unintended data recovery may replay on start.");

    }

    // Lock order here is activeDirectoryMonitor, then blockMonitor; each block closes its active
    // file before the vector is emptied, so no manager is left holding an open file.
    synchronized (BDataRecoveryBlockManager.activeDirectoryMonitor)
    {
      try
      {
        synchronized (blockMonitor)
        {
          BDataRecoveryBlockManager manager = null;
          SlotCursor cursor = getDataRecoveryBlocks().getProperties();
          while (cursor.next(BDataRecoveryBlockManager.class))
          {
            manager = (BDataRecoveryBlockManager)cursor.get();
            manager.closeActiveFile();
          }
          getDataRecoveryBlocks().removeAll();
        }
      }
      catch (Exception e)
      {
        log.error("Error stopping service: ", e);

        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
      }
    }

    // Stopped is set even when closing failed above, so a failed stop leaves status stopped rather
    // than fault.
    setDataRecoveryStatus(BDataRecoveryServiceStatus.stopped);

    if (log.isTraceOn())
      log.trace("Service stopped");

    serviceStarted = false;
  }

  public String getLicenseFeature()
  {
    return LICENSE_FEATURE;
  }

  public String getLicenseVendor()
  {
    return LICENSE_VENDOR;
  }

  /**
   * Decides support from the OS: QNX needs one of three device paths, Windows needs the
   * development system property set to true, and any other OS needs the mountPath system property
   * naming an existing path.
   */
  public boolean isValidPlatform()
  {
    if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx))
    {
      if (new File("/sram").exists() || new File("/sramopt").exists() || new File("/dev/chunkfs").exists())
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows))
    {
      try
      {
        // Any value other than a case-insensitive true, including the default false, rejects
        // Windows.
        if (System.getProperty("niagara.platDataRecovery.development", "false").equalsIgnoreCase("true"))
          return true;
        else
          return false;
      }
      catch (Exception e)
      {
        return false;
      }
    }
    else
    {
      // A missing property gives null and returns false without touching the filesystem.
      String path = System.getProperty("niagara.platDataRecovery.mountPath");
      if (path != null && (new File(path).exists()))
        return true;
      else
        return false;
    }

  }

  public void loadPlatformServiceProperties()
  {
    super.loadPlatformServiceProperties();

    if (!serviceStarted)
      return;
  }

  /**
   * Runs after the station is up: the replay alert is raised here, once per replay, and the
   * save-count timer is started here, so changed ignores limit edits until this has run.
   */
  public void doStationStarted(BStation station)
  {
    super.doStationStarted(station);

    // alert about a replay that happened while starting
    if (replayOccurred)
    {
      // The flag is cleared whether or not an alert was sent, so one replay produces at most one
      // alert.
      if (getAlertOnReplay())
      {
        // generate an alarm
        getDataRecoveryAlarmProxy().setAlarmSupport(getDataRecoveryAlarmSupport());

        BPlatformServiceAlarmRecord alert = getDataRecoveryAlarmSupport().makeNewAlert();

        getDataRecoveryAlarmProxy().firePlatformServiceAlarmEvent(alert);
      }

      replayOccurred = false;
    }

    // The returned ticket is kept so changed can cancel and reschedule it when the limit or period
    // changes.
    clearStationSaveTimer = Clock.schedulePeriodically(this, getStationSaveLimitPeriod(), clearStationSaveCount, null);
  }

  /**
   * For operation code 1001 this builds a platform-specific configuration and installs it; a null
   * result leaves the old configuration in place and sets fault. Every call is still passed on to
   * the parent.
   */
  public Object fw(int operation, Object a0, Object a1, Object a2, Object a3)
  {
    if (operation == 1001)
    {
      BDataRecoveryConfig config = generatePlatformConfiguration();
      if (config == null)
      {
        log.error("Error generating platform configuration, service will be disabled");
        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
      }
      else
        setDataRecoveryConfiguration(config);
    }

    return super.fw(operation, a0, a1, a2, a3);
  }

  /**
   * Builds a fresh configuration for the current OS: directories, block count and sizes, and a
   * persistent capacity of a fraction of free space capped at 10 MB. Returns null when chunkfs
   * geometry or a required path cannot be found, and throws on an unsupported OS.
   */
  private final static BDataRecoveryConfig generatePlatformConfiguration()
  {
    BDataRecoveryConfig config = new BDataRecoveryConfig();

    BSystemPlatformService system = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    system.checkPropertiesLoaded();

    BFilesystemAttributes fs = null;

    // persistent storage capacity is capped at 10 MB
    long maxReasonableFileSize = 10 * 1024L * 1024L /* 10 MB */;

    // Every platform uses the flush policy, so a full active block is flushed and retried in
    // append rather than rejected.
    config.setActiveFullPolicy(BDataRecoveryFullPolicy.flush);

    if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx))
    {
      // The static chunkFSPresent flag set here changes later behaviour: configure and purge
      // truncate active files instead of deleting them, and block capacity comes from the chunk
      // geometry.
      chunkFSPresent = true;

      config.setPersistentDirectory(Nre.stationHome.getAbsolutePath() +
        File.separator + "dataRecovery");

      BString mount = system.getFilesystemForPath(BString.make(
        config.getPersistentDirectory()));

      fs = (BFilesystemAttributes)system.getFilesystemAttributes().get(
        SlotPath.escape(mount.getString()));

      // Free space is assumed to be 100 MB when the filesystem is not found; the reported free
      // space is multiplied by 1024, so it is treated as kilobytes.
      long totalFreeSpace = 100 * 1024L * 1024L;
      if (fs != null)
        totalFreeSpace = fs.getFreeSpace() * 1024L;

      // With the default fraction 0.10, 50 MB free gives 5242880 bytes; 200 MB free gives 20 MB,
      // which the cap cuts to 10485760 bytes; the 100 MB fallback gives exactly the cap.
      long maxSize = (long)Math.floor(totalFreeSpace *
        DATA_RECOVERY_MAX_FILESPACE);
      if (maxSize > maxReasonableFileSize)
        maxSize = maxReasonableFileSize;

      config.setPersistentStorageCapacity(BDataRecoveryPersistenceCapacity.makeByStorageSize(maxSize));

      // The first existing device path becomes the active directory; when none exists, the active
      // directory keeps the default value of the new config.
      if (new File("/sram").exists())
        config.setActiveDirectory("/sram");
      else if (new File("/sramopt").exists())
        config.setActiveDirectory("/sramopt");
      else if (new File("/dev/chunkfs").exists())
        config.setActiveDirectory("/dev/chunkfs");

      try
      {
        // The geometry file sits in the active directory; a failure here makes the whole config
        // null, so fw sets fault.
        loadGeom(config.getActiveDirectory() + "/" + "geom");
      }
      catch (Exception e)
      {
        log.error("Error loading chunkfs geometry: ", e);
        return null;
      }

      // Block count and device size come from the geometry, and the chunk size and count are
      // passed to the block manager class statically, so every block shares them.
      config.setNumberBlocks(chunkfsNumFiles);
      config.setDataRecoverySize(chunkfsDeviceSize);
      BDataRecoveryBlockManager.setChunkSize(chunkfsChunkSize);
      BDataRecoveryBlockManager.setTotalChunks(chunkfsNumChunks);
    }
    else if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows))
    {
      // Windows uses plain files under the station home: a fixed 512 KB recovery size and
      // unlimited persistent capacity, with no geometry, so the block count keeps its default.
      chunkFSPresent = false;

      config.setActiveDirectory(Nre.stationHome.getAbsolutePath() + File.separator +
        "dataRecovery" + File.separator + "active");
      config.setPersistentDirectory(Nre.stationHome.getAbsolutePath() + File.separator +
        "dataRecovery" + File.separator + "persist");

      config.setDataRecoverySize(512 * 1024 /* default 512k */);
      config.setPersistentStorageCapacity(BDataRecoveryPersistenceCapacity.makeUnlimited());
    }
    else if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.linux))
    {
      chunkFSPresent = true;

      String activeDir = null;
      String geomFile = null;
      // The persistent directory may be moved with a system property; it is created when missing,
      // so the filesystem lookup below has a real path to resolve.
      String persistDir = System.getProperty(
        "niagara.platDataRecovery.persistentDirectoryPath",
        Nre.stationHome.getAbsolutePath() + File.separator +
        "dataRecovery");

      File persistDirFile = new File(persistDir);
      if (!persistDirFile.exists())
        persistDirFile.mkdirs();

      config.setPersistentDirectory(persistDir);

      BString mount = system.getFilesystemForPath(
        BString.make(config.getPersistentDirectory()));

      fs = (BFilesystemAttributes)system.getFilesystemAttributes().get(SlotPath.escape(
        mount.getString()));

      long totalFreeSpace = 100 * 1024L * 1024L;
      if (fs != null)
        totalFreeSpace = 1024L * fs.getFreeSpace();

      long maxSize = (long)Math.floor(totalFreeSpace * DATA_RECOVERY_MAX_FILESPACE);
      if (maxSize > maxReasonableFileSize)
        maxSize = maxReasonableFileSize;

      config.setPersistentStorageCapacity(BDataRecoveryPersistenceCapacity.makeByStorageSize(maxSize));

      try
      {
        // Unlike the persistent directory, the active directory must already exist and must be
        // named by a property; either failure returns null.
        activeDir = System.getProperty("niagara.platDataRecovery.activeDirectoryPath");
        if (activeDir == null)
        {
          throw new Exception("niagara.platDataRecovery.activeDirectoryPath " +
            "not defined");
        }
        else // check if exists
        {
          File file = new File(activeDir);
          if (!file.exists())
            throw new Exception("provided niagara.platDataRecovery." +
              "activeDirectoryPath path does not exist");
        }

        config.setActiveDirectory(activeDir);
      }
      catch (Exception e)
      {
        log.error("Error setting up active directory", e);
        return null;
      }

      try
      {
        // The geometry path is also mandatory on Linux; its values then set the block count and
        // sizes exactly as on QNX.
        geomFile = System.getProperty("niagara.platDataRecovery.geomPath");
        if (geomFile == null)
          throw new Exception("niagara.platDataRecovery.geomPath not defined");
        else // check if exists
        {
          File file = new File(geomFile);
          if (!file.exists())
            throw new Exception("provided niagara.platDataRecovery." +
              "geomPath path does not exist");
        }

        loadGeom(geomFile);
      }
      catch (Exception e)
      {
        log.error("Error loading chunkfs geometry: ", e);
        return null;
      }

      config.setNumberBlocks(chunkfsNumFiles);
      config.setDataRecoverySize(chunkfsDeviceSize);
      BDataRecoveryBlockManager.setChunkSize(chunkfsChunkSize);
      BDataRecoveryBlockManager.setTotalChunks(chunkfsNumChunks);

    }
    else
    {
      throw new BajaRuntimeException("DataRecoveryPlatformSupport not available on current platform");
    }

    return config;
  }

  /**
   * Reacts to three properties once started; changes made while decoding, or before start, are
   * ignored so that loading the station does not trigger saves or rebuilds.
   */
  public void changed(Property prop, Context cxt)
  {
    super.changed(prop, cxt);

    if (cxt == Context.decoding)
      return;

    if (!serviceStarted)
      return;

    if (prop == persistentStorageSize)
    {
      double size = getPersistentStorageSize();

      // The stored size is in KB and the maximum is in bytes, hence the division: a 10485760-byte
      // maximum becomes 10240 KB, and a store of 10240 KB or more forces a save. Saving, replaying
      // and configuring are excluded so a save is not requested while one is running or while
      // blocks are being built.
      if (getDataRecoveryConfiguration().getPersistentStorageCapacity().isByStorageSize() &&
        size >= getDataRecoveryConfiguration().getPersistentStorageCapacity().getMaxStorage() / 1024D &&
        !getDataRecoveryStatus().equals(BDataRecoveryServiceStatus.saving) &&
        !getDataRecoveryStatus().equals(BDataRecoveryServiceStatus.replaying) &&
        !getDataRecoveryStatus().equals(BDataRecoveryServiceStatus.configuring))
      {
        log.message("Data recovery persistent storage capacity exceeded, saving station...");

        try
        {
          // Each forced save counts toward the limit checked by tooManySaves, even when the save
          // call then fails.
          stationSavesGenerated++;
          Station.saveAsync(null);
        }
        catch (Exception e)
        {
          log.error("Error while saving station: ", e);
        }
      }
    }
    else if (prop == dataRecoveryConfiguration)
    {
      dataRecoveryConfigChanged(getDataRecoveryConfiguration());
    }
    else if (prop == stationSaveLimitPeriod || prop == stationSaveLimit)
    {
      // A null ticket means doStationStarted has not run yet; the timer will be created there with
      // the new values.
      if (clearStationSaveTimer == null)
        return;

      clearStationSaveTimer.cancel();
      // Changing the limit or period zeroes the counter and restarts the period from now.
      stationSavesGenerated = 0;
      clearStationSaveTimer = Clock.schedulePeriodically(
        this, getStationSaveLimitPeriod(), clearStationSaveCount, null);
    }
  }

  /**
   * Rebuilds the blocks only when a field that shapes them has changed since the last snapshot;
   * the snapshot is updated on every call, so a later change is compared with this one.
   */
  public void dataRecoveryConfigChanged(BDataRecoveryConfig newConfig)
  {
    if (!serviceStarted)
      return;

    // Identity check: only the config currently installed in the property is acted on, so stale or
    // detached copies are ignored.
    if (newConfig != getDataRecoveryConfiguration())
      return;

    boolean reconfigBlocks = false;

    // The baseline snapshot is taken at start; blocks are rebuilt only when a
    // directory, the size or the block count differs from the last snapshot.
    if (lastConfig != null)
    {
      reconfigBlocks = (reconfigBlocks ||
        !newConfig.getActiveDirectory().equals(lastConfig.getActiveDirectory()));

      reconfigBlocks = (reconfigBlocks ||
        !newConfig.getPersistentDirectory().equals(lastConfig.getPersistentDirectory()));

      reconfigBlocks = (reconfigBlocks ||
        (newConfig.getDataRecoverySize() != lastConfig.getDataRecoverySize()));

      reconfigBlocks = (reconfigBlocks ||
        (newConfig.getNumberBlocks() != lastConfig.getNumberBlocks()));
    }

    // The snapshot is taken before the rebuild, so a failed rebuild is not retried by the next
    // change of an unrelated field.
    lastConfig = (BDataRecoveryConfig)newConfig.newCopy(true);

    if (reconfigBlocks)
    {
      try
      {
        // Failure sets fault, which makes append and update reject callers until the service is
        // restarted or reconfigured.
        reconfigureDataRecoveryBlocks(newConfig);
      }
      catch (Exception e)
      {
        log.error("Error reconfiguring data recovery blocks: ", e);
        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
      }
    }
  }

  /**
   * Initialize data recovery blocks from configuration, replaying any
   * existing recovery data if requested.
   */
  private final void configureDataRecoveryBlocks(
    BDataRecoveryConfig newConfig, boolean replay)
    throws Exception
  {
    // Holds blockMonitor for the whole build so no append can pick a block while the vector is
    // half filled.
    synchronized (blockMonitor)
    {
      // save current and replace with configuring status, restore state on exit
      BDataRecoveryServiceStatus currentStatus = getDataRecoveryStatus();
      // The configuring status is among those accepted by append, which lets this method write the
      // application map into the new blocks before restoring the old status at the end.
      setDataRecoveryStatus(BDataRecoveryServiceStatus.configuring);

      String activeDirStr = newConfig.getActiveDirectory();
      String persistentDirStr = newConfig.getPersistentDirectory();

      File activeDir = null;
      File persistentDir = null;
      File[] children = null;
      boolean hasData = false;

      // First cleanup case: active files exist but the persistent directory does not. Any
      // non-empty active file could not have been written alongside this persistent store, so the
      // files are emptied (chunkfs) or deleted rather than replayed.
      if (replay && new File(activeDirStr).exists() &&
        !(new File(persistentDirStr).exists()))
      {
        activeDir = new File(activeDirStr);

        children = activeDir.listFiles(DATA_RECOVERY_FILE_FILTER);
        hasData = false;

        if (children != null && children.length != 0)
        {
          for (int c = 0; c < children.length; c++)
          {
            // lengthOfFile counts bytes by reading the file, and returns 0 on a read error, so an
            // unreadable file counts as empty.
            if (lengthOfFile(children[c]) != 0)
            {
              hasData = true;
              break;
            }
          }
        }

        if (hasData)
        {
          log.warning("Truncating data in active directory, it was not " +
            "generated by this instance of the service");

          for (int c = 0; c < children.length; c++)
          {
            if (chunkFSPresent)
            {
              try
              {
                new FileOutputStream(children[c], false).close();
              }
              catch (Exception e)
              {
                log.error("Error truncating the active file", e);
              }
            }
            else
            {
              if (!children[c].delete())
              {
                log.error("Error deleting uninitialized active file: " +
                  children[c]);
              }
            }
          }
        }
      }

      // Second cleanup case: both directories exist. If the active files are all empty but
      // persistent files exist, the persistent files are deleted, so they are not replayed without
      // the active data that goes with them.
      if (replay && new File(activeDirStr).exists() &&
        new File(persistentDirStr).exists())
      {
        activeDir = new File(activeDirStr);

        children = activeDir.listFiles(DATA_RECOVERY_FILE_FILTER);
        hasData = false;

        if (children != null && children.length != 0)
        {
          for (int c = 0; c < children.length; c++)
          {
            if (lengthOfFile(children[c]) != 0)
            {
              hasData = true;
              break;
            }
          }
        }

        persistentDir = new File(persistentDirStr);

        children = persistentDir.listFiles(DATA_RECOVERY_FILE_FILTER);
        boolean persistHasData = false;

        if (children != null && children.length != 0)
          persistHasData = true;

        if (persistHasData && !hasData)
        {
          log.warning("Truncating data in persistent directory, it was not " +
            "generated by this instance of the service");

          for (int c = 0; c < children.length; c++)
          {
            if (!children[c].delete())
            {
              log.error("Error deleting uninitialized persistent file: " +
                children[c]);
            }
          }
        }
      }

      try
      {
        // Directories are registered with the block manager class before any block or replay uses
        // them; leftover files ending in _working are deleted from the persistent directory.
        BDataRecoveryBlockManager.initializeDirectories(activeDirStr,
          persistentDirStr);

        synchronized (BDataRecoveryBlockManager.persistentDirectoryMonitor)
        {
          File persistDir = BDataRecoveryBlockManager.getPersistentDirectory();
          File[] deleteMe = persistDir.listFiles(DATA_RECOVERY_WORKING_FILE_FILTER);
          if (deleteMe != null)
          {
            for (int i = 0; i < deleteMe.length; i++)
            {
              File f = deleteMe[i];
              if (!f.delete())
                log.error("Could not delete persistent working file: " + f);
            }
          }
        }
      }
      catch (Exception e)
      {
        log.error("Error initializing data recovery directories: ", e);
        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
        throw e;
      }

      // Replay happens before the new blocks are opened, so recovered records are delivered before
      // any new data can be appended. replayOccurred is set even when replay reported errors, so
      // the alert still fires.
      if (replay && BDataRecoveryBlockManager.recoveryDataExists())
      {
        log.warning("Recovery data detected, replaying...");
        if (!doReplayRecoveryData().getBoolean())
        {
          log.error("Error(s) replaying recovery data, data since last save " +
            "may been lost");
        }

        replayOccurred = true;
      }

      int numBlocks = newConfig.getNumberBlocks();
      BDataRecoveryBlockManager block = null;
      boolean purged = true;
      for (int i = 0; i < numBlocks; i++)
      {
        // The active file name depends on the OS; for index 2 it is 2.chunkfs on QNX, chunkfs2 on
        // Linux and datarecoveryblock2.drdb elsewhere. The slot name is datarecoveryblock2 on
        // every OS.
        String filePostfix = null;
        if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx))
          filePostfix = i + DATA_RECOVERY_FILE_CHUNK_EXTENSION;
        else if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.linux))
          filePostfix = DATA_RECOVERY_FILE_CHUNK_PREFIX + i;
        else
          filePostfix = DATA_RECOVERY_FILE_PREFIX + i + DATA_RECOVERY_FILE_EXTENSION;

        block = new BDataRecoveryBlockAppendManager();

        // With chunkfs each block may hold the whole chunk geometry, chunk size times chunk count;
        // otherwise the config's block size is the limit.
        if (chunkFSPresent)
          block.setMaxCapacity(chunkfsChunkSize * chunkfsNumChunks);
        else
          block.setMaxCapacity(newConfig.getCritcalDataBlockSize());

        block.openActiveFile(filePostfix);
        linkTo(null, block, BDataRecoveryBlockManager.blockFlushed, refreshPersistentStorageSize);
        // purged stays true only if every newly opened active file turned out empty.
        if (!block.isEmpty())
          purged = false;
        getDataRecoveryBlocks().add(SlotPath.escape(
          DATA_RECOVERY_FILE_PREFIX + i), block, 3);
      }

      // With all blocks empty, the first block in slot order becomes active and the rest idle.
      if (purged)
      {
        log.trace("All data block managers are empty, activating first block...");
        boolean activate = true;
        SlotCursor cursor = getDataRecoveryBlocks().getProperties();
        while (cursor.next(BDataRecoveryBlockManager.class))
        {
          block = (BDataRecoveryBlockManager)cursor.get();
          if (activate)
          {
            block.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.active);
            activate = false;
          }
          else
          {
            block.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.idle);
          }
        }
      }
      else
      {
        // Non-empty blocks hold data left over from before this configuration; each is flushed to
        // its own persistent file in sequence order, oldest first, so the persistent files follow
        // the order the data was written.
        log.trace("Data block managers were non empty, flushing contents to flash...");

        Array managers = new Array(BDataRecoveryBlockManager.class);
        Array sequenceNumbers = new Array(Long.class);
        SlotCursor cursor = getDataRecoveryBlocks().getProperties();
        while (cursor.next(BDataRecoveryBlockManager.class))
        {
          block = (BDataRecoveryBlockManager)cursor.get();
          managers.add(block);

          // The sequence number comes from the first application map in the block's file; a block
          // without a map reports -1 and sorts last. For sequences 7, -1 and 5 the flush order is
          // 5, 7, then the unknown block.
          long sequence = extractActiveSequenceNumberFromRecoveryData(
            BDataRecoveryBlockManager.replayRecoveryDataHelper(block.getFile(), true));

          sequenceNumbers.add(new Long(sequence));
        }

        BDataRecoveryBlockManager[] toFlush = (BDataRecoveryBlockManager[])managers.trim();

        Long[] seqs = (Long[])sequenceNumbers.trim();

        // order by sequence number, oldest first
        SortUtil.sort(seqs, toFlush, BLOCK_MANAGER_SEQUENCE_COMPARATOR);

        for (int i = 0; i < toFlush.length; i++)
        {
          // File names come from the shared counter, so three blocks flushed from counter 4
          // produce 4.drdb, 5.drdb and 6.drdb.
          String fileName = String.valueOf(persistentFileCounter++);

          toFlush[i].doFlushRecoveryData(fileName + DATA_RECOVERY_FILE_EXTENSION);
          toFlush[i].setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.idle);
        }

        // After the flush every block is idle; the oldest one in sequence order is made active.
        toFlush[0].setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.active);

        log.trace("Flush of old data complete.");
      }

      if (replayOccurred)
      {
        // persist the recovered application mapping into the new blocks
        try
        {
          byte[] mapping = serializeKnownApplications();
          if (mapping.length != 0)
            append(this, APPLICATIONS_KEY_AS_BLOB, mapping);
        }
        catch (Exception e)
        {
          log.error("Error persisting previously known application map: ", e);
          setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
          throw e;
        }
      }

      setDataRecoveryStatus(currentStatus);
    }
    // Fired outside the monitor so listeners cannot block other threads waiting on blockMonitor.
    fireBlocksWritten(null);
  }

  /**
   * Reconfigure data recovery blocks, flushing and closing the current ones.
   */
  private final void reconfigureDataRecoveryBlocks(BDataRecoveryConfig newConfig)
  throws Exception
  {
    // Serializes the map before taking blockMonitor, flushes (under the flush policy) and closes
    // every old block, then builds new blocks without replay and writes the map into them.
    boolean traceOn = log.isTraceOn();

    if (traceOn)
      log.trace("Reconfiguring data recovery blocks...");

    byte[] mapping = null;

    try
    {
      // A serialization failure is only logged; the rebuild continues and the map is simply not
      // rewritten afterwards.
      mapping = serializeKnownApplications();
    }
    catch (Exception e)
    {
      log.warning("Failed to append application list on reconfiguration.");
    }

    synchronized (blockMonitor)
    {
      BDataRecoveryBlockManager manager = null;
      SlotCursor cursor = getDataRecoveryBlocks().getProperties();
      while (cursor.next(BDataRecoveryBlockManager.class))
      {
        manager = (BDataRecoveryBlockManager)cursor.get();

        // Under the flush policy each old block's contents are saved to a new persistent file
        // before closing; under any other policy the block is closed without a flush.
        if (newConfig.getActiveFullPolicy() == BDataRecoveryFullPolicy.flush)
        {
          String fileName = String.valueOf(persistentFileCounter++);
          manager.doFlushRecoveryData(fileName + DATA_RECOVERY_FILE_EXTENSION);
        }

        manager.closeActiveFile();
      }

      getDataRecoveryBlocks().removeAll();

      try
      {
        // replay is false because the data in the old blocks was just flushed or dropped;
        // replaying now would deliver records the sources already hold.
        configureDataRecoveryBlocks(newConfig, false);

        // after reconfiguring we commit our application map
        // back out to the new blocks

        try
        {
          if (mapping != null && mapping.length != 0)
            append(this, APPLICATIONS_KEY_AS_BLOB, mapping);
        }
        catch (Exception e)
        {
          log.warning("Failed to append application list on reconfiguration.");
        }
      }
      catch (Exception e)
      {
        log.error("Error reconfiguring data recovery blocks: ", e);
        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
        throw e;
      }
    }

    if (traceOn)
      log.trace("Finished reconfiguring blocks");
  }

  /**
   * True only when the enabled property is set and the status is not fault; other states such as
   * stopped or configuring still report true.
   */
  public boolean isEnabled()
  {
    boolean canStore = false;

    if (getEnabled())
      if (getDataRecoveryStatus() != BDataRecoveryServiceStatus.fault)
        canStore = true;

    return canStore;
  }

  public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] data)
    throws BajaRuntimeException
  {
    // Delegates with the full array; a null array fails here on data.length with a
    // NullPointerException before the argument checks of the full overload.
    return append(source, key, data, 0, data.length);
  }

  /**
   * Stores one record: validates state and arguments, encodes the key and copies the data slice,
   * looks up or assigns the source's one-byte id, then writes into the active block (or the
   * reserved block while saving), retrying after a flush or block promotion.
   */
  public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] data,
    int offset, int length)
    throws BajaRuntimeException
  {
    if (!serviceStarted)
      throw new DataRecoveryServiceInFaultException("Service not started");

    BDataRecoveryServiceStatus status = getDataRecoveryStatus();
    // Only ready, saving and configuring accept data; starting, replaying, stopping, stopped and
    // fault all throw.
    if (status != BDataRecoveryServiceStatus.ready &&
      status != BDataRecoveryServiceStatus.saving &&
      status != BDataRecoveryServiceStatus.configuring)
    {
      throw new DataRecoveryServiceInFaultException("Can not append data " +
        "recovery at this time, state is " + getDataRecoveryStatus());
    }

    if (source == null)
      throw new NullPointerException("Provided source can not be null");
    if (key == null)
      throw new DataRecoveryInvalidKeyException("Provided key can not be null");
    if (data == null)
      throw new NullPointerException("Provided data can not be null");
    if (offset < 0)
      throw new DataRecoveryException("Invalid data offset, offset < 0");
    // An offset at the end of a non-empty array is rejected; an empty array with offset 0 and
    // length 0 passes and stores an empty record.
    if (offset >= data.length && data.length != 0)
      throw new DataRecoveryException("Invalid data offset, offset >= " +
        "non-zero data.length");
    if (length < 0)
      throw new DataRecoveryException("Invalid data length, length < 0");
    // An over-long length is clipped, not rejected: for a 10-byte array, offset 4 and length 20
    // store bytes 4 to 9, a length of 6.
    if (length > data.length - offset)
      length = data.length - offset;

    boolean traceOn = log.isTraceOn();

    byte[] encodedKey = null;
    byte[] dataRecovery = null;

    Exception caught = null;

    // The one shared buffer is reused by handleTooLargeEvent, so encoding and copying out with
    // toByteArray happen under bufferUtilMonitor.
    synchronized (bufferUtilMonitor)
    {
      try
      {
        bufferUtil.reset();
        key.encode(bufferUtil);
        encodedKey = bufferUtil.toByteArray();
        bufferUtil.reset();
        bufferUtil.write(data, offset, length);
        dataRecovery = bufferUtil.toByteArray();
      }
      catch (Exception e)
      {
        log.error("Could not encode data recovery key: ", e);
        encodedKey = null;
        caught = e;
      }
    }

    // encodedKey can only be null here after an exception, so the second message is reached only
    // if encoding produced no bytes without throwing.
    if (encodedKey == null)
    {
      if (caught != null)
        throw new DataRecoveryInvalidKeyException(
          "Could not encode data recovery key: " + caught.getMessage());
      else
        throw new DataRecoveryInvalidKeyException(
          "Invalid key, data recovery == null after encoding");
    }

    if (dataRecovery == null)
      throw new DataRecoveryException("Invalid data, recoveryData == null " +
        "after byte array conversion");

    // Id 0 is left for the service's own records; external sources get ids starting at 1.
    byte sourceId = 0;
    BOrd sourceOrd = null;
    try
    {
      sourceOrd = source.getOrdInSession();
    }
    catch (Exception e)
    {
      log.error("Could not obtain source ord: ", e);
      return false;
    }

    // The service's own appends need both a matching ord and the same instance; they skip the
    // source map, which also keeps the map append below from recursing into map registration.
    boolean narcissisticAppend = sourceOrd.equals(getOrdInSession()) &&
      source == this;

    if (!narcissisticAppend)
    {
      if (traceOn)
        log.trace("External append(" + sourceOrd + ", encoded key bytes: " +
          key.toString() + ", data bytes: " +
          TextUtil.bytesToHexString(dataRecovery) + ')');

      // The map update and the persisting append happen under applicationMonitor;
      // serializeKnownApplications takes the same monitor again, which Java allows for the same
      // thread.
      synchronized (applicationMonitor)
      {
        ApplicationEntry entry = (ApplicationEntry)knownApplications.get(sourceOrd);
        if (entry == null)
        {
          if (traceOn)
            log.trace("Append encountered new data recovery source: "
              + sourceOrd);
          // The counter doubles as the next id and must fit a byte: 127 external sources fit, and
          // the 128th gives (byte)128 = -128, which fails the comparison and throws.
          externalApplicationsEncountered++;
          if (externalApplicationsEncountered != (byte)externalApplicationsEncountered)
          {
            throw new DataRecoveryException("Data Recovery Service can not " +
              "respond to request from source: " + sourceOrd + ", byte " +
              "overflow detected.");
          }

          sourceId = (byte)externalApplicationsEncountered;
          knownApplications.put(sourceOrd, new ApplicationEntry(
            sourceOrd.encodeToString(), sourceId, dataRecovery.length + encodedKey.length));

          try
          {
            // A new source's id is persisted before its first record is written, so replay can
            // always resolve the id of any stored record.
            byte[] mapping = serializeKnownApplications();
            if (mapping.length != 0)
              append(this, APPLICATIONS_KEY_AS_BLOB, mapping);
          }
          catch (Exception e)
          {
            log.error("Error persisting known application map: ", e);
            setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
            return false;
          }

          if (traceOn)
            log.trace("Successfully appended data recovery source");
        }
        else
        {
          sourceId = entry.getId();
          entry.updateMetrics(dataRecovery.length + encodedKey.length);
        }
      }
    }
    else
    {
      if (traceOn)
        log.trace("Narcissistic append(encoded key bytes: " +
          key.toString() + ", data bytes: " +
          TextUtil.bytesToHexString(dataRecovery) + ')');
    }

    // After a too-large rejection, new data is dropped (reporting success) until a save completes,
    // because that save captures the current state anyway.
    if (outstandingTooLargeEventPresent())
    {
      log.trace("Ignoring request " + sourceOrd + ", encoded key '" +
        key.toString() + " because we have an outstanding too large " +
        "event, waiting until Station save started before accepting new data");

      return true;
    }

    boolean success = false;

    int attempt = 0;
    // The loop runs at most two attempts that count. A full store, or an
    // unavailable block that could not be recovered, uses up an attempt; an inactive block retries
    // without counting one.
    while (attempt <= 1)
    {
      try
      {
        synchronized (blockMonitor)
        {
          // Checked under blockMonitor, so once shutdownStarted has set the flag no later write
          // reaches a block; the caller gets true because nothing failed.
          if (shutdownStarted)
          {
            if (traceOn)
              log.trace("Ignoring external append(" + sourceOrd + ", encoded " +
                "key bytes: " + key.toString() + "), application is " +
                "shutting down");

            return true;
          }

          // During a save, writes go to the reserved block; the active block has been flushed and
          // is being replaced, and the reserved block becomes active when the save ends.
          if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving)
            success = getBlock(BDataRecoveryBlockManagerStatus.reserved).appendData(
              sourceId, encodedKey, dataRecovery);
          else
            success = getBlock(BDataRecoveryBlockManagerStatus.active).appendData(
              sourceId, encodedKey, dataRecovery);
        }

        // Leaves the loop after a write attempt, whether the block stored the record or returned
        // false.
        break;
      }
      catch (DataRecoveryStoreFullException e)
      {
        // A full store uses up an attempt whatever the policy; the flush policy flushes first.
        if (getDataRecoveryConfiguration().getActiveFullPolicy() == BDataRecoveryFullPolicy.flush)
          doFlushRecoveryData();
        attempt++;
        continue;
      }
      catch (DataRecoveryTooLargeException e)
      {
        // A record too large for any block is not retried; it is logged as an event and a save is
        // requested, and success stays false.
        handleTooLargeEvent(e, source);
        break;
      }
      catch (DataRecoveryBlockUnavailableException e)
      {
        // When every block is idle, checkIdleCondition promotes one and the retry does not use up
        // an attempt; otherwise the missing block counts as one failure.
        if (!checkIdleCondition())
          attempt++;
        continue;
      }
      catch (DataRecoveryBlockInactiveException e)
      {
        continue;
      }
    }

    if (success)
    {
      synchronized (receivedMonitor)
      {
        // Counters include the block header so the totals match the space used in the blocks; 5000
        // bytes received over 2500 ms gives 2000 bytes per second.
        numberOfRecordsReceivedSinceStart++;
        totalBytesReceivedSinceStart +=
          (dataRecovery.length + encodedKey.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize);
        averageBytesReceivedPerSecondSinceStart =
          (double)totalBytesReceivedSinceStart /
            (System.currentTimeMillis() - serviceStartTimeMilliseconds) * 1000D;
        averageRecordSize = (double)totalBytesReceivedSinceStart / numberOfRecordsReceivedSinceStart;
      }

      if (traceOn)
        log.trace("Attempt to append data with key encoded as bytes: " +
          key.toString() + " successful");
    }
    else
    {
      log.error("Attempt to append data with key: " + key.toString() +
        " failed");
    }

    return success;
  }

  public boolean update(BIDataRecoverySource source, BIEncodable key, byte[] data)
    throws BajaRuntimeException
  {
    return update(source, key, data, 0, data.length);
  }

  /**
   * Same validation, encoding, source registration, retry loop and statistics as the five-argument
   * append; only the block call is updateData instead of appendData.
   */
  public boolean update(BIDataRecoverySource source, BIEncodable key, byte[] data,
    int offset, int length)
    throws BajaRuntimeException
  {
    if (!serviceStarted)
      throw new DataRecoveryServiceInFaultException("Service not started");

    BDataRecoveryServiceStatus status = getDataRecoveryStatus();
    if (status != BDataRecoveryServiceStatus.ready &&
      status != BDataRecoveryServiceStatus.saving &&
      status != BDataRecoveryServiceStatus.configuring)
    {
      throw new DataRecoveryServiceInFaultException("Can not update data " +
        "recovery at this time, state is " + getDataRecoveryStatus());
    }

    if (source == null)
      throw new NullPointerException("Provided source can not be null");
    if (key == null)
      throw new DataRecoveryInvalidKeyException("Provided key can not be null");
    if (data == null)
      throw new NullPointerException("Provided data can not be null");
    if (offset < 0)
      throw new DataRecoveryException("Invalid data offset, offset < 0");
    if (offset >= data.length && data.length != 0)
      throw new DataRecoveryException("Invalid data offset, offset >= " +
        "non-zero data.length");
    if (length < 0)
      throw new DataRecoveryException("Invalid data length, length < 0");
    if (length > data.length - offset)
      length = data.length - offset;

    boolean traceOn = log.isTraceOn();

    byte[] encodedKey = null;
    byte[] dataRecovery = null;

    Exception caught = null;

    synchronized (bufferUtilMonitor)
    {
      try
      {
        bufferUtil.reset();
        key.encode(bufferUtil);
        encodedKey = bufferUtil.toByteArray();
        bufferUtil.reset();
        bufferUtil.write(data, offset, length);
        dataRecovery = bufferUtil.toByteArray();
      }
      catch (Exception e)
      {
        log.error("Could not encode data recovery key: ", e);
        encodedKey = null;
        caught = e;
      }
    }

    if (encodedKey == null)
    {
      if (caught != null)
        throw new DataRecoveryInvalidKeyException(
          "Could not encode data recovery key: " + caught.getMessage());
      else
        throw new DataRecoveryInvalidKeyException(
          "Invalid key, data recovery == null after encoding");
    }

    if (dataRecovery == null)
      throw new DataRecoveryException("Invalid data, recoveryData == null " +
        "after byte array conversion");

    byte sourceId = 0;
    BOrd sourceOrd = null;
    try
    {
      sourceOrd = source.getOrdInSession();
    }
    catch (Exception e)
    {
      log.error("Could not obtain source ord: ", e);
      return false;
    }

    // As in append, only the service instance itself with its own ord bypasses the source map.
    boolean narcissisticUpdate = sourceOrd.equals(getOrdInSession()) &&
      source == this;

    if (!narcissisticUpdate)
    {
      if (traceOn)
        log.trace("External update(" + sourceOrd + ", encoded key bytes: " +
          key.toString() + ", data bytes: " +
          TextUtil.bytesToHexString(dataRecovery) + ')');

      synchronized (applicationMonitor)
      {
        ApplicationEntry entry = (ApplicationEntry)knownApplications.get(sourceOrd);
        if (entry == null)
        {
          if (traceOn)
            log.trace("Update encountered new data recovery source: "
              + sourceOrd);
          externalApplicationsEncountered++;
          if (externalApplicationsEncountered != (byte)externalApplicationsEncountered)
          {
            throw new DataRecoveryException("Data Recovery Service can not " +
              "respond to request from source: " + sourceOrd + ", byte " +
              "overflow detected.");
          }

          sourceId = (byte)externalApplicationsEncountered;
          knownApplications.put(sourceOrd, new ApplicationEntry(
            sourceOrd.encodeToString(), sourceId, dataRecovery.length + encodedKey.length));

          try
          {
            byte[] mapping = serializeKnownApplications();
            if (mapping.length != 0)
              append(this, APPLICATIONS_KEY_AS_BLOB, mapping);
          }
          catch (Exception e)
          {
            log.error("Error persisting known application map: ", e);
            setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
            return false;
          }

          if (traceOn)
            log.trace("Successfully appended data recovery source");
        }
        else
        {
          sourceId = entry.getId();
          entry.updateMetrics(dataRecovery.length + encodedKey.length);
        }
      }
    }
    else
    {
      if (traceOn)
        log.trace("Narcissistic update(encoded key bytes: " +
          key.toString() + ", data bytes: " +
          TextUtil.bytesToHexString(dataRecovery) + ')');
    }

    if (outstandingTooLargeEventPresent())
    {
      log.trace("Ignoring request " + sourceOrd + ", encoded key '" +
        key.toString() + " because we have an outstanding too large " +
        "event, waiting until Station save started before accepting new data");

      return true;
    }

    boolean success = false;

    int attempt = 0;
    while (attempt <= 1)
    {
      try
      {
        synchronized (blockMonitor)
        {
          if (shutdownStarted)
          {
            if (traceOn)
              log.trace("Ignoring external update(" + sourceOrd + ", encoded " +
                "key bytes: " + key.toString() + "), application is " +
                "shutting down");

            return true;
          }

          // The reserved block receives updates while saving, matching where append writes, so an
          // update reaches the same block as the records it follows.
          if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving)
            success = getBlock(BDataRecoveryBlockManagerStatus.reserved).updateData(
              sourceId, encodedKey, dataRecovery);
          else
            success = getBlock(BDataRecoveryBlockManagerStatus.active).updateData(
              sourceId, encodedKey, dataRecovery);
        }

        break;
      }
      catch (DataRecoveryStoreFullException e)
      {
        if (getDataRecoveryConfiguration().getActiveFullPolicy() == BDataRecoveryFullPolicy.flush)
          doFlushRecoveryData();
        attempt++;
        continue;
      }
      catch (DataRecoveryTooLargeException e)
      {
        handleTooLargeEvent(e, source);
        break;
      }
      catch (DataRecoveryBlockUnavailableException e)
      {
        if (!checkIdleCondition())
          attempt++;
        continue;
      }
      catch (DataRecoveryBlockInactiveException e)
      {
        continue;
      }
    }

    if (success)
    {
      synchronized (receivedMonitor)
      {
        numberOfRecordsReceivedSinceStart++;
        totalBytesReceivedSinceStart +=
          (dataRecovery.length + encodedKey.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize);
        averageBytesReceivedPerSecondSinceStart =
          (double)totalBytesReceivedSinceStart /
            (System.currentTimeMillis() - serviceStartTimeMilliseconds) * 1000D;
        averageRecordSize = (double)totalBytesReceivedSinceStart / numberOfRecordsReceivedSinceStart;
      }

      if (traceOn)
        log.trace("Attempt to update data with key encoded as bytes: " +
          key.toString() + " successful");
    }
    else
    {
      log.error("Attempt to update data with key: " + key.toString() +
        " failed");
    }

    return success;
  }

  /**
   * Reports a too-large event that no completed save has covered yet: with the event at tick 5000
   * and the last completed save at tick 3000 the result is true until a later save finishes. With
   * both markers at their initial -1 it is false.
   */
  private final boolean outstandingTooLargeEventPresent()
  {
    boolean rval = false;

    // A current tick below the last completed save means the tick count went backwards; the
    // markers are cleared rather than compared.
    if (Clock.ticks() < ticksOfLastSaveCompleted)
    {
      // clock ticks went back before the last completed save, so the
      // recorded markers can no longer be trusted; reset them
      ticksOfLastSaveStarted = -1;
      ticksOfLastSaveCompleted = -1;
      ticksOfLastTooLargeEvent = -1;
      return false;
    }

    if (ticksOfLastTooLargeEvent > ticksOfLastSaveCompleted)
      rval = true;

    return rval;
  }

  /**
   * Records a too-large event as a self record holding the time and the source ord, counts it,
   * marks its tick and asks for a save. The self record is appended before the tick is updated, so
   * outstandingTooLargeEventPresent does not drop it.
   */
  private final void handleTooLargeEvent(DataRecoveryTooLargeException e,
    BIDataRecoverySource source)
  {
    log.trace("DataRecoveryTooLargeException occurred, data can not be saved: ", e);

    byte[] processedData = null;

    // The shared buffer is used again here, so encoding is guarded by the same monitor as in
    // append.
    synchronized (bufferUtilMonitor)
    {
      try
      {
        bufferUtil.reset();
        BAbsTime.now().encode(bufferUtil);
        source.getOrdInSession().encode(bufferUtil);
        processedData = bufferUtil.toByteArray();
      }
      catch (Exception ex)
      {
        log.error("Could not encode data too large event: ", ex);
        processedData = null;
        // An encoding failure sets fault and returns before the tick is recorded or a save is
        // requested.
        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
        return;
      }
    }

    if (processedData != null && processedData.length != 0)
      append(this, TOO_LARGE_EVENT_AS_BLOB, processedData);

    tooLargeEventsSinceStart++;

    ticksOfLastTooLargeEvent = Clock.ticks();

    log.trace("Requesting station save through timeout save manager to " +
      "handle too large exception");

    // The timeout manager either starts a delayed save at once or defers the request until its
    // minimum interval has passed.
    timeoutSaveManager.requestSave();
  }

  public boolean hasRecoveryData()
    throws BajaRuntimeException
  {
    return BDataRecoveryBlockManager.recoveryDataExists();
  }

  /**
   * Begins save handling: a fresh idle block is reserved for writes that arrive during the save,
   * the map is written into it, and the current active block is flushed to a persistent file and
   * returned to idle.
   */
  public void saveStarted()
  {
    if (!serviceStarted)
      return;

    if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault)
      return;

    // A second start while already saving is ignored, so only one reserved block exists per save.
    if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving)
      return;

    byte[] mapping = null;

    try
    {
      // Serialized before taking blockMonitor; on failure the reserved block simply starts without
      // a map.
      mapping = serializeKnownApplications();
    }
    catch (Exception e)
    {
      log.error("Error serializing application mapping, service may be " +
        "susceptible to data loss", e);
    }

    synchronized (blockMonitor)
    {
      setDataRecoveryStatus(BDataRecoveryServiceStatus.saving);

      BDataRecoveryBlockManager reserved = null;
      int attempts = 3;
      // Up to three tries; wait releases blockMonitor, so a flusher thread finishing its block can
      // set it idle and notify this thread. The worst case is about nine seconds.
      for (int i = 0; i < attempts; i++)
      {
        try
        {
          reserved = getBlock(BDataRecoveryBlockManagerStatus.idle);
        }
        catch (DataRecoveryBlockUnavailableException e)
        {
          log.warning("No idle block (" + e.getBlockStatuses() + ") at " +
            "save on thread \"" + Thread.currentThread().getName() + "\", " +
            "retrying (attempt " + (i + 1) + " of " + attempts + ")");

          try
          {
            blockMonitor.wait(3000);
          }
          catch (InterruptedException ie)
          {
          }

          continue;
        }

        break;
      }

      if (reserved != null)
      {
        reserved.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.reserved);

        // Status is already saving, so this self append goes to the reserved block just marked
        // above.
        if (mapping != null && mapping.length != 0)
          append(this, APPLICATIONS_KEY_AS_BLOB, mapping);

        BDataRecoveryBlockManager active = getBlock(BDataRecoveryBlockManagerStatus.active);

        String fileName = String.valueOf(persistentFileCounter++);

        // The old active block is flushed on this thread, inside blockMonitor, so its contents are
        // on disk before the save proceeds.
        active.doFlushRecoveryData(fileName + DATA_RECOVERY_FILE_EXTENSION, false);

        active.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.idle);

        // Wakes one thread waiting in saveStarted or doFlushRecoveryData for an idle block.
        blockMonitor.notify();
      }
      else
      {
        log.error("Could not obtain an idle block when attempting to save, " +
          "a serious error has occured");

        Thread.dumpStack();

        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
      }
    }

    // The tick is recorded even when no idle block was found; timeoutExpired compares it with the
    // last too-large event.
    ticksOfLastSaveStarted = Clock.ticks();
  }

  /**
   * Completes a successful save: the saved data is purged, the reserved block becomes active,
   * reserved persistent files become normal ones, the persistent capacity is recomputed from
   * current free space, and the status returns to ready.
   */
  public void saveFinished()
  {
    if (!serviceStarted)
      return;

    if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault)
    {
      log.warning("Data Recovery Service is in fault state, skipping service " +
        "save listener implementation");
      return;
    }

    // Acts only when saveStarted put the service into saving; any other state means there is
    // nothing to finish.
    if (getDataRecoveryStatus() != BDataRecoveryServiceStatus.saving)
      return;

    synchronized (blockMonitor)
    {
      BDataRecoveryBlockManager block = null;

      // The purge deletes every persistent file except reserved ones and purges every block except
      // the reserved one, since their contents are now held by the saved station.
      BBoolean purged = doPurgeRecovery();
      if (!purged.getBoolean())
      {
        log.error("Error purging data recovery in saveFinished(), " +
          "duplicate records may occur.");
      }

      setLastStationSaveSuccessful(true);
      setLastStationSave(BAbsTime.now());

      try
      {
        // The block that took writes during the save becomes the new active block; if none was
        // reserved the current block layout is left unchanged.
        block = getBlock(BDataRecoveryBlockManagerStatus.reserved);
        block.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.active);
      }
      catch (DataRecoveryBlockUnavailableException e)
      {
        log.trace("No block was set to reserved, skipping reserved block activation");
      }

      synchronized (BDataRecoveryBlockManager.persistentDirectoryMonitor)
      {
        File dir = BDataRecoveryBlockManager.getPersistentDirectory();
        File[] children = dir.listFiles(DATA_RECOVERY_FILE_FILTER);

        if (children != null)
        {
          for (int i = 0; i < children.length; i++)
          {
            // Reserved files were flushed from the reserved block during the save and hold data
            // newer than it, so they survived the purge; dropping the trailing r turns 12.drdbr
            // into 12.drdb, a normal persistent file.
            if (children[i].getName().endsWith(DATA_RECOVERY_FILE_RESERVED_EXTENSION))
            {
              String name = children[i].getAbsolutePath();
              String newName = name.substring(0,
                name.length() - 1);
              log.trace("Renaming reserved file " + name + " to " +
                newName);
              if (!children[i].renameTo(new File(newName)))
                log.error("Error renaming persistent child: " + name);
            }
          }
        }
      }

      // Only chunkfs platforms recompute the capacity; the formula matches
      // generatePlatformConfiguration, 10 percent of free space by default, capped at 10 MB, with
      // a 100 MB assumption when the filesystem is not found.
      if (chunkFSPresent)
      {
        // recompute the persistent storage capacity from the current free space
        try
        {
          BSystemPlatformService system =
            (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);

          // refresh the filesystem attributes before reading free space
          system.poll();

          BFilesystemAttributes fs = null;

          // persistent storage capacity is capped at 10 MB
          long maxReasonableFileSize = 10 * 1024L * 1024L /* 10 MB */;

          BString mount = system.getFilesystemForPath(BString.make(
            getDataRecoveryConfiguration().getPersistentDirectory()));

          fs = (BFilesystemAttributes)system.getFilesystemAttributes().get(
            SlotPath.escape(mount.getString()));

          long freeSpace = 100 * 1024L * 1024L;
          if (fs != null)
            freeSpace = 1024L * fs.getFreeSpace();

          long maxSize = (long)Math.floor(freeSpace *
            DATA_RECOVERY_MAX_FILESPACE);
          if (maxSize > maxReasonableFileSize)
            maxSize = maxReasonableFileSize;

          getDataRecoveryConfiguration().setPersistentStorageCapacity(BDataRecoveryPersistenceCapacity.makeByStorageSize(maxSize));
        }
        catch (ServiceNotFoundException snfe)
        {
        }
      }

      // When this save came from the timeout manager, a new minimum interval starts now, so
      // further too-large saves are deferred.
      if (timeoutSaveManager.timeoutCalledSave)
      {
        timeoutSaveManager.resetTimeout();
        timeoutSaveManager.timeoutCalledSave = false;
      }

      // Recorded after the purge, so outstandingTooLargeEventPresent stops dropping data only once
      // the save is fully handled.
      ticksOfLastSaveCompleted = Clock.ticks();

      setDataRecoveryStatus(BDataRecoveryServiceStatus.ready);
    }
  }

  /**
   * Handles a failed save: data is kept (no purge happens on this path), the reserved block
   * becomes active and reserved files become normal persistent files, so nothing written during
   * the save is lost.
   */
  public void saveFailed(Throwable t)
  {
    if (!serviceStarted)
      return;

    // Marked before the fault check, so the property reflects the failure even when the service is
    // already in fault.
    setLastStationSaveSuccessful(false);

    if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault)
    {
      log.warning("Data Recovery Service is in fault state, skipping service " +
        "save listener implementation");
      return;
    }

    if (getDataRecoveryStatus() != BDataRecoveryServiceStatus.saving)
      return;

    if (getDataRecoveryConfiguration().getPersistentStorageCapacity().isByStorageSize())
    {
      double size = getDataRecoveryConfiguration().getPersistentStorageCapacity().getMaxStorage();

      // Stored size is in KB and the maximum in bytes; if the store is already full and the save
      // that would have emptied it failed, the service faults instead of continuing.
      if (getPersistentStorageSize() /* kbs */ >= size / 1024D /* kbs */)
      {
        log.error("Save failed when persistent storage size exceeded maximum, " +
          "service can not continue");
        setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
        return;
      }
    }

    synchronized (blockMonitor)
    {
      BDataRecoveryBlockManager block = null;

      try
      {
        block = getBlock(BDataRecoveryBlockManagerStatus.reserved);
        block.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.active);
      }
      catch (DataRecoveryBlockUnavailableException e)
      {
        log.trace("No block was set to reserved, skipping reserved block activation");
      }

      // rename pending reserved persistent files to regular persistent files

      synchronized (BDataRecoveryBlockManager.persistentDirectoryMonitor)
      {
        File dir = BDataRecoveryBlockManager.getPersistentDirectory();
        File[] children = dir.listFiles(DATA_RECOVERY_FILE_FILTER);

        if (children != null)
        {
          for (int i = 0; i < children.length; i++)
          {
            if (children[i].getName().endsWith(DATA_RECOVERY_FILE_RESERVED_EXTENSION))
            {
              String name = children[i].getAbsolutePath();
              String newName = name.substring(0,
                name.length() - 1);
              log.trace("Renaming reserved file " + name + " to " +
                newName);
              if (!children[i].renameTo(new File(newName)))
                log.error("Error renaming persistent child: " + name);
            }
          }
        }
      }

      if (timeoutSaveManager.timeoutCalledSave)
      {
        timeoutSaveManager.resetTimeout();
        timeoutSaveManager.timeoutCalledSave = false;
      }

      setDataRecoveryStatus(BDataRecoveryServiceStatus.ready);
    }
  }

  /**
   * Setting the flag under blockMonitor means it takes effect between writes: a write in progress
   * finishes, and every later append or update returns without writing.
   */
  public void shutdownStarted()
  {
    synchronized (blockMonitor)
    {
      shutdownStarted = true;
    }
  }

  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Get a data recovery block that is currently assigned the target status
   * @throws DataRecoveryBlockUnavailableException
   */
  final BDataRecoveryBlockManager getBlock(BDataRecoveryBlockManagerStatus status)
    throws DataRecoveryBlockUnavailableException
  {
    BDataRecoveryBlockManager manager = null;
    StringBuffer statuses = new StringBuffer();

    synchronized (blockMonitor)
    {
      BDataRecoveryBlockManager block = null;
      SlotCursor cursor = getDataRecoveryBlocks().getProperties();
      while (cursor.next(BDataRecoveryBlockManager.class))
      {
        block = (BDataRecoveryBlockManager)cursor.get();
        if (block.getCurrentManagerStatus() == status)
        {
          manager = block;
          break;
        }
        else
        {
          statuses.append('{').append(block.getCurrentManagerStatus().getTag()).append('}');
        }
      }
    }

    if (manager == null)
    {
      throw new DataRecoveryBlockUnavailableException("Target status " +
        '{' + status.getTag() + '}' + " not found", statuses.toString());
    }

    return manager;
  }

  /**
   * Recovers from a state where every block is idle, which leaves append with no target: the last
   * idle block in slot order is promoted to reserved while saving, or to active otherwise, and the
   * map is written into it. Returns false if any block is not idle, if there are no blocks, or on
   * fault.
   */
  private final boolean checkIdleCondition()
  {
    BDataRecoveryServiceStatus status = getDataRecoveryStatus();
    if (status == BDataRecoveryServiceStatus.fault)
      return false;

    byte[] mapping = null;

    try
    {
      mapping = serializeKnownApplications();
    }
    catch (Exception e)
    {
      log.error("Error serializing application mapping, service may be " +
        "susceptible to data loss", e);
    }

    synchronized (blockMonitor)
    {
      // Checked again inside the monitor because the status can change while the map is being
      // serialized outside it.
      if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault)
        return false;

      BDataRecoveryBlockManager manager = null;
      BDataRecoveryBlockManager block = null;
      SlotCursor cursor = getDataRecoveryBlocks().getProperties();
      while (cursor.next(BDataRecoveryBlockManager.class))
      {
        block = (BDataRecoveryBlockManager)cursor.get();
        if (block.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.idle)
        {
          manager = block;
          continue;
        }

        // A single non-idle block means another block can still take writes, so no promotion is
        // done here.
        return false;
      }

      if (manager == null)
        return false;

      log.warning("All data recovery blocks were idle during executing, " +
        "activating a block");

      if (getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving)
        manager.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.reserved);
      else
        manager.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.active);

      // write the application map into the newly activated block
      if (mapping != null && mapping.length != 0)
        if (!append(this, APPLICATIONS_KEY_AS_BLOB, mapping))
          return false;

      return true;
    }
  }

  /**
   * Builds the map record: an 8-byte sequence number followed by each entry's magic, UTF ord and
   * id byte. The sequence counter advances on every call, even when the result is not written, so
   * a later map always carries a higher number; since the long is always written, the result is
   * never empty.
   */
  private final byte[] serializeKnownApplications()
    throws Exception
  {
    ByteBuffer buffer = new ByteBuffer();

    synchronized (applicationMonitor)
    {
      buffer.writeLong(activeSequenceNumber++);

      Iterator iter = knownApplications.values().iterator();

      if (log.isTraceOn())
        log.trace("Serializing known applications...");

      while (iter.hasNext())
      {
        ApplicationEntry entry = (ApplicationEntry)iter.next();

        if (log.isTraceOn())
        {
          log.trace("Serializing application entry: " + entry.getId() + " -> " +
            entry.getEncodedOrd());
        }

        buffer.write(entry.toRecoveryBytes());
      }
    }

    return buffer.toByteArray();
  }

  /**
   * Consumes the list, removing records from the front, and returns the sequence number of the
   * first application-map record found, or -1 for a null or empty list or one without a map. Only
   * records with source id 0 whose key decodes to the map key count.
   */
  public static final long extractActiveSequenceNumberFromRecoveryData(
    DataRecoveryLinkedList data)
  {
    long active = -1;
    IDataRecoveryRecord record = null;
    byte identifier = 0;
    byte[] key = null;
    byte[] payload = null;

    BBlob unserialized = null;

    if (data == null || data.isEmpty())
      return -1;

    while (!data.isEmpty())
    {
      record = data.remove(0);
      identifier = record.getDataRecoverySourceIdentifier();
      key = record.getKey();
      payload = record.getData();

      if (key == null)
      {
        log.warning("Null recovery data key detected when replaying, skipping " +
          "corrupted record.");
        continue;
      }

      if (payload == null)
      {
        log.warning("Null recovery data detected when replaying, skipping " +
          "corrupted record.");
        continue;
      }

      // Records from external sources are skipped without decoding; a map record can only come
      // from the service itself.
      if (identifier == SELF_ORD_AS_BYTE)
      {
        unserialized = null;
        boolean activeSeq = false;
        try
        {
          unserialized = (BBlob)BBlob.DEFAULT.decode(new ByteBuffer(key));
          if (unserialized.equals(APPLICATIONS_KEY_AS_BLOB))
            activeSeq = true;
        }
        catch (Exception e)
        {
          log.error("Error decoding suspect application bytes, skipping " +
            "record: ", e);
          continue;
        }

        if (activeSeq)
        {
          DataInputStream stream = null;
          try
          {
            // the sequence number is the first long of the application map
            stream = new DataInputStream(new ByteArrayInputStream(payload));
            // The sequence number is the first long of the payload, so one readLong suffices; the
            // rest of the map is not parsed here.
            return stream.readLong();
          }
          catch (Exception e)
          {
            log.error("Unexpected error while replaying application map: ", e);
            return -1;
          }
          finally
          {
            try
            {
              stream.close();
            }
            catch (Exception ex)
            {
            }
          }
        }
      }
    }

    return active;
  }

  /**
   * Rebuilds the source map from every map record in the list, indexed by id in a 255-slot table
   * with slot 0 preset to the service's own ord. Returns null when the list is empty, no map
   * record is present, or a non-zero id maps to two different ords.
   */
  private final ApplicationEntry[] extractMapFromRecoveryData(
    DataRecoveryLinkedList data)
  {
    boolean mapFound = false;
    IDataRecoveryRecord record = null;
    byte identifier = 0;
    byte[] key = null;
    byte[] payload = null;

    BBlob unserialized = null;

    ApplicationEntry[] map = new ApplicationEntry[255];
    ApplicationEntry[] trimmed = null;
    int length = 0;
    for (int i = 0; i < map.length; i++)
      map[i] = null;
    map[0] = new ApplicationEntry(getOrdInSession().encodeToString(),
      (byte)0, 0);
    length++;

    if (data == null || data.isEmpty())
      return null;

    while (!data.isEmpty())
    {
      record = data.remove(0);
      identifier = record.getDataRecoverySourceIdentifier();
      key = record.getKey();
      payload = record.getData();

      if (key == null)
      {
        log.warning("Null recovery data key detected when replaying, skipping " +
          "corrupted record.");
        continue;
      }

      if (payload == null)
      {
        log.warning("Null recovery data detected when replaying, skipping " +
          "corrupted record.");
        continue;
      }

      if (identifier == SELF_ORD_AS_BYTE)
      {
        unserialized = null;
        boolean applications = false;
        try
        {
          unserialized = (BBlob)BBlob.DEFAULT.decode(new ByteBuffer(key));
          if (unserialized.equals(APPLICATIONS_KEY_AS_BLOB))
            applications = true;
        }
        catch (Exception e)
        {
          log.error("Error decoding suspect application bytes, skipping " +
            "record: ", e);
          continue;
        }

        if (applications)
        {
          try
          {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload));
            stream.readLong(); // skip sequence number;
            try
            {
              for (;;)
              {
                ApplicationEntry entry = null;
                try
                {
                  entry = new ApplicationEntry();
                  entry.fromRecoveryBytes(stream);

                  if (log.isTraceOn())
                  {
                    log.trace("Found application entry: " + entry.getId() +
                      " -> " + entry.getEncodedOrd());
                  }

                  // The first entry read for an id wins; a later entry with the same ord is
                  // ignored, and entries for id 0 never conflict with the preset service ord.
                  if (map[entry.id] == null)
                  {
                    map[entry.id] = entry;
                    length++;
                  }
                  else if (entry.id != 0)
                  {
                    if (!map[entry.id].getEncodedOrd().equals(entry.getEncodedOrd()))
                    {
                      log.error("Duplicate id encountered: " +
                        entry.getEncodedOrd() + " != " +
                        map[entry.id].getEncodedOrd());
                      return null;
                    }
                  }
                }
                catch (EOFException eofe)
                {
                  // The map has no entry count, so reaching the end of the payload is the normal
                  // end of the entry loop.
                  break;
                }
                catch (Exception e)
                {
                  log.error("Unexpected error while replaying application map: ", e);
                  return null;
                }
                // Set after each entry read in full; a map record that holds only a sequence
                // number leaves it unset.
                mapFound = true;
              }
            }
            finally
            {
              stream.close();
            }
          }
          catch (Exception e)
          {
            log.error("Error while reading byte buffer inputstream: ", e);
            return null;
          }
        }
      }
    }

    if (!mapFound)
      return null;

    // Copies the first length slots, one per distinct id found including the preset id 0.
    trimmed = new ApplicationEntry[length];
    System.arraycopy(map, 0, trimmed, 0, length);
    return trimmed;
  }

  /**
   * Replays stored records to their sources: finds the newest usable source map, resolves each
   * mapped ord, hands the id-to-source table to the block manager for delivery, and then installs
   * the recovered map so ids stay stable. The previous status is restored afterwards, including on
   * early failure.
   */
  public BBoolean doReplayRecoveryData()
  {
    BDataRecoveryServiceStatus appCurrentStatus = getDataRecoveryStatus();

    setDataRecoveryStatus(BDataRecoveryServiceStatus.replaying);

    log.trace("Starting data recovery replay...");

    // locate the id to ord map, first in the active store, then in the
    // last persistent file
    log.trace("Locating data recovery source map...");

    // The active files are searched first, sorted by their embedded sequence numbers; a result of
    // one entry holds only the preset service entry, so it counts as not found.
    ApplicationEntry[] map = extractMapFromRecoveryData(
      BDataRecoveryBlockManager.replayActiveRecoveryData(ACTIVE_FILE_SEQUENCE_COMPARATOR));

    if (map == null || map.length <= 1)
    {
      log.warning("Data recovery map not located in active store, continue search to persistent...");

      map = extractMapFromRecoveryData(
        BDataRecoveryBlockManager.replayLastPersistentFile());

      // Without a map no record can be routed, so replay is abandoned and the data is left in
      // place.
      if (map == null || map.length <= 1)
      {
        log.error("Could not locate data recovery source map, data can not be recovered.");
        setDataRecoveryStatus(appCurrentStatus);
        return BBoolean.FALSE;
      }
    }

    // continue numbering persistent files after the last one found
    // in the persistent storage directory

    persistentFileCounter =
      BDataRecoveryBlockManager.getLastPersistentFileNumber() + 1;

    HashMap bytesToSources = new HashMap();
    HashMap ordsToKnownApplications = new HashMap();

    log.trace("Data recovery map located, resolving sources...");

    if (log.isTraceOn())
    {
      for (int i = 0; i < map.length; i++)
      {
        log.trace("Found map for: " + map[i].getId() + " -> " +
          map[i].getEncodedOrd());
      }
    }

    for (int i = 0; i < map.length; i++)
    {
      try
      {
        // The entry is added to the known map before the ord is resolved, so an ord that decodes
        // but does not resolve keeps its id reserved while receiving no records.
        ordsToKnownApplications.put(BOrd.DEFAULT.decodeFromString(
          map[i].getEncodedOrd()), new ApplicationEntry(map[i].getEncodedOrd(),
          map[i].getId(), 0));
        BIDataRecoverySource source = (BIDataRecoverySource)
          BOrd.make(map[i].getEncodedOrd()).resolve().get();
        bytesToSources.put(new Byte(map[i].getId()), source);
      }
      catch (Exception e)
      {
        log.error("Could not resolve Ord \"" + map[i].getEncodedOrd() +
          "\", skipping...", e);
        continue;
      }
    }

    log.trace("Sources resolved, replaying data to sources...");

    BDataRecoveryBlockManager.replayRecoveryData(bytesToSources,
      ACTIVE_FILE_SEQUENCE_COMPARATOR);

    synchronized (applicationMonitor)
    {
      // The recovered map replaces the current one; the counter is set to the number of external
      // entries, so with ids 0, 1 and 2 the map has size 3, the counter becomes 2 and the next new
      // source gets id 3.
      knownApplications = ordsToKnownApplications;
      externalApplicationsEncountered = 0;
      if (knownApplications.size() != 0)
        externalApplicationsEncountered = knownApplications.size() - 1;
    }

    log.trace("Replay completed");
    setDataRecoveryStatus(appCurrentStatus);
    return BBoolean.TRUE;
  }

  /**
   * Sums the byte length of every recovery file in the persistent directory, reserved files
   * included, and stores the total in KB: files of 2048 and 1024 bytes give 3.0. A missing
   * directory gives 0, and setting the property can trigger a forced save through changed.
   */
  public BBoolean doRefreshPersistentStorageSize()
  {
    synchronized (BDataRecoveryBlockManager.persistentDirectoryMonitor)
    {
      String persistDirStr =
        getDataRecoveryConfiguration().getPersistentDirectory();

      File persistDir = new File(persistDirStr);

      double size = 0D;

      if (persistDir.exists() && persistDir.isDirectory())
      {
        File[] children = persistDir.listFiles(DATA_RECOVERY_FILE_FILTER);
        if (children != null && children.length != 0)
          for (int i = 0; i < children.length; i++)
            size += children[i].length();
      }

      setPersistentStorageSize(size / 1024D /* kbs */);
    }

    return BBoolean.TRUE;
  }

  /**
   * Deletes all saved recovery data except what belongs to a save still in progress: persistent
   * files without the reserved extension are deleted and every non-reserved block is purged. Lock
   * order is applicationMonitor, blockMonitor, then persistentDirectoryMonitor.
   */
  public BBoolean doPurgeRecovery()
  {
    BDataRecoveryBlockManager block = null;
    BBoolean result = BBoolean.FALSE;
    boolean purged = true;
    boolean purgedBlock = false;
    boolean traceOn = log.isTraceOn();

    synchronized (applicationMonitor)
    {
      synchronized (blockMonitor)
      {
        synchronized (BDataRecoveryBlockManager.persistentDirectoryMonitor)
        {
          File persistCopyDir = BDataRecoveryBlockManager.getPersistentDirectory();
          File[] sortMe = persistCopyDir.listFiles(DATA_RECOVERY_FILE_FILTER);

          if (sortMe != null)
          {
            // ascending order
            SortUtil.sort(sortMe, sortMe,
              BDataRecoveryBlockManager.PERSISTENT_FILE_COMPARATOR);

            for (int i = 0; i < sortMe.length; i++)
            {
              if (!sortMe[i].getName().endsWith(DATA_RECOVERY_FILE_RESERVED_EXTENSION))
              {
                if (traceOn)
                  log.trace("Deleting persistent file " +
                    sortMe[i].getName());

                if (!sortMe[i].delete())
                  log.error("Error deleting persistent file " +
                    sortMe[i].getAbsolutePath());
              }
            }
          }
        }

        block = null;
        purgedBlock = false;
        Array toSort = new Array(BDataRecoveryBlockManager.class);
        SlotCursor cursor = getDataRecoveryBlocks().getProperties();
        while (cursor.next(BDataRecoveryBlockManager.class))
        {
          // purgedBlock only records whether any block exists; when none do, the active files are
          // cleared directly below instead.
          purgedBlock = true;
          block = (BDataRecoveryBlockManager)cursor.get();
          if (block.getCurrentManagerStatus() != BDataRecoveryBlockManagerStatus.reserved)
            toSort.add(block);
          else if (traceOn)
            log.trace("Skipping purge operation on " + block.getName() +
              ", manager state is reserved");
        }

        if (purgedBlock)
        {
          BDataRecoveryBlockManager[] toPurge =
            (BDataRecoveryBlockManager[])toSort.trim();

          SortUtil.sort(toPurge, toPurge,
            BDataRecoveryBlockManager.DEFAULT_RECOVERY_MANAGER_COMPARATOR);

          for (int i = 0; i < toPurge.length; i++)
          {
            if (traceOn)
              log.trace("Purging manager " + toPurge[i].getName() + " (" +
                (toPurge[i].getUsedSpace() + toPurge[i].getOverheadSpace()) +
                  " bytes)");

            BBoolean status = toPurge[i].doPurgeRecoveryData();
            if (status.getBoolean())
            {
              if (traceOn)
                log.trace("Purge operation on " + toPurge[i].getName() +
                  " successful");
            }
            else
            {
              purged = false;
              log.error("Purge operation on " + toPurge[i].getName() +
                " failed");
            }
          }
        }
        else // no block managers, clear the active files directly
        {
          synchronized (BDataRecoveryBlockManager.activeDirectoryMonitor)
          {
            File activeDir = BDataRecoveryBlockManager.getActiveDirectory();
            File[] children = activeDir.listFiles(DATA_RECOVERY_FILE_FILTER);
            if (children != null)
            {
              // Sorting by sequence reads and parses each file; the files are then emptied
              // (chunkfs) or deleted one by one.
              SortUtil.sort(children, children,
                ACTIVE_FILE_SEQUENCE_COMPARATOR);

              for (int c = 0; c < children.length; c++)
              {
                if (chunkFSPresent)
                {
                  // truncate this file
                  try
                  {
                    log.trace("Truncating active file " + children[c]);

                    new FileOutputStream(children[c], false).close();
                  }
                  catch (Exception e)
                  {
                    log.error("Error truncating the active file", e);
                    setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
                  }
                }
                else
                {
                  if (!children[c].delete())
                  {
                    log.error("Error deleting uninitialized active file: " +
                      children[c]);
                  }
                }
              }
            }
          }
        }

        doRefreshPersistentStorageSize();

        // The result is TRUE whenever this point is reached; individual delete or purge failures
        // only change the log message through the purged flag.
        result = BBoolean.TRUE;
      }
    }

    if (!result.getBoolean())
    {
      log.error("Purge operation failed.");
    }
    else
    {
      if (!purged)
      {
        log.warning("Purge operation completed but not all blocks were " +
          "purged.");
      }
      else
      {
        if (traceOn)
          log.trace("Purge operation successful.");
      }
    }

    return result;
  }

  public BBoolean doHandleMinSaveTimeout()
  {
    timeoutSaveManager.timeoutExpired();
    return BBoolean.TRUE;
  }

  public BBoolean doHandleConfigChange()
  {
    dataRecoveryConfigChanged(getDataRecoveryConfiguration());
    return BBoolean.TRUE;
  }

  /**
   * Restarts every statistic from zero and resets the start time so rates are measured from now;
   * per-source counts are reset through clearMetrics.
   */
  public BBoolean doResetDataRecoveryStatistics()
  {
    synchronized (receivedMonitor)
    {
      totalBytesReceivedSinceStart = 0;
      averageBytesReceivedPerSecondSinceStart = 0;
      averageRecordSize = 0;
      numberOfRecordsReceivedSinceStart = 0;
      tooLargeEventsSinceStart = 0;
    }

    synchronized (flushedMonitor)
    {
      totalBytesFlushedSinceStart = 0;
      timesFlushedSinceStart = 0;
      averageBytesFlushedPerFlush = 0;
      averageBytesFlushedPerSecondSinceStart = 0;
    }

    serviceStartTimeMilliseconds = System.currentTimeMillis();

    synchronized (applicationMonitor)
    {
      if (knownApplications != null)
      {
        Collection entries = knownApplications.values();
        Iterator iter = null;

        for (iter = entries.iterator(); iter.hasNext(); )
          ((ApplicationEntry)iter.next()).clearMetrics();
      }
    }

    return BBoolean.TRUE;
  }

  /**
   * After invoking the action, only the actions result should determine the
   * state of the data recovery component. If true, all was successful, else
   * if false, action fault has occured
   */
  public BBoolean doFlushRecoveryData()
  {
    BBoolean result = BBoolean.FALSE;

    try
    {
      BDataRecoveryBlockManager active = null;
      boolean isReserved = false;
      boolean idleBlockFound = false;

      byte[] data = null;

      try
      {
        // Serialized before locking so the new block can receive the map once promoted; on failure
        // the new block starts without one.
        data = serializeKnownApplications();
      }
      catch (Exception e)
      {
        log.error("Error serializing application mapping, service may be " +
          "susceptible to data loss", e);
      }

      synchronized (blockMonitor)
      {
        BDataRecoveryServiceStatus appCurrentStatus = getDataRecoveryStatus();
        if (appCurrentStatus == BDataRecoveryServiceStatus.ready)
        {
          active = getBlock(BDataRecoveryBlockManagerStatus.active);
        }
        else if (appCurrentStatus == BDataRecoveryServiceStatus.saving)
        {
          active = getBlock(BDataRecoveryBlockManagerStatus.reserved);
          isReserved = true;
        }
        else
        {
          log.warning("Attempted to flush while status was neither ready or " +
            "saving, aborting operation.");
          throw new Exception("IllegalStatus during flush");
        }

        BDataRecoveryBlockManager newFlushBlock = null;
        int attempts = 3;
        int failedAttempts = 0;
        // Up to three tries to find an idle block, waiting up to 3 seconds each; wait releases
        // blockMonitor so a finishing flusher can return its block to idle.
        for (; failedAttempts < attempts; failedAttempts++)
        {
          try
          {
            newFlushBlock = getBlock(BDataRecoveryBlockManagerStatus.idle);
          }
          catch (DataRecoveryBlockUnavailableException e)
          {
            log.warning("No idle block (" + e.getBlockStatuses() + ") at " +
              "flush on thread \"" + Thread.currentThread().getName() + "\", " +
              "retrying (attempt " + (failedAttempts + 1) + " of " + attempts + ")");

            try
            {
              blockMonitor.wait(3000);
            }
            catch (InterruptedException ie)
            {
            }

            continue;
          }

          break;
        }

        // The old block is marked flushQueued before the result of the search is known, so it
        // stops taking writes even when no replacement is found.
        active.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.flushQueued);

        if (newFlushBlock == null)
        {
          log.error("Could not obtain an idle block when attempting to flush, " +
            "a serious error has occurred");
          Thread.dumpStack();
          setDataRecoveryStatus(BDataRecoveryServiceStatus.fault);
        }
        else
        {
          idleBlockFound = true;

          boolean last = false;
          BDataRecoveryBlockManagerStatus query = null;

          if (appCurrentStatus == BDataRecoveryServiceStatus.ready)
            query = BDataRecoveryBlockManagerStatus.active;
          else
            query = BDataRecoveryBlockManagerStatus.reserved;

          // After a wait another thread may already have promoted a block to the target status;
          // then the idle block found here stays idle. Without a wait the idle block is promoted
          // at once.
          if (failedAttempts != 0)
          {
            // after waiting, activate the idle block only if no block
            // already holds the target status
            BDataRecoveryBlockManager temp = null;
            SlotCursor cursor = getDataRecoveryBlocks().getProperties();

            while (cursor.next(BDataRecoveryBlockManager.class))
            {
              temp = (BDataRecoveryBlockManager)cursor.get();
              if (temp.getCurrentManagerStatus() == query)
              {
                last = true;
                break;
              }
            }

            last = !last;
          }
          else
          {
            last = true;
          }


          if (last)
          {
            newFlushBlock.setCurrentManagerStatus(query);

            // Status is unchanged, so this append goes to the block just promoted; the map is
            // written before any other caller's record can reach it.
            if (data != null && data.length != 0)
              append(this, APPLICATIONS_KEY_AS_BLOB, data);
          }
        }
      }

      if (idleBlockFound)
      {
        // The flush runs outside blockMonitor on its own thread, so callers retrying in append are
        // not held up by disk writes.
        new RecoveryDataFlusher(active, isReserved).start();

        result = BBoolean.TRUE;
      }
    }
    catch (Exception e)
    {
      log.error("Error retrieving active or inactive block, could not flush: ", e);
      result = BBoolean.FALSE;
    }

    if (!result.getBoolean())
    {
      log.error("Flush operation failed.");
    }
    else
    {
      if (log.isTraceOn())
        log.trace("Flush operation successful.");
    }

    return result;
  }

  /**
   * Prints the source map and every block's dump to standard output, holding each monitor in turn.
   */
  public BBoolean doDumpRecoveryData()
  {
    BBoolean result = BBoolean.FALSE;
    try
    {
      System.out.println("Current Application (Nav Ord) to Source ID Byte Map:");
      System.out.println('{');
      Iterator iter = null;
      ApplicationEntry entry = null;
      synchronized (applicationMonitor)
      {
        for (iter = knownApplications.values().iterator(); iter.hasNext(); )
        {
          entry = (ApplicationEntry)iter.next();
          System.out.println("  Encoded Ord: " + entry.getEncodedOrd() + " -> " +
            entry.getId());
        }
      }
      System.out.println('}');
      System.out.println();

      synchronized (blockMonitor)
      {
        BDataRecoveryBlockManager block = null;
        SlotCursor cursor = getDataRecoveryBlocks().getProperties();
        while (cursor.next(BDataRecoveryBlockManager.class))
        {
          block = (BDataRecoveryBlockManager)cursor.get();
          block.dump(System.out);
        }
      }

      result = BBoolean.TRUE;
    }
    catch (Exception e)
    {
      log.error("Error printing data recovery debug information: ", e);
      result = BBoolean.FALSE;
    }

    if (!result.getBoolean())
    {
      log.error("Dump operation failed.");
    }
    else
    {
      if (log.isTraceOn())
        log.trace("Dump operation successful.");
    }

    return result;
  }

  /**
   * Starts one tester thread per requested thread, each with its own copy of the arguments and
   * spaced 100 ms apart, so the action blocks for about threads times 100 ms. An error stops
   * spawning further threads but still returns TRUE.
   */
  public BBoolean doTestDataRecovery(BDataRecoveryTestArguments arg)
  {
    int threads = arg.getThreadCount();
    BDataRecoveryTestArguments args = null;
    BDataRecoveryTester tester = null;
    for (int i = 0; i < threads; i++)
    {
      try
      {
        args = (BDataRecoveryTestArguments)arg.newCopy();
        tester = new BDataRecoveryTester(args);
        new Thread(tester).start();
        Thread.sleep(100);
      }
      catch (Exception e)
      {
        log.error("Error spawning test or sleeping: " + e);
        break;
      }
    }

    return BBoolean.TRUE;
  }

  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    getDataRecoveryAlarmProxy().addPlatformServiceAlarmListener(listener);
  }

  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    getDataRecoveryAlarmProxy().removePlatformServiceAlarmListener(listener);
  }

  /**
   * Alarms are raised through the alarm proxy, as in doStationStarted; calling this directly
   * throws.
   */
  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord alarm)
  {
    throw new IllegalStateException();
  }

  public BBoolean ackAlarm(BPlatformServiceAlarmRecord alarm)
  {
    throw new IllegalStateException();
  }

  /**
   * Builds the default alarm support: the source name comes from the parent's display name, the
   * alert text from a lexicon entry, and the metadata tags the alarm type as data recovery.
   */
  static final BPlatformAlarmSupport initDataRecoveryAlarmSupport()
  {
    BPlatformAlarmSupport alarmSupport = new BPlatformAlarmSupport();

    alarmSupport.setSourceName(BFormat.make("%parent.displayName%"));
    alarmSupport.setAlertText(BFormat.make("%lexicon(platDataRecovery:recoveryDataReplay)%"));

    HashMap map = new HashMap();
    map.put("alarmType", BString.make("dataRecovery"));

    alarmSupport.setMetaData(BFacets.make(map));

    return alarmSupport;
  }

  public void dataRecoverySpy(SpyWriter out, Iterator records)
  {
  }

  /**
   * Reports every record handed to it as not restored; the service reads its own records through
   * the extract methods instead.
   */
  public boolean dataRecoveryRestore(IDataRecoveryRecord record)
    throws Exception
  {
    return false;
  }

  public void dataRecoveryRestoreComplete()
  {
  }

  /**
   * Zeroes only the counter; tooManySaves updates the tooManySaves property on its next call.
   */
  public BBoolean doClearStationSaveCount()
  {
    stationSavesGenerated = 0;
    return BBoolean.TRUE;
  }

  /**
   * Compares the count of forced saves with the limit and updates the property; the warning is
   * logged only on the change from false to true. With a limit of 3, the third forced save makes
   * it true.
   */
  private final boolean tooManySaves()
  {
    boolean tooMany;

    if (stationSavesGenerated >= getStationSaveLimit())
    {
      tooMany = true;
      if (!getTooManySaves())
        BPlatform.log.warning("Data Recovery Service save limit exceeded");
    }
    else
    {
      tooMany = false;
    }

    setTooManySaves(tooMany);
    return tooMany;
  }

  /**
   * Returns a fault key while the save limit is reached, and null otherwise.
   */
  public String checkForStationFault()
  {
    if (tooManySaves())
      return "stationFault.dataRecoverySave";

    return null;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////////////////////

  private static final BIcon icon =
    BIcon.make(BIcon.std("save.png"), BIcon.std("badges/warning.png"));

  /**
   * Sorts DataRecoveryBlockManagers based upon the sequence number
   * embedded within the data they store
   */
  final static private Comparator BLOCK_MANAGER_SEQUENCE_COMPARATOR = new Comparator()
  {
    // Unknown sequence numbers (-1) sort after known ones, and two unknowns compare equal; two
    // equal known numbers throw, so each block must carry a distinct number, which the counter in
    // serializeKnownApplications provides. compare(4, -1) gives -1.
    public final int compare(Object leftObj, Object rightObj)
    {
      long left = ((Long)leftObj).longValue();
      long right = ((Long)rightObj).longValue();

      if (left == -1 && right == -1)
        return 0;

      // unknown sequence numbers (-1) sort last

      if (right == -1)
        return -1;

      if (left == -1)
        return 1;

      if (left < right)
        return -1;
      else if (left > right)
        return 1;

      throw new RuntimeException("Sequence numbers are equal (" + left + "), " +
        "can not compare.");
    }
  };

  /**
   * Sorts File objects based upon the sequence number embedded inside
   * them. This will parse and replay the file
   */
  final static private Comparator ACTIVE_FILE_SEQUENCE_COMPARATOR = new Comparator()
  {
    // Replays both files in full on every comparison, so sorting n files reads each file several
    // times; the ordering rules match the block manager comparator, including the exception for
    // equal sequence numbers.
    public final int compare(Object leftObj, Object rightObj)
    {
      File left = (File)leftObj;
      File right = (File)rightObj;

      DataRecoveryLinkedList leftBacklog = BDataRecoveryBlockManager.replayRecoveryDataHelper(left, true);
      DataRecoveryLinkedList rightBacklog = BDataRecoveryBlockManager.replayRecoveryDataHelper(right, true);

      long leftSequence = extractActiveSequenceNumberFromRecoveryData(leftBacklog);
      long rightSequence = extractActiveSequenceNumberFromRecoveryData(rightBacklog);

      if (leftSequence == -1 && rightSequence == -1)
        return 0;

      if (rightSequence == -1)
        return -1;

      if (leftSequence == -1)
        return 1;

      if (leftSequence < rightSequence)
        return -1;
      else if (leftSequence > rightSequence)
        return 1;

      throw new RuntimeException("Sequence numbers are equal (" +
        leftSequence + "), can not compare.");
    }
  };

  private final static Log log = Log.getLog("platDataRecovery.service");

  /**
   * Whether the active store is backed by chunkfs.
   */
  public static boolean chunkFSPresent = false;

  /**
   * Extension of flushed persistent files, and of active files on platforms without chunkfs.
   */
  public static final String DATA_RECOVERY_FILE_EXTENSION = ".drdb";

  /**
   * Differs from the normal extension only by a trailing r, which saveFinished and saveFailed
   * strip to turn a reserved file into a normal one.
   */
  public static final String DATA_RECOVERY_FILE_RESERVED_EXTENSION = ".drdbr";

  public static final String DATA_RECOVERY_FILE_CHUNK_EXTENSION = ".chunkfs";

  public static final String DATA_RECOVERY_FILE_CHUNK_PREFIX = "chunkfs";

  public static final String DATA_RECOVERY_FILE_PREFIX = "datarecoveryblock";

  private final static String LICENSE_FEATURE = "dataRecovery";

  private static final String LICENSE_VENDOR = "tridium";

  /**
   * Data recovery files in either active or persistent directories
   */
  public final static FileFilter DATA_RECOVERY_FILE_FILTER =
    new FileFilter()
    {
      // Accepts names ending in .drdb, .drdbr or .chunkfs in any letter case, plus names starting
      // with chunkfs and ending in a digit: chunkfs3 and 5.DRDB pass, chunkfsX does not.
      public boolean accept(File f)
      {
        if (f.isDirectory())
          return false;

        String fileName = f.getName().toLowerCase();
        if (fileName.endsWith(DATA_RECOVERY_FILE_EXTENSION) ||
          fileName.endsWith(DATA_RECOVERY_FILE_RESERVED_EXTENSION) ||
          fileName.endsWith(".chunkfs"))
        {
          return true;
        }
        else if (fileName.startsWith(DATA_RECOVERY_FILE_CHUNK_PREFIX))
        {
          if (Character.isDigit(fileName.charAt(fileName.length() - 1)))
            return true;
        }

        return false;
      }
    };

  /**
   * Matches names ending in _working; configureDataRecoveryBlocks deletes such files from the
   * persistent directory.
   */
  public final static FileFilter DATA_RECOVERY_WORKING_FILE_FILTER = new FileFilter()
  {
    public boolean accept(File f)
    {
      if (f.isDirectory())
        return false;

      return f.getName().toLowerCase().endsWith("_working");
    }
  };

  /**
   * Source id of records written by the service itself, such as the application map and too-large
   * events.
   */
  public final static byte SELF_ORD_AS_BYTE = 0;

  public final static byte[] APPLICATIONS_KEY_AS_BYTES = new byte[1];

  public final static byte[] TOO_LARGE_EVENT_AS_BYTES = new byte[] { 1 };

  public final static BBlob TOO_LARGE_EVENT_AS_BLOB = BBlob.make(TOO_LARGE_EVENT_AS_BYTES);

  /**
   * Map records are found by decoding a record's key and comparing it with this blob.
   */
  public final static BBlob APPLICATIONS_KEY_AS_BLOB = BBlob.make(APPLICATIONS_KEY_AS_BYTES);

  /**
   * Read once when the class loads; the default 0.10 makes the persistent capacity one tenth of
   * free space before the 10 MB cap.
   */
  private static final double DATA_RECOVERY_MAX_FILESPACE =
    Double.valueOf(System.getProperty(
      "dataRecovery.flashFilespacePercentage", "0.10")).doubleValue();

  /**
   * The four geometry values are written only by loadGeom and read by
   * generatePlatformConfiguration and block creation.
   */
  private static int chunkfsDeviceSize = 0;

  private static int chunkfsNumFiles = 0;

  private static int chunkfsChunkSize = 0;

  private static int chunkfsNumChunks = 0;

  /////////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////////

  private Clock.Ticket clearStationSaveTimer;
  /**
   * Counts saves forced by a full persistent store; zeroed by the periodic timer and by limit
   * changes.
   */
  int stationSavesGenerated;
  private Object receivedMonitor;
  private Object flushedMonitor;
  private long totalBytesReceivedSinceStart;
  private long totalBytesFlushedSinceStart;
  private long timesFlushedSinceStart;
  private double averageBytesFlushedPerFlush;
  private long serviceStartTimeMilliseconds;
  private double averageBytesFlushedPerSecondSinceStart;
  private double averageBytesReceivedPerSecondSinceStart;
  private long numberOfRecordsReceivedSinceStart;
  private double averageRecordSize;
  private long tooLargeEventsSinceStart;
  /**
   * The three tick markers hold -1 until first set; outstandingTooLargeEventPresent resets them to
   * -1 when the tick count goes backwards.
   */
  private long ticksOfLastTooLargeEvent;
  private long ticksOfLastSaveStarted;
  private long ticksOfLastSaveCompleted;
  private Object blockMonitor;
  private boolean serviceStarted;
  private boolean shutdownStarted;
  private Object applicationMonitor;
  private HashMap knownApplications;
  /**
   * Holds the highest id given to an external source; the byte cast check in append and update
   * keeps it at 127 or below.
   */
  private int externalApplicationsEncountered;
  private BDataRecoveryConfig lastConfig;
  private boolean replayOccurred;
  private Object bufferUtilMonitor;
  private ByteBuffer bufferUtil;
  private TimeoutSaveManager timeoutSaveManager;
  /**
   * Names the next persistent file; every increment in this class happens while blockMonitor is
   * held.
   */
  private long persistentFileCounter;
  /**
   * Source of the rising sequence numbers written into each map; only serializeKnownApplications
   * advances it.
   */
  private long activeSequenceNumber;

  /**
   * Reads four integers from a properties file; a missing key makes Integer.valueOf throw, which
   * callers turn into a null configuration.
   */
  private static void loadGeom(String geomLocation)
    throws Exception
  {
    FileInputStream fis = new FileInputStream(geomLocation);
    Properties params = new Properties();
    params.load(fis);

    chunkfsDeviceSize = Integer.valueOf(params.getProperty("deviceSize")).intValue();
    chunkfsNumFiles = Integer.valueOf(params.getProperty("numFiles")).intValue();
    chunkfsChunkSize = Integer.valueOf(params.getProperty("chunkSize")).intValue();
    chunkfsNumChunks = Integer.valueOf(params.getProperty("numChunks")).intValue();

    fis.close();
  }

  /**
   * Measures a file's length by reading it completely; returns 0 on error.
   */
  public static final long lengthOfFile(File file)
  {
    FileInputStream fis = null;
    long cnt = 0;

    try
    {
      int read = 0;
      byte[] abs = new byte[1024];

      fis = new FileInputStream(file);

      while ((read = fis.read(abs)) != -1)
        cnt += read;
    }
    catch (Exception e)
    {
      cnt = 0;
    }
    finally
    {
      try
      {
        fis.close();
      }
      catch (Exception e)
      {
      }
    }

    return cnt;
  }

  /**
   * Initialize instance fields.
   */
  private final void initFields()
  {
    clearStationSaveTimer = null;
    stationSavesGenerated = 0;
    receivedMonitor = new Object();
    flushedMonitor = new Object();
    totalBytesReceivedSinceStart = 0;
    totalBytesFlushedSinceStart = 0;
    timesFlushedSinceStart = 0;
    averageBytesFlushedPerFlush = 0;
    serviceStartTimeMilliseconds = 0;
    averageBytesFlushedPerSecondSinceStart = 0;
    averageBytesReceivedPerSecondSinceStart = 0;
    numberOfRecordsReceivedSinceStart = 0;
    averageRecordSize = 0;
    tooLargeEventsSinceStart = 0;
    ticksOfLastTooLargeEvent = -1;
    ticksOfLastSaveStarted = -1;
    ticksOfLastSaveCompleted = -1;
    blockMonitor = new Object();
    serviceStarted = false;
    shutdownStarted = false;
    applicationMonitor = new Object();
    knownApplications = null;
    externalApplicationsEncountered = 0;
    lastConfig = null;
    replayOccurred = false;
    bufferUtilMonitor = new Object();
    bufferUtil = new ByteBuffer();
    timeoutSaveManager = new TimeoutSaveManager();
    persistentFileCounter = 0;
    activeSequenceNumber = 0;
  }

  /**
   * One known source: its encoded ord, its one-byte id and usage counts for the spy page. The id
   * field is package-visible because extractMapFromRecoveryData indexes its table with it.
   */
  private static final class ApplicationEntry
  {
    /**
     * Written before every entry and checked on read; a mismatch aborts reading of the whole map.
     */
    private static final int MAGIC = 45323;

    private String encodedOrd;
    byte id;
    private int recordsSinceStart;
    private long dataGenerated;

    public String getEncodedOrd()
    {
      return encodedOrd;
    }

    public byte getId()
    {
      return id;
    }

    /**
     * Adds the block header size to each record, matching the service totals; a 40-byte record
     * adds 40 plus the header size.
     */
    public void updateMetrics(int size)
    {
      recordsSinceStart++;
      dataGenerated += (size + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize);
    }

    public void clearMetrics()
    {
      // The count restarts at 1, so getAverageRecordSize never divides by zero.
      recordsSinceStart = 1;
      dataGenerated = 0;
    }

    public double getAverageRecordSize()
    {
      return (double)dataGenerated / recordsSinceStart;
    }

    public long getDataGenerated()
    {
      return dataGenerated;
    }

    public int getRecordsGenerated()
    {
      return recordsSinceStart;
    }

    /**
     * Layout: an int magic, the ord as modified UTF and one id byte; fromRecoveryBytes reads the
     * fields in the same order.
     */
    public byte[] toRecoveryBytes()
      throws Exception
    {
      ByteBuffer buffer = new ByteBuffer();
      buffer.writeInt(MAGIC);
      buffer.writeUTF(encodedOrd);
      buffer.writeByte(id);
      return buffer.toByteArray();
    }

    /**
     * The id is read as an unsigned byte and cast back, keeping the same bits that toRecoveryBytes
     * wrote.
     */
    public void fromRecoveryBytes(DataInputStream in)
      throws Exception
    {
      int magic = in.readInt();
      if (magic != MAGIC)
        throw new Exception("Wrong magic number ( " + magic +
          " ) while reading table of contents");

      encodedOrd = in.readUTF();
      id = (byte)in.readUnsignedByte();
    }

    /**
     * Placeholder values, overwritten by fromRecoveryBytes before use.
     */
    public ApplicationEntry()
    {
      encodedOrd = BOrd.NULL.encodeToString();
      id = 0;
    }

    /**
     * The count starts at one, for the record that caused the entry to be created.
     */
    public ApplicationEntry(String encodedOrd, byte id, long dataGenerated)
    {
      this.encodedOrd = encodedOrd;
      this.id = id;
      this.dataGenerated = dataGenerated;
      recordsSinceStart = 1;
    }
  }

  /**
   * Root spy page: shows service metrics, each block's spy output and one section per external
   * source, and links to a chunkfs statistics page and to per-source pages.
   */
  private final class DataRecoveryServiceSpyPage extends SpyDir
  {
    HashMap pages;

    final BDataRecoveryService service;

    /**
     * Source pages come from the map filled by the last call to write, so a source link only works
     * after the root page has been rendered.
     */
    public Spy find(String slotName)
    {
      if (slotName.equals("CHUNK_FS_STATS"))
        return this.service.new DataRecoveryChunkFSSpyPage();
      return (DataRecoverySourceSpyPage)pages.get(slotName);
    }

    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps("Data recovery Performance Metrics");

      out.prop("Seconds Since Service Started / Last Reset",
        new Long((System.currentTimeMillis() - serviceStartTimeMilliseconds) / 1000));

        out.prop("Total Number Of Records Received", new Long(numberOfRecordsReceivedSinceStart));

        out.prop("Average Size of Record Received", new Double(averageRecordSize));

        out.prop("Total Bytes Received Since Start / Last Reset", new Long(totalBytesReceivedSinceStart));

        out.prop("Average Bytes Received/Second", new Double(averageBytesReceivedPerSecondSinceStart));

        out.prop("Total Bytes Flushed Since Start / Last Reset", new Long(totalBytesFlushedSinceStart));

        out.prop("Average Bytes Flushed/Second", new Double(averageBytesFlushedPerSecondSinceStart));

        out.prop("Total Number of Times Flush Occured", new Long(timesFlushedSinceStart));

        out.prop("Average Bytes Flushed/Flush", new Double(averageBytesFlushedPerFlush));

        out.prop("Number of Too Large Events Encountered", new Long(tooLargeEventsSinceStart));

      if (chunkFSPresent)
      {
        out.prop("Chunk FS", "<a href='" + out.href("CHUNK_FS_STATS") + "'> Statistics </a>");
      }

      out.endProps();

      synchronized (blockMonitor)
      {
        BDataRecoveryBlockManager block = null;
        SlotCursor active = getDataRecoveryBlocks().getProperties();
        while (active.next(BDataRecoveryBlockManager.class))
        {
          block = (BDataRecoveryBlockManager)active.get();

          block.spy(out, false);
        }
      }

      out.startProps("Data recovery Sources");

      // The page map is rebuilt on each render, so sources that left the known map lose their
      // pages.
      if (pages != null)
        pages.clear();

      synchronized (applicationMonitor)
      {
        if (knownApplications != null)
        {
          Collection entries = knownApplications.values();
          Iterator iter = entries.iterator();
          ApplicationEntry entry = null;
          while (iter.hasNext())
          {
            entry = (ApplicationEntry)iter.next();
            // The service's own entry is skipped; only external sources are listed.
            if (entry.getEncodedOrd().equals(getOrdInSession().encodeToString()))
              continue;

            out.prop("Source Ord", entry.getEncodedOrd());
            out.prop("Source Type", BOrd.make(entry.getEncodedOrd()).resolve().get().getType());
            out.prop("Source Byte", entry.getId());
            out.prop("Records Generated", entry.getRecordsGenerated());
            out.prop("Data Generated", new Long(entry.getDataGenerated()));
            out.prop("Average Record Size", new Double(entry.getAverageRecordSize()));

            BIDataRecoverySource source = null;
            try
            {
              source = (BIDataRecoverySource)BOrd.make(entry.getEncodedOrd()).resolve().get();
            }
            catch (ClassCastException cce)
            {
              out.prop("", "");
              continue;
            }

            if (source == null)
            {
              out.prop("", "");
              continue;
            }
            else
            {
              // Keyed by the source's escaped type spec, the same string used to build the link
              // below.
              DataRecoverySourceSpyPage page = this.service.new DataRecoverySourceSpyPage(source, entry.getId());
              if (pages == null)
                pages = new HashMap();
              pages.put(EscUtil.slot.escape(source.getType().getTypeSpec().encodeToString()), page);

              out.prop("Additional statistics", "<a href='" + out.href(EscUtil.slot.escape(source.getType().getTypeSpec().encodeToString())) +
                "'> " + entry.getEncodedOrd() + "</a>");
            }

            out.prop("", "");
          }
        }
      }

      out.endProps();
    }

    private void initFields()
    {
      pages = null;
    }

    public DataRecoveryServiceSpyPage()
    {
      this.service = BDataRecoveryService.this;
      initFields();
    }
  }

  /**
   * Spaces out saves requested by too-large events: the first request starts a delayed save at
   * once, and requests arriving while that save is pending or within the minimum interval after it
   * are remembered and run when the interval ends.
   */
  private final class TimeoutSaveManager
  {
    private Clock.Ticket minSaveTimer;
    private BRelTime minTime;
    private boolean timeoutSaveRequested;
    /**
     * Read and written by the save callbacks on other threads, outside this manager's lock.
     */
    volatile boolean timeoutCalledSave;

    public synchronized void requestSave()
    {
      // A running timer or a save still pending means a save is already covered; the request is
      // only recorded for timeoutExpired.
      if ((minSaveTimer != null && !minSaveTimer.isExpired()) || timeoutCalledSave)
      {
        timeoutSaveRequested = true;
      }
      else
      {
        timeoutCalledSave = true;
        try
        {
          // delayed asynchronous station save
          new Thread("TimeoutSaveManagerRequest")
          {
            public void run()
            {
              try
              {
                // The save is started after a 5-second delay on its own thread, so the caller in
                // append or update returns at once.
                Thread.sleep(5000);
                Station.saveAsync(null);
              }
              catch (Exception e)
              {
              }
            }
          }.start();
        }
        catch (Exception e)
        {
          log.error("Error while attempting to save station during too large event: ", e);
          timeoutCalledSave = false;
        }
      }
    }

    /**
     * Runs when the minimum interval ends; a deferred request starts a save only if a too-large
     * event happened at or after the last save start, since an older event is covered by that
     * save.
     */
    private synchronized void timeoutExpired()
    {
      if (timeoutSaveRequested)
      {
        try
        {
          if (ticksOfLastTooLargeEvent >= ticksOfLastSaveStarted)
          {
            timeoutCalledSave = true;
            Station.saveAsync(null);
          }
        }
        catch (Exception e)
        {
          log.error("Error while attempting to save station during too large event: ", e);
        }

        timeoutSaveRequested = false;
      }
    }

    /**
     * Called after a timeout-started save ends; schedules handleMinSaveTimeout after the minimum
     * interval, replacing any timer still running.
     */
    public synchronized void resetTimeout()
    {
      if (minSaveTimer != null && !minSaveTimer.isExpired())
        minSaveTimer.cancel();

      minSaveTimer = Clock.schedule(BDataRecoveryService.this, minTime, handleMinSaveTimeout, null);
    }

    private void initFields()
    {
      minSaveTimer = null;
      // The interval defaults to 600000 ms, ten minutes, and can be changed with a system
      // property.
      minTime = BRelTime.make(Long.getLong("niagara.platDataRecovery.tooLargeTimeout", 600000L).longValue());
      timeoutSaveRequested = false;
      timeoutCalledSave = false;
    }

    public TimeoutSaveManager()
    {
      initFields();
    }
  }

  /**
   * Shows each line of the chunkfs statistics file as a table row; on QNX the first existing of
   * three stats paths is used, elsewhere a system property names the file.
   */
  final class DataRecoveryChunkFSSpyPage extends SpyDir
  {
    final BDataRecoveryService service;

    public Spy find(String slotName)
    {
      return this;
    }

    public void write(SpyWriter out)
      throws Exception
    {
      BufferedReader reader = null;

      if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx))
      {
        if (new File("/sram/stats").exists())
          reader = new BufferedReader(new FileReader("/sram/stats"));
        else if (new File("/sramopt/stats").exists())
          reader = new BufferedReader(new FileReader("/sramopt/stats"));
        else if (new File("/dev/chunkfs/stats").exists())
          reader = new BufferedReader(new FileReader("/dev/chunkfs/stats"));
        else
          return;
      }
      else
      {
        String stats = System.getProperty(
          "niagara.platDataRecovery.chunkfsStatsPath", null);

        if (stats != null)
        {
          reader = new BufferedReader(new FileReader(stats));
        }
      }

      out.startTable(true);
      out.trTitle("Chunk FS Geom/Statistics", 1);

      String line = null;

      while ((line = reader.readLine()) != null)
      {
        out.tr(line);
      }

      out.endTable();

      try
      {
        reader.close();
      }
      catch (Exception e)
      {
      }
    }

    DataRecoveryChunkFSSpyPage()
    {
      this.service = BDataRecoveryService.this;
    }
  }

  /**
   * Shows one source's stored records: the block currently taking writes is scanned for the
   * source's id and the matches are handed to the source's own spy method.
   */
  private final class DataRecoverySourceSpyPage extends SpyDir
  {
    BIDataRecoverySource source;
    byte sourceByte;
    final BDataRecoveryService service;

    public Spy find(String slotName)
    {
      return this;
    }

    public void write(SpyWriter out)
      throws Exception
    {
      if (source == null)
        return;

      BDataRecoveryBlockManager manager = null;

      synchronized (blockMonitor)
      {
        // pick the most relevant recovery block manager
        try
        {
          // Chooses by service status: active when ready, reserved when saving, flushQueued on
          // fault; any other status, or no matching block, shows nothing.
          BDataRecoveryServiceStatus appCurrentStatus = getDataRecoveryStatus();
          if (appCurrentStatus == BDataRecoveryServiceStatus.ready)
            manager = getBlock(BDataRecoveryBlockManagerStatus.active);
          else if (appCurrentStatus == BDataRecoveryServiceStatus.saving)
            manager = getBlock(BDataRecoveryBlockManagerStatus.reserved);
          else if (appCurrentStatus == BDataRecoveryServiceStatus.fault)
            manager = getBlock(BDataRecoveryBlockManagerStatus.flushQueued);
        }
        catch (DataRecoveryBlockUnavailableException e)
        {
          return;
        }

        if (manager == null)
          return;

        DataRecoveryLinkedList list = manager.scanBlocksForSource(sourceByte);
        source.dataRecoverySpy(out, list.iterator());
      }
    }

    private void initFields()
    {
      source = null;
      sourceByte = 0;
    }

    public DataRecoverySourceSpyPage(BIDataRecoverySource src, byte srcByte)
    {
      this.service = BDataRecoveryService.this;
      initFields();
      this.source = src;
      this.sourceByte = srcByte;
    }
  }

  /**
   * Flushes one block off the caller's thread, then returns it to idle and wakes one waiter; on
   * failure the block is marked fail and never becomes idle again through this path.
   */
  private final class RecoveryDataFlusher
    extends Thread
  {
    BDataRecoveryBlockManager managerToFlush;

    boolean flushingReserved;

    final BDataRecoveryService service;

    public void run()
    {
      BBoolean result = BBoolean.FALSE;
      double bytesToFlush = 0;

      if (managerToFlush != null)
      {
        // Measured before the flush, as capacity minus free space: a 65536-byte block with 16384
        // free flushes 49152 bytes.
        bytesToFlush = managerToFlush.getMaxCapacity() - managerToFlush.getFreeSpace();
        // The counter is incremented under blockMonitor, as on the other paths.
        String fileName = null;
        synchronized (blockMonitor)
        {
          fileName = String.valueOf(persistentFileCounter++);
        }
        // A block flushed during a save gets the reserved extension, so the purge in saveFinished
        // keeps it and the rename afterwards makes it a normal file.
        if (flushingReserved)
          result = managerToFlush.doFlushRecoveryData(
            fileName + DATA_RECOVERY_FILE_RESERVED_EXTENSION);
        else
          result = managerToFlush.doFlushRecoveryData(
            fileName + DATA_RECOVERY_FILE_EXTENSION);
      }

      if (result.getBoolean())
      {
        synchronized (flushedMonitor)
        {
           totalBytesFlushedSinceStart += bytesToFlush;
           timesFlushedSinceStart++;
           averageBytesFlushedPerSecondSinceStart =
             (double)totalBytesFlushedSinceStart /
             (System.currentTimeMillis() - serviceStartTimeMilliseconds) * 1000D;
           averageBytesFlushedPerFlush =
             (double)totalBytesFlushedSinceStart / timesFlushedSinceStart;
        }

        // The awaitingIdle step happens outside blockMonitor; the final idle status is set under
        // the monitor so a waiter woken by notify sees it.
        managerToFlush.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.awaitingIdle);

        synchronized (blockMonitor)
        {
          managerToFlush.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.idle);
          blockMonitor.notify();
        }
      }
      else // standard fault behavior
      {
        log.error("The manager failed to flush data successfully, a save " +
          "is required");
        managerToFlush.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.fail);
      }
    }

    private final void initFields()
    {
      managerToFlush = null;
      flushingReserved = false;
    }

    public RecoveryDataFlusher(BDataRecoveryBlockManager managerToFlush,
      boolean flushingReserved)
    {
      super("BDataRecoveryService::FlushThread");
      this.service = BDataRecoveryService.this;
      initFields();
      this.managerToFlush = managerToFlush;
      this.flushingReserved = flushingReserved;
    }
  }
}
