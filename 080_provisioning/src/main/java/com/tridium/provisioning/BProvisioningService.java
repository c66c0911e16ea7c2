package com.tridium.provisioning;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.backup.BBackupStationExt;
import com.tridium.provisioning.backup.BProvisioningBackupStep;
import com.tridium.provisioning.conversion.BConversionJob;
import com.tridium.provisioning.job.BJobLogFile;
import com.tridium.provisioning.job.BJobTrigger;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BThreadPoolJobQueue;
import com.tridium.provisioning.software.BSoftwareContainer;
import com.tridium.provisioning.software.BSoftwareStationExt;
import com.tridium.provisioning.software.ProvisioningRegistry;
import com.tridium.provisioning.station.BStationPollScheduler;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.schedule.BTriggerSchedule;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.nre.util.Array;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;

public class BProvisioningService extends BAbstractService implements BIAlarmSource
{
  // Property "backupSchedule"
  /**
   * Slot for the {@code backupSchedule} property.
   * @see #getBackupSchedule
   * @see #setBackupSchedule
   */
  public static final Property backupSchedule = newProperty(0, new BTriggerSchedule(), null);

  //  Property "software"
  /**
   *  The container holding workbench platform software
   *  @see #getSoftware()
   */
  public static final Property software = newProperty(3, new BSoftwareContainer(), null);

  //  Property "jobQueue"
  /**
   * The queue of jobs scheduled to run on the local JVM
   * @see #getJobQueue()
   */
  public static final Property jobQueue = newProperty(0, new BThreadPoolJobQueue(1), null);

  //  Property "pendingJobs"
  /**
   * The folder that holds job schedule entries.
   * @see #getPendingJobs()
   */
  public static final Property pendingJobs = newProperty(1, new BFolder(), null);

  //  Property "pollScheduler"
  /**
   * The object that does polling of devices.
   * @see #getPollScheduler()
   */
  public static final Property pollScheduler = newProperty(0, new BStationPollScheduler(), null);

  //  Property "alarmClass"
  /**
   *  This is the alarm class name to use.
   *  @see #getAlarmClass()
   */
  public static final Property alarmClass = newProperty(0,"defaultAlarmClass", BFacets.make(BFacets.FIELD_EDITOR, BString.make("alarm:AlarmClassFE")));

  //  Action "startBackup"
  /**
   *  Trigger a backup
   *  @see #startBackup()
   */
  public static final Action startBackup = newAction(0, null);

  //  Action "submitJobAction"
  /**
   * Submit a provisioning job for execution.
   * @see #submitJob(BProvisioningJob, Context)
   */
  public static final Action submitJobAction = newAction(4, new BProvisioningJob(), null);

  //  Action "scheduleJobAction"
  /**
   * Schedule a provisioning job for execution.
   * @see #scheduleJob(BProvisioningJob, BAbsTime)
   */
  public static final Action scheduleJobAction = newAction(4, new BJobTrigger(), null);

  //  Action "makeTempFilePath"
  /**
   * For communication between remote stations, this method provides a path (relative to /provisioning)
   * where a temporary file can be created.  The local station is responsible for cleaning it up.  The
   * temporary file will be relative to ^/provisioning so that a Niagara FilePath can be used directly
   * to access it remotely.
   * @see #makeTempFilePath(BString)
   */
  public static final Action makeTempFilePath = newAction(4, BString.DEFAULT, null);

  //  Action "disposeJob"
  /**
   * Dispose a job by its log file timestamp.
   * @see #disposeJob(BAbsTime)
   */
  public static final Action disposeJob = newAction(4, BAbsTime.NULL, null);

  //  Action "ackAlarm"
  /**
   * This action will ack this alarm in the database.
   * @see #ackAlarm(BAlarmRecord)
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

  //  Action "startConversion"
  /**
   * Startup the conversion wizard for this service
   * @see #startConversion()
   */
  public static final Action startConversion = newAction(4, null);

  //  Topic "jobDisposed"
  /**
   * This event means that a job has been disposed.  The payload of the event is the timestamp
   * of the job that was disposed.
   * @see #fireJobDisposed(BAbsTime)
   */
  public static final Topic jobDisposed = newTopic(4, null);

  /**
   *  An instance accessor for the {@code backupSchedule} property.
   *  @see #backupSchedule
   */
  public BTriggerSchedule getBackupSchedule() { return (BTriggerSchedule)get(backupSchedule); }

