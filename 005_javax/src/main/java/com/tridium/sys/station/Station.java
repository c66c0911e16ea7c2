package com.tridium.sys.station;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.nre.util.FileLock;
import com.tridium.nre.util.FileLockException;
import com.tridium.sys.Console;
import com.tridium.sys.Nre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.baja.agent.AgentFilter;
import javax.baja.category.BCategoryMask;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.file.FileUtil;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.job.BJob;
import javax.baja.job.JobCancelException;
import javax.baja.job.JobLog;
import javax.baja.license.Feature;
import javax.baja.license.LicenseException;
import javax.baja.log.Log;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;
import javax.baja.util.Version;

/**
 * Station is the main class used for booting a Niagara station.
 */
public final class Station
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  static byte[] noPayload = new byte[0];

  /** Exit status when boot failed for unknown reasons */
  public final static int ERROR                 = -1;

  /** Exit status when boot failed due to invalid command line parameters */
  public final static int ERROR_INVALID_USAGE   = -2;

  /** Exit status when boot failed due to invalid license */
  public final static int ERROR_INVALID_LICENSE = -3;

  /** Exit status when boot failed because bog file not found */
  public final static int ERROR_BOG_NOT_FOUND   = -4;

  /** Exit status when boot failed because bog file not loaded */
  public final static int ERROR_CANNOT_LOAD_BOG = -5;

  /** Standard string location for "Out of heap space" station fault */
  public final static String FAULT_LOW_HEAP = "stationFault.lowHeap";

  /** Standard string location for "Low system memory" station fault */
  public final static String FAULT_LOW_MEMORY = "stationFault.lowSystemMemory";

  /** Standard string location for "RAM disk space" station fault */
  public final static String FAULT_RAM_DISK_SPACE = "stationFault.ramDiskSpace";

  /** Standard string location for "Disk space" station fault */
  public final static String FAULT_DISK_SPACE = "stationFault.diskSpace";

  /** Standard string location for the file descriptor usage station fault */
  public final static String FAULT_FD_USAGE = "stationFault.fdUsage";

  /** Standard string location for "Too many files" station fault */
  public final static String FAULT_FILE_USAGE = "stationFault.fileUsage";

  /** Standard string location for "Resource limit exceeded" station fault */
  public final static String FAULT_RESOURCE_LIMIT = "stationFault.resourceLimit";

  /**
   * Standard string location for "Demo build only, non-production."
   * station fault when the Demo license feature is in place
   */
  public final static String FAULT_DEMO_ONLY = "stationFault.demoOnly";

  /** Standard string location for "DataRecovery Save failure."
   * fault when the persistent recovery file is unable to be saved
   */
  public final static String FAULT_DATA_RECOVERY_SAVE = "stationFault.dataRecoverySave";

  /** 
   * Standard string location for the factory default credentials station fault
   */
  public final static String FAULT_FACTORY_DEFAULT_CREDENTIALS = "stationFault.factoryDefaultCredentials";
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final static Log log = Log.getLog("sys");
  public static BComponentSpace space;          // loaded station space
  public static BStation station;               // loaded station object
  public static File bootFile;                  // config file loaded
  public static Console console;                // system console
  public static BAbsTime lastSuccessfulSaveTime = BAbsTime.NULL;
  public static long lastSuccessfulSaveTicks = Clock.ticks();
  public static long lastSaveAttemptTicks = Clock.ticks();
  public static long lastSaveSpan;
  public static boolean inSave;
  public static File lastSaveFile;
  public static boolean atSteadyState = true;
  public static FileLock bootFileLock;
  public final static Object saveLock = new Object();
  public static boolean stationStarted = false; // has this station finished starting up i.e. has stationStarted been called on the BStation

////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////

  static
  {
    // Each listener Array is typed by element class, so trim() yields a correctly typed array for
    // the casts in the getters.
    Station.saveListeners = new Array(Station.saveListenerClass != null ? Station.saveListenerClass : (saveListenerClass = loadClass("[Lcom.tridium.sys.station.Station$SaveListener;", false)));
    Station.remoteListeners = new Array(Station.remoteListenerClass != null ? Station.remoteListenerClass : (remoteListenerClass = loadClass("[Lcom.tridium.sys.station.Station$RemoteListener;", false)));
    Station.inSave = false;
    Station.lastSaveFile = null;
    Station.lastSaveSpan = 0L;
    Station.stationFault = null;
    Station.demoOnly = false;
    Station.restoreComplete = false;
    Station.saveAfterRestore = false;
  }

////////////////////////////////////////////////////////////////
// Boot
////////////////////////////////////////////////////////////////

  static final void bootStation(File bootFile)
    throws Exception
  {
    // start console
    console = new Console();
    console.start();

    // claim boot file, so we
    // have exclusive access to it
    bootFileLock = FileLock.lock(bootFile);

    // suspend engine manager (not at steady state yet)
    Nre.engineManager.suspend();
    // This stays false until waitForSteadyState finishes sleeping.
    atSteadyState = false;

    // config
    loadStation(bootFile);

    // load platform
    Nre.loadPlatform();

    // check license
    checkLicense();

    // check and initialize services that
    // are IDataRecoverySourceService
    initDataRecoveryService();

    // basic init services
    initServices();

    // station loaded
    space.fw(105, Boolean.FALSE, null, null, null);

    // now initialize station
    startStation();

    // if a restore occurred indicate to waitForSteadyState is now complete
    synchronized(restoreLock)
    {
      // This is set under restoreLock so that saveAsync either sees it as complete or records a
      // deferred save. A request cannot fall between the two.
      restoreComplete = true;
    }

    System.gc();

    Nre.engineManager.resume();

    console.ready();

    // if a save was requested during the data recovery restoration, start the save
    // we cannot wait until steady state has started
    if(saveAfterRestore)
    {
      saveAsync(null);
    }

    // wait for steady state
    waitForSteadyState();

    // These managers start only after the steady-state wait.
    Nre.stationManager.start();
    Nre.resourceManager.start();
    Nre.metricsRecount.start();

    // station booted
  }


////////////////////////////////////////////////////////////////
// Bog File
////////////////////////////////////////////////////////////////

  static final void loadStation(final File bootFile)
    throws Exception
  {
    try
    {
      long t1 = Clock.ticks();

      log.message("Loading "+"\""+bootFile+"\""+"...");
      if (bootFile.exists() == false)
      {
        throw new Exception(bootFile.getPath() + " file does not exist, can not load station");
      }
      else if (bootFile.length() == 0)
      {
        throw new Exception(bootFile.getPath() + " file is empty, can not load station");
      }

      ValueDocDecoder decoder = new ValueDocDecoder(bootFile);
      decoder.setTypeResolver(Nre.registryManager.typeResolver);

      BValue value = decoder.decodeDocument();
      // The root must be a station. Any other root type fails the load.
      if (!(value instanceof BStation))
        throw new Exception("The config.bog contains " + value.getType() + ", not baja:Station");

      station = (BStation)value;

      if( decoder.getWarningCount() > 0 )
      {
        System.out.println("###########################################################################");
        System.out.println("#");
        System.out.println("# WARNING: \"config.bog\" contains " + decoder.getWarningCount() +" warnings");
        System.out.println("#");
        System.out.println("###########################################################################");
      }

      // Set the stationName
      String stationName = Nre.stationHome.getName();
      // The station name is the directory name and must be a valid slot name.
      if (!SlotPath.isValidName(stationName))
      {
        throw new Exception("Invalid station name " + '"' + stationName + '"');
      }
      station.setStationName(stationName);

      // Set the default category if one was not specified
      if (station.getCategoryMask().isNull())
      {
        station.setCategoryMask(BCategoryMask.make("1"), null);
      }

      // mount the component space
      space = new BComponentSpace("station", LexiconText.make("baja", "nav.station"), BOrd.make("station:"));
      space.fw(105, Boolean.TRUE, null, null, null);
      BLocalHost.INSTANCE.addNavChild(space);
      space.setRootComponent(station);

      long t2 = Clock.ticks();
      log.message("Loaded " + '(' + (t2-t1) + "ms)");
    }
    catch (Throwable cause)
    {
      log.error("Cannot load station", cause);
      System.exit(ERROR_CANNOT_LOAD_BOG);
    }
  }