  /**
   *  An instance mutator for the {@code backupSchedule} property.
   *  @see #backupSchedule
   */
  public void setBackupSchedule(BTriggerSchedule v) { set(backupSchedule, v, null); }

  /**
   * Get the software property.
   * The container holding workbench platform software
   * @see #software
   */
  public BSoftwareContainer getSoftware() { return (BSoftwareContainer)get(software); }

  /**
   * Set the software property.
   * The container holding workbench platform software
   * @see #software
   */
  public void setSoftware(BSoftwareContainer v) { set(software, v, null); }

  /**
   * Get the jobQueue property.
   * The queue of jobs scheduled to run on the local JVM
   * @see #jobQueue
   */
  public BThreadPoolJobQueue getJobQueue() { return (BThreadPoolJobQueue)get(jobQueue); }

  /**
   * Set the jobQueue property.
   * The queue of jobs scheduled to run on the local JVM
   * @see #jobQueue
   */
  public void setJobQueue(BThreadPoolJobQueue v) { set(jobQueue, v, null); }

  /**
   * Get the pendingJobs property.
   * The folder that holds job schedule entries.
   * @see #pendingJobs
   */
  public BFolder getPendingJobs() { return (BFolder)get(pendingJobs); }

  /**
   * Set the pendingJobs property.
   * The folder that holds job schedule entries.
   * @see #pendingJobs
   */
  public void setPendingJobs(BFolder v) { set(pendingJobs, v, null); }

  /**
   * Get the pollScheduler property.
   * The object that does polling of devices.
   * @see #pollScheduler
   */
  public BStationPollScheduler getPollScheduler() { return (BStationPollScheduler)get(pollScheduler); }

  /**
   * Set the pollScheduler property.
   * The object that does polling of devices.
   * @see #pollScheduler
   */
  public void setPollScheduler(BStationPollScheduler v) { set(pollScheduler, v, null); }

  /**
   *  Get the {@code alarmClass} property.
   *  This is the alarm class name to use.
   *  @see #alarmClass
   */
  public String getAlarmClass() { return getString(alarmClass); }

  /**
   *  Set the {@code alarmClass} property.
   *  This is the alarm class name to use.
   *  @see #alarmClass
   */
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  //  Action "startBackup"
  /**
   *  Trigger a backup
   *  @see #startBackup
   */
  public BOrd startBackup() { return (BOrd)invoke(startBackup, null, null); }

  //  Action "submitJobAction"
  /**
   * Submit a provisioning job for execution.
   * @see #submitJobAction
   */
  public BOrd submitJobAction(BProvisioningJob arg) { return (BOrd)invoke(submitJobAction, arg, null); }

  //  Action "scheduleJobAction"
  /**
   * Schedule a provisioning job for execution.
   * @see #scheduleJobAction
   */
  public BOrd scheduleJobAction(BJobTrigger arg) { return (BOrd)invoke(scheduleJobAction, arg, null); }

  //  Action "makeTempFilePath"
  /**
   * For communication between remote stations, this method provides a path (relative to /provisioning)
   * where a temporary file can be created.  The local station is responsible for cleaning it up.  The
   * temporary file will be relative to ^/provisioning so that a Niagara FilePath can be used directly
   * to access it remotely.
   * @see #makeTempFilePath
   */
  public BString makeTempFilePath(BString arg) { return (BString)invoke(makeTempFilePath, arg, null); }

  //  Action "disposeJob"
  /**
   * Dispose a job by its log file timestamp.
   * @see #disposeJob
   */
  public void disposeJob(BAbsTime arg) { invoke(disposeJob, arg, null); }

  //  Action "ackAlarm"
  /**
   * This action will ack this alarm in the database.
   * @see #ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord arg) { return (BBoolean)invoke(ackAlarm, arg, null); }

  //  Action "startConversion"
  /**
   * Startup the conversion wizard for this service
   * @see #startConversion
   */
  public BOrd startConversion() { return (BOrd)invoke(startConversion, null, null); }