////////////////////////////////////////////////////////////////
// License
////////////////////////////////////////////////////////////////

  static final void checkLicense()
    throws Exception
  {
    try
    {
      // check to make sure we are licensed to run a station
      Feature f = (Feature)Sys.getLicenseManager().checkFeature("tridium", "station");

      // check resource limits
      Nre.resourceManager.checkLicense(f);

      // if non-production build - then set station fault
      demoOnly = f.getb("demoOnly", false);
      // The demo fault is set directly, without a broadcast.
      if (demoOnly) stationFault = FAULT_DEMO_ONLY;
    }
    catch (LicenseException e)
    {
      log.error("Not licensed: " + e);
      Nre.licenseManager.dump();
      System.out.println();
      System.out.println("########################################");
      System.out.println("# FATAL: Not licensed to run a station #");
      System.out.println("########################################");
      System.exit(ERROR_INVALID_LICENSE);
    }
  }

////////////////////////////////////////////////////////////////
// DataRecovery
////////////////////////////////////////////////////////////////
  /**
   * Attempts to initialize all DataRecoverySourceService instances and
   * the enabled DataRecoveryService, restoring recovery data if available.
   */
  static final void initDataRecoveryService()
      throws Exception
  {
    long t1 = Clock.ticks();

    BIDataRecoveryService recoveryService;
    recoveryService = null;

    // check to see if we have a DataRecoveryService available
    try
    {
      recoveryService = (BIDataRecoveryService)
        Nre.serviceManager.getService("baja:IDataRecoveryService");
      // disabled service should be treated as null
      if( !recoveryService.isEnabled() )
      {
        recoveryService = null;
      }
    } catch(ServiceNotFoundException snfe)
    {
      recoveryService = null;
    }

    // no service enabled, or no recovery service
    if ( recoveryService == null)
    {
      return;
    }

    // Get the DataRecoveryComponentRecorder
    BDataRecoveryComponentRecorder componentSpaceRecorder =
        (BDataRecoveryComponentRecorder)
        ((BObject)recoveryService).getAgents().filter(AgentFilter.is(BDataRecoveryComponentRecorder.TYPE)).getDefault().getInstance();
    componentSpaceRecorder.setDataRecoveryService(recoveryService);

    // put the component space into restoration mode with the recorder
    space.fw( 1002, componentSpaceRecorder, null, null, null);

    // restore state
    boolean attemptComponentRestoreAndRecording = true;
    try
    {
      // initialize recovery sources that initialize before sys services
      Nre.serviceManager.initDataRecoverySourceServices(recoveryService);
      attemptComponentRestoreAndRecording = true;

      try
      {
        // Restore data, if available
        recoveryService = Nre.serviceManager.startDataRecoveryService();

        // The recovery may have restored a newer service object.
        componentSpaceRecorder.setDataRecoveryService(recoveryService);

        // save after restoration if requested or if recovery data exists
        saveAfterRestore = saveAfterRestore|| recoveryService.hasRecoveryData();

      } catch(DataRecoveryServiceInFaultException e)
      {
        // A faulted service skips component recording. Other restore errors still attempt it, to
        // keep recording whatever can be recorded.
        attemptComponentRestoreAndRecording = false;
        log.warning("DataRecoveryService in fault, could not restore recovery " +
            "data (if any existed). Data recovery component recording not started.", e);
      }
      catch(Throwable t)
      {
        // recover as much data as possible; recording is still attempted
        log.error("Error during restoration by the DataRecoveryService.  " +
            "Some recovery data may not be restored for service " + recoveryService, t);
      }
    }finally
    {
      // This must always be done.
      space.fw(1002, null, null, null, null);
    }

    try
    {
      if(attemptComponentRestoreAndRecording)
      {
        Nre.serviceManager.
          addDataRecoveryComponentRecorder(recoveryService, componentSpaceRecorder);
      }
    }
    catch(Exception e)
    {
      // we already logged the restoration error, if there was one.
      // Only log a separate error for an inability to record data.
      log.error("DataRecoveryService component space recorder could not be initialized.  " +
          "Component space recovery data may not be recorded for service " + recoveryService, e);
    }


    long t2 = Clock.ticks();
    log.message("DataRecoveryService restoration check complete " + '(' + (t2-t1) + "ms)");
  }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  static final void initServices()
    throws Exception
  {
    long t1 = Clock.ticks();
    Nre.serviceManager.startAllServices();

    long t2 = Clock.ticks();
    log.message("Services Initialized " + '(' + (t2-t1) + "ms)");
  }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  static final void startStation()
    throws Exception
  {
    long t1 = Clock.ticks();
    
    station.start();
    
    stationStarted = true;
    
    // platform started
    try
    {
      Nre.getPlatform().stationStarted();
    } 
    catch (Throwable t) 
    { 
      t.printStackTrace(); 
    }

    Nre.engineManager.stationStarted(station);
    
    long t2 = Clock.ticks();
    log.message("Niagara Runtime Environment: "+Sys.getBajaModule().getVendorVersion());
    log.message("*** Station Started " + '(' + (t2-t1) + "ms)" + " [" + (System.currentTimeMillis()-Nre.bootTime) + "ms total] " + "***");
  }

////////////////////////////////////////////////////////////////
// Steady State
////////////////////////////////////////////////////////////////

  static final void waitForSteadyState()
    throws Exception
  {
    // get system property
    int wait = Integer.getInteger("niagara.steadystate", 10000).intValue();

    // sleep wait period
    Thread.sleep(wait);
    atSteadyState = true;

    // trace
    log.trace("At Steady State " + '(' + wait + "ms)");

    // engine manager
    Nre.engineManager.atSteadyState(station);
  }

////////////////////////////////////////////////////////////////
// Shutdown
////////////////////////////////////////////////////////////////

  /**
   * Graceful shutdown of this station.
   */
  public static final void shutdown(boolean exit)
    throws Exception
  {
    // save before the station manager is killed and the station is stopped
    saveSync();

    try
    {
       BIDataRecoveryService service  = Nre.serviceManager.getActiveDataRecoveryService();
       if (service != null)
         service.shutdownStarted();
    }
    catch (Throwable t)
    {
      log.warning("Could not notify DataRecoveryService of pending station shutdown", t);
    }
    
    // kill all threads before we stop station and services
    Nre.stationManager.kill();

    // stop station
    stopStation();

    // stop services
    stopServices();

    // release boot file lock  
    bootFileLock.unlock();

    // message
    log.message("*** Station shutdown ***");

    // flush
    System.out.flush();

    // exit
    if (exit) System.exit(0);
  }

////////////////////////////////////////////////////////////////
// Stop
////////////////////////////////////////////////////////////////

  static final void stopStation()
    throws Exception
  {
    station.stop();
    log.message("Station stopped");
  }

  static final void stopServices()
    throws Exception
  {
    Nre.serviceManager.stopAllServices();
    log.message("Services stopped");
  }

////////////////////////////////////////////////////////////////
// Station Fault
////////////////////////////////////////////////////////////////

  public static final String getStationFault()
  {
    return stationFault;
  }

  public static final void setStationFault(String err)
  {
    // prevent looping
    if (BString.equals(stationFault, err)) return;

    // non production builds always show demo only...
    // which is only cleared with a license
    if (demoOnly && err == null)
      stationFault = Station.FAULT_DEMO_ONLY;
    else
      stationFault = err;

    // broadcast
    broadcastStationFault();
  }

  public static final void broadcastStationFault()
  {
    // A null fault is broadcast as an empty payload. getBytes uses the platform default charset.
    byte[] payload = (stationFault == null) ? new byte[0] : stationFault.getBytes();
    fireRemoteEvent(new Message("stationFault", payload));
  }

  static String stationFault;
  static boolean demoOnly;

////////////////////////////////////////////////////////////////
// Station Backup
////////////////////////////////////////////////////////////////

  public static final File[] getBackups()
  {
    try
    {
      return FileUtil.getBackups(Sys.getStationHome(), "config");
    }
    catch(Throwable e) {  e.printStackTrace(); }
    return new File[0];
  }

  public static final File renameToBackup(File file)
  {
    try
    {
      int backups = Nre.getPlatform().getStationSaveBackupCount();
      return FileUtil.renameToBackup(file, backups);
    }
    catch(Throwable e) {  e.printStackTrace(); }
    return null;
  }