  //  Topic "jobDisposed"
  /**
   * This event means that a job has been disposed.  The payload of the event is the timestamp
   * of the job that was disposed.
   * @see #jobDisposed
   */
  public void fireJobDisposed(BAbsTime event) { fire(jobDisposed, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningService.class);

  public BIFile makeTempFile(String extention)
  {
    // The ord "file:" resolves against this component, so the file space is the one of the station
    // hosting this service.
    BFileSpace mySpace = (BFileSpace)BOrd.make("file:").get(this);
    // Goes through the action, so the file name is reserved by doMakeTempFilePath under its lock
    // before the lookup. The returned body is relative to the provisioning directory and is turned
    // back into a FilePath here.
    FilePath tempPath = new FilePath(makeTempFilePath(BString.make(extention)).toString());
    BIFile tempFile = mySpace.findFile(tempPath);
    return tempFile;
  }

////////////////////////////////////////////////////////////////
// BLifecycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    // link the backup schedule to the startBackup action if not already linked
    if (getSlot("backupTrigger") == null)
    {
      // The slot name "backupTrigger" is the guard against adding a second link on every restart;
      // renaming it would link the schedule to startBackup again on each start.
      linkTo("backupTrigger", getBackupSchedule(), BTriggerSchedule.trigger, startBackup);
    }
  }