////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////
  /**
   * Submit a station save job. If data recovery restoration is not yet
   * complete, the save is deferred until it is. If no job service is
   * available, the save runs synchronously.
   **/
  public static final void saveAsync(Context cx) 
    throws Exception
  {
    if (station == null)
      throw new IllegalStateException("System not booted as station");

    // A request made while a save is already running is dropped, not queued.
    if (inSave) 
      return;

    // delay the save until recovery is complete
    synchronized(restoreLock)
    {
      if (!restoreComplete)
      {        
        saveAfterRestore = true;
        return;
      }
    }

    try
    {
      new BStationSaveJob().submit(cx);
    }
    catch(ServiceNotFoundException e)
    {
      log.error("Missing JobService");
      saveSync();
    }    

  }


  public static final void saveSync() throws Exception
  {
    saveSync(new BStationSaveJob());
  }

  public static final void saveSync( BJob job )
  throws Exception
  {
    saveSync( job, 100 );
  }

  /**
   * Save the station to the config database
   */
  public static final void saveSync( final BJob job, int totalProgress )
    throws Exception
  {
    JobLog log = job.log();
    SaveListener[] listeners = null;
    File lastBackup = null;
    BComponent[] dataRecoveryServices = null;

    Station.log.message("Saving station...");
    log.start("Saving station...");

    synchronized( saveLock )
    {
      // inSave is set inside saveLock and cleared in finally, so a failing save still clears it.
      // saveAsync reads it to skip a new request while a save is running.
      inSave = true;
      try
      {
        // Check for a data recovery service
        try
        {
          dataRecoveryServices = Nre.serviceManager.getServices("baja:IDataRecoveryService");
        } catch(ServiceNotFoundException e)
        {
          dataRecoveryServices = null;
        }

        if ( dataRecoveryServices != null )
        {
          //
          // If there is a DataRecoveryService, notify it that a save
          // operation is beginning.
          //
          for(int i = 0; i < dataRecoveryServices.length; i++ )
          {
            ((BIDataRecoveryService)dataRecoveryServices[i]).saveStarted();
          }
        }

        // file
        File tempFile = new File(Nre.stationHome, "config.bog");
        File workingFile = new File(tempFile+".working");

        // save
        final long t1 = Clock.ticks();
        lastSaveAttemptTicks = t1;
        log.start("Write working to "+workingFile);
        // The station is written to a separate working file first, so an interrupted encode leaves
        // the existing config.bog untouched.
        StationEncoder encoder = new StationEncoder(workingFile, job, totalProgress);
        encoder.setZipped(true);
        encoder.encodeDocument(station);
        encoder.close();
        log.endSuccess();
        
        // rename current to backup
        log.start("Make backup");
        // This returns null if the backup fails, because renameToBackup swallows its own errors.
        // The save still goes on to the rename.
        lastBackup = renameToBackup(tempFile);
        log.endSuccess(""+lastBackup);

        // rename working to bog as the final step
        log.start("Rename working to "+tempFile);
        // The rename of the working file happens only after the backup rename, so config.bog is
        // missing only briefly. If the process dies in between, checkForWorkingFile restores the
        // working file on the next boot.
        workingFile.renameTo(tempFile);
        log.endSuccess();

        // notify listeners
        listeners = getSaveListeners();
        for( int i=0; i<listeners.length; i++)
        {
          SaveListener listener = listeners[i];
          log.start("Save "+listener);
          listener.stationSave();
          log.endSuccess();
        }

        System.gc();        

        saveOk(listeners);

        // Recovery services are told the save finished only after the file, listeners and saveOk
        // calls all succeeded. Any earlier exception routes to saveFailed instead.
        if ( dataRecoveryServices != null )
        {
          // Clear the recovery data log for all data recovery services.
          for(int i = 0; i < dataRecoveryServices.length; i++ )
          {
            ((BIDataRecoveryService)dataRecoveryServices[i]).saveFinished();
          }
        }

        // save stats
        final long t2 = Clock.ticks();
        lastSaveFile = tempFile;
        lastSuccessfulSaveTicks = t2;
        lastSaveSpan = t2-t1;
        lastSuccessfulSaveTime = Clock.time();

        Station.log.message("Saved " + tempFile + " ("+lastSaveSpan+"ms)");
        log.success("Saved " + lastSaveSpan + "ms");
        job.progress(totalProgress);
      }
      catch( Exception e )
      {
        Station.log.error("Save failed", e);
        // Listeners is still null if the failure came before they were fetched, and saveFail then
        // does nothing. The exception is rethrown after recovery services are told.
        saveFail(listeners, e.toString());

        if ( dataRecoveryServices != null )
        {
          // Notify data recovery service(s) of the failure.
          for(int i = 0; i < dataRecoveryServices.length; i++ )
          {
            ((BIDataRecoveryService)dataRecoveryServices[i]).saveFailed(e);
          }
        }

        throw e;
      }
      finally
      {
        inSave = false;
      }
    }
  }

  private static final void saveOk(SaveListener[] listeners)
  {
    if (listeners == null) 
      return;
    
    for(int i=0; i<listeners.length; i++) 
    {
      // Each listener is isolated, so one throwing does not stop the others or fail the save.
      try { listeners[i].stationSaveOk(); } catch(Throwable t) { t.printStackTrace(); }
    }
  }

  private static final void saveFail(SaveListener[] listeners, String err)
  {
    if (listeners == null)  
      return;
    
    for(int i=0; i<listeners.length; i++) 
    {
      try { listeners[i].stationSaveFail(err); } catch(Throwable t) { t.printStackTrace(); }
    }
  }

////////////////////////////////////////////////////////////////
// Save Stats
////////////////////////////////////////////////////////////////

  public static final String getLastSaveDurationString()
  {
    long t = lastSuccessfulSaveTicks;
    // This is zero only if no tick was ever recorded. Otherwise it reports the time since the last
    // successful save, or since class load if none.
    if (t == 0)
      return "null";
    else
      return BRelTime.toString(Clock.ticks() - t) + " ago";
  }

  // if the file is missing, recover it from
  // the working file left by an aborted save
  private static final void checkForWorkingFile(File file) throws IOException
  {
    // This acts only when the target file is missing, so an existing file is never overwritten by
    // a leftover working file.
    if (!file.exists())
    {
      File workingFile = new File(file.getCanonicalPath() + ".working");
      if (workingFile.exists())
      {
        workingFile.renameTo(file);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Station MixIns
////////////////////////////////////////////////////////////////

  /**
   * Broadcast the enabled mixins to remote listeners.
   */
  public static final void broadcastStationMixIns()
  {
    try
    {
      Type[] mixins = space.getEnabledMixIns();

      // write mixIn data
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The leading int is written as 0, and decodeMixIns reads it and discards it. Both sides
      // must keep this layout: int, count, then one UTF string per type.
      out.writeInt(0);
      out.writeInt(mixins.length);
      for (int i=0; i<mixins.length; ++i)
        out.writeUTF(mixins[i].toString());

      // fire event
      fireRemoteEvent(new Message("mixIns", bytes.toByteArray()));
    }
    catch(Throwable e) { e.printStackTrace(); }
  }

  public static final Type[] decodeMixIns(byte[] payload)
    throws Exception
  {
    Array array = new Array(typeClass != null ? typeClass : (typeClass = loadClass("[Ljavax.baja.sys.Type;", false)));
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
    // This skips the leading int that broadcastStationMixIns writes.
    in.readInt();
    int length = in.readInt();
    for(int i=0; i<length; ++i)
    {
      String s = in.readUTF();
      // A type unknown locally is reported and skipped, so the result may be shorter than the
      // count read.
      try { array.add(Sys.getType(s)); }
      catch(Exception e)
      {
        System.out.println("WARNING: No local type for MixIn " + s);
        System.out.println("  " + e);
      }
    }
    // The result is trimmed to the types actually found.
    return (Type[])array.trim();
  }

////////////////////////////////////////////////////////////////
// RemoteListeners
////////////////////////////////////////////////////////////////

  /**
   * Fire a remote event received by this station.
   * This can be utilized by station services to
   * asynchonously communicate with remote objects.
   */
  public static final void fireRemoteEvent(Message event)
  {
    RemoteListener[] listeners = getRemoteListeners();
    for(int i=0; i<listeners.length; i++)
    {
      try
      {
        // A failing listener is logged and the rest still receive the event.
        listeners[i].stationEvent(event);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public static final Message remoteCall(Message call)
    throws Exception
  {
    String op = call.id;
    // Call ids are matched exactly. An unknown id throws.
    if (op.equals("resource.update"))
    {
      Nre.resourceManager.update();
      return null;
    }

    if (op.equals("resource.report"))
    {
      return Nre.resourceManager.report(call);
    }

    if (op.equals("module.version"))
    {
      try
      {
        // The payload is read as a module name in the default charset. An unknown module answers
        // with the null version, not an error.
        return new Message(call.id, Sys.getRegistry().getModule(new String(call.payload)).getVendorVersion().toString().getBytes());
      }
      catch(ModuleNotFoundException e)
      {
        return new Message(call.id, Version.NULL.toString().getBytes());
      }
    }

    throw new Exception("Unknown call: " + op);
  }

  public static interface RemoteListener
  {
    public void stationEvent(Message event)
      throws Exception;
  }

  /**
   * This returns a snapshot taken under the lock, so firing events does not hold the lock and
   * listeners may add or remove themselves.
   */
  public static final RemoteListener[] getRemoteListeners() { synchronized(remoteListeners) { return (RemoteListener[])remoteListeners.trim(); } }
  public static final void addRemoteListener(RemoteListener listener) { synchronized(remoteListeners) { remoteListeners.add(listener); } }
  public static final void removeRemoteListener(RemoteListener listener) { synchronized(remoteListeners) { remoteListeners.remove(listener); } }

  static Array /*RemoteListener[]*/ remoteListeners;

////////////////////////////////////////////////////////////////
// SaveListeners
////////////////////////////////////////////////////////////////

  public static interface SaveListener
  {
    public void stationSave()    throws Exception;
    public void stationSaveOk()   throws Exception;
    public void stationSaveFail(String msg)  throws Exception;
  }

  /**
   * This is a snapshot copy. Listeners added during a save are not notified of that save.
   */
  public static final SaveListener[] getSaveListeners() { synchronized(saveListeners) { return (SaveListener[])saveListeners.trim(); } }
  public static final void addSaveListener(SaveListener listener) { synchronized(saveListeners) { saveListeners.add(listener); } }
  public static final void removeSaveListener(SaveListener listener) { synchronized(saveListeners) { saveListeners.remove(listener); } }

  static Array /*SaveListener[]*/ saveListeners;

////////////////////////////////////////////////////////////////
// Menu
////////////////////////////////////////////////////////////////

  /**
   * Usage
   */
  public static final void usage()
  {
    println("");
    println("usage:");
    println("  station [nreOptions] <project> [stationOptions]");
    println("parameters:");
    println("  project       station database containing 'config.xxx'");
    println("nreOptions:");
    println("  -locale:<x>   set the default locale (en_US)");
    println("stationOptions:");
    println("  -bootFile:<x> use the specified file in project dir to boot station");
  }

  /** println */
  static final void println(String s)
  {
    System.out.println(s);
  }

  //////////////////////////////////////////////////////////////////////////
  // Main
  //////////////////////////////////////////////////////////////////////////

  public static final void main(String[] args)
    throws Exception
  {

    // If no commandline parms, show usage
    if (args.length < 1)
    {
      usage();
      System.exit(ERROR_INVALID_USAGE);
    }
    // make sure the station directory exists
    if (Nre.stationHome.exists() == false || Nre.stationHome.isDirectory() == false)
    {
      log.error("FATAL: Station directory not found: " + Nre.stationHome);
      System.exit(ERROR_BOG_NOT_FOUND);
    }

      // look for a case insensitive match of the given station name in the
      // parent directory; if the only match differs in case, use it instead.
    final String project = Nre.args.parameters[1];
      File[] possibleStationDir =  Nre.stationHome.getParentFile().listFiles( new FilenameFilter(){
        public final boolean accept(File dir, String name)
        {
          if( name.equalsIgnoreCase(project) == true )
          {
            return true;
          }
          return false;
        }
      });
      // The case-insensitive fallback is used only when exactly one sibling matches. With zero or
      // several matches, stationHome is kept.
      if( 1 == possibleStationDir.length )
      {
    // warn and use the match if the names do not match exactly
    if (possibleStationDir[0].getName().equals(project) == false)
        {
          StringBuffer sb = new StringBuffer();
          sb.append("\n###########################################################################\n");
          sb.append("# Could not find an exact match for given station name: ").append(project).append("\n");
          sb.append("# Using station '").append(possibleStationDir[0].getName()).append("'");
          sb.append(" since it is a case insensitive match.");
          sb.append("\n###########################################################################\n");
          log.warning(sb.toString());
          Nre.stationHome = possibleStationDir[0];
        }
      }

    // bootFile
    String bootFileName = Nre.args.getOption("bootFile");
    if (bootFileName != null)
    {
      bootFile = new File(Nre.stationHome, bootFileName);
      // A working file left by an aborted save is promoted before the existence check.
      checkForWorkingFile(bootFile);
      if (bootFile.exists() == false)
      {
        log.error("FATAL: Station database not found: " + bootFile);
        System.exit(ERROR_BOG_NOT_FOUND);
      }
    }
    else
    {
      bootFile = new File(Nre.stationHome, "config.bog");
      // check for aborted write of config.bog
      checkForWorkingFile(bootFile);

      // make sure database exists
      if (bootFile.exists() == false)
      {
        log.error("FATAL: Station database not found: " + bootFile);
        System.exit(ERROR_BOG_NOT_FOUND);
      }
    }

    // try and boot station
    try
    {
      bootStation(bootFile);
    }
    catch (FileLockException e)
    {
      log.error(
                "FATAL: Station "
                + Nre.stationHome.getName()
                + " failed, could not obtain lock on station bootfile \""
                + bootFile.getName()
                + "\":\n",
                e);
      System.exit(ERROR);
    }
    catch(Exception e)
    {
      log.error("FATAL: Station " + Nre.stationHome.getName() + " failed to boot", e);
      System.exit(ERROR);
    }
  }

  // indicates when data recovery restoration has completed,
  // so saves requested before then can be deferred
  static final Object restoreLock = new Object();
  static boolean restoreComplete = false;
  /**
   * save after restoration completes.
   */  
  static boolean saveAfterRestore = false;

  static Class saveListenerClass;
  static Class remoteListenerClass;
  static Class typeClass;
  static Class loadClass(String classSpec, boolean isClass) {
    try
    {
      Class clazz = Class.forName(classSpec);
      // Specs are passed in array form ("[L...;"). With isClass false, this returns the element
      // class used to type the Array.
      return isClass?clazz:clazz.getComponentType();
    }
    catch (ClassNotFoundException ex)
    {
      String message = ex.getMessage();
      // A missing class becomes an Error, so failing static init stops class loading.
      throw new NoClassDefFoundError(message);
    }
  }

////////////////////////////////////////////////////////////////
// StationEncoder
////////////////////////////////////////////////////////////////

  static class StationEncoder
    extends ValueDocEncoder
  {
    StationEncoder(File file, BJob job, int totalProgress)
      throws Exception
    {
      super(file, Context.encrypt);
      this.job = job;
      // Total is fixed at construction. Components added during the encode can push progress past
      // totalProgress.
      total    = station.getComponentSpace().getComponentCount();
      this.totalProgress = (double)totalProgress;
    }

    @Override
    protected void encodingComponent(BComponent c)
      throws IOException
    {
      super.encodingComponent(c);

      // A null job skips both the cancel check and progress reporting.
      if( job == null )
      {
        return;
      }
      // A job that is mounted but no longer alive has been stopped. Throwing here aborts the
      // encode part-way, so the working file is never renamed over config.bog.
      if ( !job.isAlive() && job.isMounted() )
      {
        // job is no longer running
        throw new JobCancelException();
      }
      count++;
      // Heartbeat and progress are sent only on every tenth component, which keeps per-component
      // encoding overhead low. A space with fewer than ten components never reports progress from
      // here.
      if ((count % 10) == 0)
      {
        job.heartbeat();
        // Progress scales linearly with the share of components written. With 500 components and
        // totalProgress 100, the 250th component reports 50. The cast to int truncates toward
        // zero.
        job.progress( (int)(((double)count/(double) total)*totalProgress) );
      }
    }
    BJob job;
    int     total;
    int     count;
    double  totalProgress;
  }

////////////////////////////////////////////////////////////////
// Message
////////////////////////////////////////////////////////////////

  public static class Message
  {
    public Message(String id, byte[] payload)
    {
      // A null payload becomes the shared empty array, so payload is never null.
      if (payload == null) payload = Station.noPayload;
      this.id      = id;
      this.payload = payload;
    }
    public final String id;
    public final byte[] payload;
  }

}