  @Override public void changed(Property property, Context context)
  {
    // Property changes made while loading the station arrive before the service is running and are
    // ignored, because updateStatus reaches into the Niagara network.
    if (!isRunning()) return;
    if (property == enabled)
      updateStatus();
  }

////////////////////////////////////////////////////////////////
// Component Service
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return serviceTypes; }
  private static final Type[] serviceTypes = { TYPE };

  public void serviceStarted()
  {
    // Only a started service is marked as local; an instance that never had serviceStarted called
    // keeps isProxy true.
    isProxy = false;


    try
    {
      // A station with the ProvisioningNiagaraNetworkExt service may not also run this service. A
      // missing module, an unresolved type or an absent service means that extension is not
      // present, so those exceptions let startup continue.
      if (Sys.getService(BTypeSpec.make("provisioningNiagara", "ProvisioningNiagaraNetworkExt").getResolvedType()) != null)
      {
        // The service goes into fatal fault and startup stops here, so the fox channel, alarm
        // support and mixins are never set up.
        configFatal("ProvisioningService cannot run on a station that also has a ProvisioningNiagaraNetworkExt");
        return;
      }
    }
    catch (ModuleException e) {}
    catch (TypeException e) {}
    catch (ServiceNotFoundException e) {}


    // Registers the "provisioning" channel on the fox prototype, so that sessions opened later can
    // reach getInstallableRegistry's channel.
    BFoxChannelRegistry.getPrototype().add("provisioning", new BProvisioningChannel());
    
    getSoftware().serviceStarted();
    // The alarm class is read once at start; changing alarmClass later has no effect until the
    // service restarts.
    alarmSupport = new AlarmSupport(this, getAlarmClass());
    // enable mixins on this componentspace
    BComponentSpace space = getComponentSpace();
    // These mixins can only be added to stations after they are enabled on the component space, so
    // this must run before any station ext is created or loaded.
    space.enableMixIn(BPlatformConnection.TYPE);
    space.enableMixIn(BBackupStationExt.TYPE);
    space.enableMixIn(BSoftwareStationExt.TYPE);
    space.enableMixIn(BStationProxy.TYPE);
    updateStatus();
  }
  
  public void serviceStopped()
  {

  }

  /**
   *  This method is the hook for injecting a licensed
   *  feature into this service.
   */
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "provisioning");
  }

  /**
   * Recomputes the DISABLED and FAULT bits while keeping every other status bit. When the result
   * changes, each platform connection and provisioning station ext is asked to recompute, since
   * their status is derived from this one.
   */
  public void updateStatus()
  {
    int status = getStatus().getBits();

    if (!getEnabled())
      status |= BStatus.DISABLED;
    else
      status &= ~BStatus.DISABLED;

    if (isFatalFault())
      status |= BStatus.FAULT;
    else
      status &= ~BStatus.FAULT;

    // oldStatus starts at -1, which no real bit set equals, so the first call always publishes and
    // propagates.
    if (oldStatus == status)
      return;

    setStatus(BStatus.make(status));

    // Throws ServiceNotFoundException if the station has no Niagara network.
    BDevice[] devices = ((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).getDevices();

    for (int i = 0; i < devices.length; i++)
    {
      BDeviceExt[] exts = devices[i].getDeviceExts();
      for (int j = 0; j < exts.length; j++)
      {
        if (exts[j] instanceof BPlatformConnection || exts[j] instanceof BProvisioningStationExt)
          try
          {
            // A failure in one extension is printed and skipped, so the remaining devices still
            // get updated.
            exts[j].updateStatus();
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
      }
    }

    // Recorded only after propagation finishes; an exception thrown before this line makes the
    // next call retry.
    oldStatus = status;
  }

////////////////////////////////////////////////////////////////
// Job Logic
////////////////////////////////////////////////////////////////

  /**
   * Helper to submit a job on this service.
   */
  public BOrd submitJob(BProvisioningJob job, Context context) throws Exception
  {
    // prepareJob binds the job to this service on the calling side. The action argument is then
    // encoded, so this must happen before the invoke.
    if (job instanceof BProvisioningJob)
      job.prepareJob(this);
    
    // delegate code into invoke() so the "submitJobAction" action can be called remotely.
    return (BOrd)invoke(submitJobAction, job, context);
  }
  /**
   * Helper method called by submitJobAction
   */
  public BOrd doSubmitJobAction(BProvisioningJob arg, Context context) throws Exception
  {
    arg.submit(context);
    return arg.getHandleOrd();
  } 

  /**
   * Helper to schedule a job on this service.
   */
  public BOrd scheduleJob(BProvisioningJob job, BAbsTime trigger) throws Exception
  {
    job.prepareJob(this);
    
    return scheduleJobAction(new BJobTrigger(job, trigger));
  }
  /**
   * Helper method called by scheduleJobAction
   */
  public BOrd doScheduleJobAction(BJobTrigger arg, Context context)
  {
    Context cx = context;
    // A null context means an internal call with no user, and submitUser is left unchanged.
    if (cx != null && arg.getJobPrototype() instanceof BProvisioningJob)
      arg.getJobPrototype().setSubmitUser(String.valueOf(cx.getUser()));

    // The trailing "?" makes the folder pick a unique slot name, so several triggers can be
    // pending at once.
    getPendingJobs().add("pendingJob?", arg);

    return arg.getHandleOrd();
  }
  /**
   * Helper method called by startConversion
   */
  public BOrd doStartConversion(Context context) throws Exception
  {
    BConversionJob conversion = new BConversionJob();

    return conversion.submit(context);
  }

  /**
   * Remove a job from the job service eventlog
   * @param timeStamp the start time of the job to dispose
   */
  public void doDisposeJob(BAbsTime timeStamp)
   throws Exception
  {
    // this executes so long as we still have a log file
    try
    {
      // Throws UnresolvedException when no log file exists for the timestamp; that case is treated
      // as already disposed and ignored.
      BJobLogFile log = BJobLogFile.findLocal(timeStamp);
      // this executes when the job is still present in the job service
      BJob[] jobs = ((BJobService)Sys.getService(BJobService.TYPE)).getJobs();
      for(int i=0; i < jobs.length; i++)
      {
        // A live provisioning job is matched by its start time, which is also the log file
        // timestamp. Disposing the live job takes priority over disposing the copy held in the
        // log.
        if (jobs[i] instanceof BProvisioningJob && timeStamp.equals(jobs[i].getStartTime()))
        {
          jobs[i].dispose();
          return;
        }
      }
      // otherwise dispose the job recorded in the left over log file
      log.getJob().dispose();
    }
    catch (UnresolvedException ure)
    {

    }
  }
  public void notifyDisposed(BProvisioningJob job)
  {
    this.fireJobDisposed(job.getStartTime());
  }

  /**
   * Allocates a temp file name that can be used in our local /provisioning directory.  The fullpath from this
   * method is relative to ^/provisioning so it can be directly followed with a file extension and then put
   * in a FilePathOrd once outside our local JVM.
   * @return Returns a temp file name that can be used in ^/provisioning
   */
  public synchronized BString doMakeTempFilePath(BString extension)
  {
    String ext = extension.toString();
    // A slash or backslash in the extension could place the file outside the provisioning
    // directory, so such input is refused.
    if (ext.indexOf('/') >= 0 || ext.indexOf('\\') >= 0)
      throw new IllegalArgumentException("Invalid file extension: " + ext);
    int counter = 0;
    FilePath path;
    do
    {
      // Names are tried as tmp0.ext, tmp1.ext and so on until one does not exist. With tmp0.zip
      // and tmp1.zip already present, this returns tmp2.zip.
      path = BASE_DIR.merge("tmp" + counter++ + "." + extension.toString());
    }
    while (BFileSystem.INSTANCE.findFile(path) != null);
    try
    {
      // The file is created at once so that the next caller sees the name as taken.
      BFileSystem.INSTANCE.makeFile(path);
    }
    catch (RuntimeException re)
    {
      re.printStackTrace();
      throw re;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new BajaRuntimeException(e);
    }
    // Only the body is returned, for example "^provisioning/tmp2.zip" as the base is merged, so
    // that a remote side can build a FilePath from it.
    return BString.make(path.getBody());
  }

////////////////////////////////////////////////////////////////
// Backup Logic
////////////////////////////////////////////////////////////////

  /**
   * This method checks each station for backup extensions and submits a backup job for any stations that
   * are enabled.  Returns the ord of the submitted job, or BOrd.NULL if no station is enabled.
   */
  public BOrd doStartBackup(Context context) throws Exception
  {
    BOrd fileOrd = BOrd.NULL;
    BDevice[] niagaraDevices = ((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).getDevices();
    Array devs = new Array(String.class);
    for (int i = 0; i < niagaraDevices.length; i++)
    {
      // Assumes every device in the Niagara network is a BNiagaraStation; any other device type
      // throws ClassCastException.
      BNiagaraStation device = (BNiagaraStation) niagaraDevices[i];
      BBackupStationExt extension = (BBackupStationExt)device.getMixIn(BBackupStationExt.TYPE);
      if (extension != null && extension.getEnabled())
      {
        devs.add(device.getStationName());
      }
    }
    // With no enabled backup extension, no job is submitted and BOrd.NULL is returned.
    if (devs.size() > 0)
    {
      BProvisioningJob job = new BProvisioningJob((String[])devs.trim());
      job.add("backup", new BProvisioningBackupStep());
      // Submitted through the action rather than submitJob, so prepareJob is not called here.
      fileOrd = (BOrd)invoke(submitJobAction, job, context);
    }
    return fileOrd;
  }

////////////////////////////////////////////////////////////////
// Claiming Logic
////////////////////////////////////////////////////////////////

  public ProvisioningRegistry getInstallableRegistry()
  {
    if (installableRegistry == null)
    {
      // Built on first use from the fox session's provisioning channel. This works only when the
      // service is reached through a fox session; locally getSession is not a BFoxSession.
      BProvisioningChannel channel = (BProvisioningChannel)((BFoxSession)getSession()).getConnection().getChannels().get("provisioning", BProvisioningChannel.TYPE);
      installableRegistry = new ProvisioningRegistry(channel);
    }
    return installableRegistry;
  }

////////////////////////////////////////////////////////////////
// Alarm Source Methods
////////////////////////////////////////////////////////////////

  public void newAlert(String msgText, BOrd hyperlinkOrd)
  {
    if (alarmSupport != null)
    {
      try
      {
        // The hyperlink ord is stored as a string facet; a null hyperlinkOrd throws here, and that
        // exception is swallowed below so no alert is raised.
        BFacets f = BFacets.make(new String[] {"msgText", "hyperlinkOrd"},
                    new BString[] {BString.make(msgText), BString.make(hyperlinkOrd.toString())});
        alarmSupport.newAlert(f);

      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   *  This method will ack this alarm in the database.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarm)
  {
    try
    {
      if (alarmSupport != null)
        alarmSupport.ackAlarm(alarm);
    }
    catch (Exception e)
    {
    }
    // Reports TRUE even when there is no alarm support or the ack fails.
    return BBoolean.TRUE;
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  /** Get the icon for this service. */
  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("provisioning.png");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Log log = Log.getLog("provisioning");
  /**
   * The base directory for temporary files; paths returned by makeTempFilePath are merged onto it.
   */
  private static final FilePath BASE_DIR = new FilePath("^provisioning");
  private AlarmSupport    alarmSupport = null;
  private boolean         isProxy = true;
  private ProvisioningRegistry installableRegistry = null;
  private int flags = 0;  
  
  /**
   * -1 forces the first updateStatus to publish.
   */
  private int oldStatus = -1;

}
