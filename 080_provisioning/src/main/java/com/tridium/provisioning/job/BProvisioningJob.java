/*
 * Runs a provisioning job: an ordered set of step children is applied to each listed remote
 * station, and each station's progress is kept as a BJobState entry in the stationState folder,
 * keyed by the escaped station name. Submitting resets the job's state, start time, progress and
 * log, then hands the job to the provisioning service's dispatcher. doRun merges combinable steps
 * and walks the network's devices. It runs every step on each device whose station name is listed,
 * records each step's result, and then completes the job as failed, canceled or successful.
 * Completion saves the job to a log file, which doReadLog, getLogFile and find read once the job
 * is finished or no longer mounted. Cancellation is cooperative: the cancel actions only change
 * states, and steps poll checkCanceled.
 */
package com.tridium.provisioning.job;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BProvisioningService;

import java.io.IOException;

import javax.baja.driver.BDevice;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BFolder;

/**
 * BProvisioningJob is a BJob that takes a series of steps,
 * applying each step to one or more remote stations.
 */
public class BProvisioningJob extends BJob implements ICancelHint
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  /*+ This property contains the state of the job on each of the specified stations. +*/
  public static final Property stationState = newProperty(1, new BFolder(), null);
  
  public BFolder getStationState() { return (BFolder)get(stationState); }
  public void setStationState(BFolder folder) { set(stationState, folder, null); }

////////////////////////////////////////////////////////////////
// Other properties
////////////////////////////////////////////////////////////////
  /*+ This property indicates whether steps that have failed should cause the system to generate an alert +*/
  public static final Property alertOnStepFailure= newProperty(1, true, null);

  public boolean getAlertOnStepFailure() { return getBoolean(alertOnStepFailure); }
  public void setAlertOnStepFailure(boolean alert) { setBoolean(alertOnStepFailure, alert, null); }
 
  /*+ This property indicates whether an alert should be generated when the job completes successfully. +*/
  public static final Property alertOnJobSuccess = newProperty(1, false, null);

  public boolean getAlertOnJobSuccess() { return getBoolean(alertOnJobSuccess); }
  public void setAlertOnJobSuccess(boolean alert) { setBoolean(alertOnJobSuccess, alert, null); }

  /**
   * Keeps its default of "unknown" unless doSubmit is called with a non-null context.
   */
  public static final Property submitUser = newProperty(1, "unknown", null);

  public String getSubmitUser() {
    return getString(submitUser);
  }

  public void setSubmitUser(String user) {
    setString(submitUser, user, null);
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  /*+ This action cancels the job on the station with the specified name. */ 
  public static final Action cancelStation = newAction(4, BString.DEFAULT, null);

  /**
   * The name is passed as given; doCancelStation escapes it when it looks up the station entry.
   */
  public void cancelStation(BString name) { invoke(cancelStation, name, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningJob.class);

  public BProvisioningJob()
  {
  }

  /**
   * Seeds one station entry in the unknown state; escaping lets any station name become a slot
   * name, and getStationNames unescapes it again.
   */
  public BProvisioningJob(String station)
  {
    BFolder stationSlot = getStationState();
    stationSlot.add(SlotPath.escape(station),BJobState.unknown,1);
  }

  public BProvisioningJob(String[] stations)
  {
    for (int i=0; i<stations.length;i++)
    {
      BFolder stationSlot = getStationState();
      stationSlot.add(SlotPath.escape(stations[i]),BJobState.unknown,1);
    }
  }

  /**
   * Looks only at jobs the job service currently holds, matching on the exact start time that
   * doSubmit stamps, so the start time serves as the job's key; returns null when nothing matches.
   */
  public static BProvisioningJob findMounted(BAbsTime time, BObject context)
  {
    // JobService
    BJobService jobs = (BJobService)BOrd.make("service:baja:JobService").get(context);
    jobs.lease(2);

    // walk jobs
    BJob[] jobList = jobs.getJobs();
    for (int i=0; i<jobList.length; ++i)
    {
      if (!(jobList[i] instanceof BProvisioningJob)) continue;
      if (!time.equals(jobList[i].getStartTime())) continue;
      return (BProvisioningJob)jobList[i];
    }

    return null;
  }

  /**
   * Falls back to the saved job log file; any exception from that lookup, including a missing
   * file, yields null.
   */
  public static BProvisioningJob find(BAbsTime time, BObject context)
  {
    BProvisioningJob job = findMounted(time, context);
    if (job != null) return job;
    try
    {
      return BJobLogFile.find(time, context).getJob();
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * Uses the same escaped key the constructors and doRun write under.
   */
  public BJobState getStationState(String stationName)
  {
    return (BJobState)getStationState().get(SlotPath.escape(stationName));
  }

  public void setStationState(String stationName, BJobState state)
  {
    getStationState().set(SlotPath.escape(stationName),state);
  }

  /**
   * Collects only the folder's BJobState-valued properties, so other kinds of slots in the folder
   * are ignored; the Class objects are cached in the static fields the first time they are needed.
   */
  public String[] getStationNames()
  {
    Array a = new Array(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
    SlotCursor c = getStationState().getProperties();
    while (c.next(jobStateClass == null ? (jobStateClass = classForName("javax.baja.job.BJobState")) : jobStateClass))
    {
      String name = SlotPath.unescape(c.property().getName());
      a.add(name);
    }
    return (String[])a.trim();
  }
  
  /**
   * Steps live as direct child properties of the job, and getSteps, getCombinedSteps, prepareJob
   * and getStepRecords find them by type in slot order.
   */
  public void addStep(BProvisioningJobStep step)
  {
    add("step?",step);
  }

  public BProvisioningJobStep[] getSteps()
  {
    // The Array is typed with the step class so that trim yields an array the cast to
    // BProvisioningJobStep[] accepts.
    Array a = new Array(stepClass == null ? (stepClass = classForName("com.tridium.provisioning.job.BProvisioningJobStep")) : stepClass);
    SlotCursor c = getProperties();
    while (c.next(stepClass == null ? (stepClass = classForName("com.tridium.provisioning.job.BProvisioningJobStep")) : stepClass))
    {
      a.add(c.get());
    }
    return (BProvisioningJobStep[])a.trim();
  }

  /**
   * Merges each run of adjacent combinable steps into the first step of the run, which requires
   * both canCombine checks to pass. For steps A, B, C where A accepts B and C, A.combine is called
   * with B and then with C, and the result is [A]. If A rejects B, the result is [A, B], and C is
   * then tried against B.
   */
  protected BProvisioningJobStep[] getCombinedSteps()
  {
    Array a = new Array(stepClass == null ? (stepClass = classForName("com.tridium.provisioning.job.BProvisioningJobStep")) : stepClass);
    BProvisioningJobStep last = null;
    SlotCursor c = getProperties();
    while (c.next(stepClass == null ? (stepClass = classForName("com.tridium.provisioning.job.BProvisioningJobStep")) : stepClass))
    {
      BProvisioningJobStep cur = (BProvisioningJobStep)c.get();
      if ((last != null) &&
          last.canCombine(cur) &&
          cur.canCombine(cur))
      {
        last.combine(cur);
      }
      else
      {
        a.add(cur);
        last = cur;
      }
    }

    return (BProvisioningJobStep[])a.trim();
  }

  /**
   * Looks the service up on every call, so a provisioning service must be registered whenever the
   * job submits or cancels.
   */
  public IJobDispatcher getDispatcher()
  {
    return ((BProvisioningService)Sys.getService(BProvisioningService.TYPE)).getJobQueue();
  }
  
  /**
   * Calls prepareStep on each step in slot order; the first exception stops the loop and
   * propagates to the caller.
   */
  public void prepareJob(BObject context) throws Exception
  {
    SlotCursor c = getProperties();
    while (c.next(stepClass == null ? (stepClass = classForName("com.tridium.provisioning.job.BProvisioningJobStep")) : stepClass)) 
    {
      ((BProvisioningJobStep)c.get()).prepareStep(context);
    }
  }
  
  /**
   * Flattens the record children that makeRecord adds to each step, one per station the step ran
   * on.
   */
  public BStationStepRecord[] getStepRecords()
  {
    Array a = new Array(stepRecordClass == null ? (stepRecordClass = classForName("com.tridium.provisioning.job.BStationStepRecord")) : stepRecordClass);
    SlotCursor c = getProperties();
    while (c.next(stepClass == null ? (stepClass = classForName("com.tridium.provisioning.job.BProvisioningJobStep")) : stepClass))
    {
      SlotCursor subc = ((BProvisioningJobStep)c.get()).getProperties();
      while (subc.next(stepRecordClass == null ? (stepRecordClass = classForName("com.tridium.provisioning.job.BStationStepRecord")) : stepRecordClass))
      {
        a.add(subc.get());
      }
    }
    return (BStationStepRecord[])a.trim();
  }

////////////////////////////////////////////////////////////////
// BJob
////////////////////////////////////////////////////////////////

  public boolean isCanceled()
  {
    // True both while a cancel is pending and after it has finished, so checkCanceled stops steps
    // in either case.
    return (getJobState()==BJobState.canceling || getJobState()==BJobState.canceled);
  }

  /**
   * The start time set here is the key later used by findMounted and by the job summary's lookup.
   */
  public void doSubmit(Context cx)
  {
    if (cx != null)
    {
      setSubmitUser(String.valueOf(cx.getUser()));
    }
    setJobState(BJobState.unknown);
    setStartTime(Clock.time());
    setProgress(-1);
    resetLog();
    
    getDispatcher().dispatch(this, cx);
  }

  /**
   * A running job only moves to canceling, so doRun and the steps stop at their next check.
   * Finished jobs keep their state, and any other state becomes canceled at once. The dispatcher's
   * cancel is called in every case.
   */
  public final void doCancel(Context cx) throws Exception
  {
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
    }
    else if (getJobState()==BJobState.success || getJobState()==BJobState.failed)
    {
      // do nothing
    }
    else
    {
      setJobState(BJobState.canceled);
    }    

    getDispatcher().cancel(this, cx);
  }

  /**
   * Acts only while the whole job is running. A running station goes to canceling, which
   * checkCanceled(String) reports to its steps; a finished station is left alone; a station not
   * yet started becomes canceled, so its first step stops before doing any work.
   */
  public void doCancelStation(BString station, Context cx) throws Exception
  {
    if (getJobState().isRunning())
    {
      BJobState stationState = getStationState(station.toString()); 
      if (stationState.isRunning())
      {
        setStationState(station.toString(), BJobState.canceling);       
      }
      else if (stationState==BJobState.success || stationState==BJobState.failed)
      {
        // do nothing
      }
      else
      {
        setStationState(station.toString(), BJobState.canceled);
      }
    }    
  }

  public void doRun(Context cx)
  {
    BProvisioningService service = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
    BProvisioningJobStep[] steps = getCombinedSteps();
    String[] names = getStationNames();
    // Every device on the network is cast to BNiagaraStation; the order in which stations are
    // processed follows this device list, not the stationState folder.
    BDevice[] stations = ((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).getDevices();

    // Progress is counted in station-step units. With 3 steps and 2 stations, totalSteps is 6, and
    // after 4 completed units progress is 100*4/6 = 66. With no steps or no stations, no progress
    // update inside the loops runs, so there is no division by zero.
    int totalSteps = steps.length*names.length;

    int step=0;
    progress(0);

    boolean failed = false;
    boolean canceled = false;
    BNiagaraStation s;
    BJobState stationState;

    for (int j=0; j<stations.length; ++j)
    {
      s = (BNiagaraStation)stations[j];
      // Once the whole job is canceled this loop never runs, so every remaining device is passed
      // over.
      for (int i=0; i<names.length && !isCanceled(); ++i)
      {
        // Devices whose name is not listed are skipped, and listed names with no matching device
        // keep their seeded state.
        if (s.getStationName().equals(names[i]))
        {
          stationState = BJobState.running;
          getStationState().set(SlotPath.escape(s.getStationName()), stationState);
          log().message("Processing station "+s.getStationName());

          for (int k=0; k<steps.length; k++)
          {
            BStationStepRecord rec = steps[k].run(service,s,cx);

            stationState = rec.getState();
            if (rec.getState() == BJobState.failed)
            {
              stepCompleted(service, rec);
              failed = true;
              // A failure skips the station's remaining steps but still counts them toward
              // progress. With 3 steps and a failure at k=0, step grows by 3, so the station's
              // full share is counted.
              step += (steps.length-k);
              progress(100*step/totalSteps);
              break;
            }
            else if (rec.getState() == BJobState.canceled ||
                     rec.getState() == BJobState.canceling)
            {
              // A record reported as canceling is finalized here as canceled, for both the record
              // and the station entry.
              if (rec.getState() == BJobState.canceling)
              {
                rec.setState(BJobState.canceled);
                stationState = BJobState.canceled;
              }

              stepCompleted(service, rec);

              canceled = true;
              // Progress advances only when just this station was canceled; after a whole-job
              // cancel it is left as is until the final progress(100).
              if (!isCanceled())
              {
                step++;
                progress(100*step/totalSteps);
              }

              break;
            }
            else
            {
              stepCompleted(service,rec);

              step++;
              progress(100*step/totalSteps);
            }
          }

          // The station's final state is the state of the last step that ran.
          getStationState().set(SlotPath.escape(s.getStationName()), stationState);

          // Leaves the names loop after the first match, so each device is processed at most once
          // even if its name is listed twice.
          break;
        }
      }
    }

    progress(100);

    // Only the combined steps get jobComplete, and a failure there is only logged, so each
    // remaining step still gets its call and the job outcome is still set.
    for (int i=0; i<steps.length; ++i)
    {
      try
      {
        steps[i].jobComplete();
      }
      catch(Exception e)
      {
        log().failed("Could not clean up for step", e);
      }
    }

    // A failure takes precedence over a cancel: if one station failed and another was canceled,
    // the job completes as failed.
    if (failed)
    {
      log().failed("Steps failed for one or more stations");
      complete(BJobState.failed);
    }
    else if (canceled || isCanceled())
    {
      log().failed("Job canceled");
      complete(BJobState.canceled);
    }
    else
    {
      success();
    }
  }

  /**
   * Disposal is refused while the job is running or outside a station VM. Otherwise it disposes
   * every step record, deletes the job's log file if one exists, detaches the job from a job
   * service parent and notifies the provisioning service.
   */
  public void doDispose(Context cx)
  {
    if (getJobState().isRunning()) throw new IllegalStateException("Cannot dispose while running");
    if (Sys.getStation() == null) throw new IllegalStateException("Cannot dispose outside of station vm");

    BProvisioningService pService = (BProvisioningService)Sys.getService(BProvisioningService.TYPE); 

    setJobState(BJobState.unknown);

    BStationStepRecord[] records = getStepRecords();

    for (int i=0; i<records.length; i++)
    {
      records[i].dispose();
    }
    try
    {
      // find reports a missing log file by throwing UnresolvedException, which is only traced
      // below.
      BJobLogFile lf = BJobLogFile.find(this, null);
      try
      {    
        Log.getLog("provisioning").trace("Deleting log file "+lf.getFilePath().getBody());
        lf.delete();
      }
      catch (IOException e)
      {
        Log.getLog("provisioning").error("Error deleting log file "+lf.getFilePath(), e);
      }
    }
    catch (UnresolvedException e)
    {
      Log.getLog("provisioning").trace("Log file not found", e);
    }
    
    // Removes the job only when it is mounted directly under the job service.
    if (getParent() != null && getParent() instanceof BJobService)
    {
      ((BComponent)getParent()).remove(this);
    }
    
    pService.notifyDisposed(this);
  }

////////////////////////////////////////////////////////////////
// Other
////////////////////////////////////////////////////////////////

  protected void stepCompleted(BProvisioningService service, BStationStepRecord rec)
  {
    // Saves the step record to its own log file tied to the job's start time. It raises an alert
    // for a failed or canceled step when alertOnStepFailure is set, then clears the record's
    // in-memory log. Any error is only logged, so doRun goes on to the next step.
    try
    {
      BStationStepLogFile lf = BStationStepLogFile.create(rec, getStartTime());

      if(((rec.getState() == BJobState.failed) || (rec.getState() == BJobState.canceled)) && getAlertOnStepFailure()) service.newAlert(rec.getFailureAlarmMessage(), lf.getOrdInSession());
      
      rec.resetLog();
    }
    catch(Exception e)
    {
      Log.getLog("provisioning").error("error persisting job step", e);
    }
  }

  public void complete(BJobState state)
  {
    // After the base completion, the job is saved to a log file that is kept in jobFile for
    // getLogFile. The in-memory log is then cleared, so later reads must come from that file.
    super.complete(state);
    
    try
    {
      jobFile = BJobLogFile.create(this);
      resetLog();
    }
    catch(Exception e)
    {
      Log.getLog("provisioning").error("error persisting job", e);
    }
    
    // The success alert links to the log file that was just created.
    if(getJobState() == BJobState.success && getAlertOnJobSuccess()) ((BProvisioningService)Sys.getService(BProvisioningService.TYPE)).newAlert(getLexicon().getText("ProvisioningJob.successAlarmMessage"), jobFile.getOrdInSession());
  }

  public BString doReadLog()
  { 
    // Once complete, the log comes from the saved file, or is empty when no file is known. Checked
    // exceptions are wrapped in BajaRuntimeException and runtime exceptions are rethrown
    // unchanged.
    if (getJobState().isComplete())
    {
      BJobLogFile file = getLogFile();
      if(file == null)
      {
        return BString.DEFAULT;
      }
      
      try
      {
        return file.getLogContents();
      }
      catch(RuntimeException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    return super.doReadLog();
  }

  public void setLogFile(BJobLogFile file)
  {
    jobFile = file;
  }

  public BJobLogFile getLogFile()
  {
    // The lookup result is cached; if the lookup throws, the cache stays empty and the next call
    // tries again.
    if(jobFile == null) jobFile = BJobLogFile.find(this, null);
    
    return jobFile;
  }

  private BJobLogFile jobFile = null;

  public BIcon getIcon()
  {
    return icon;
  }
  
  /**
   * The JobCancelException thrown here is what BProvisioningJobStep.run catches to mark its record
   * canceled.
   */
  protected void checkCanceled()
  {
    if (isCanceled())
    {
      throw new JobCancelException();
    }
  }

  /**
   * Checks the whole job first, then the given station's own entry, so either kind of cancel stops
   * a step.
   */
  protected synchronized final void checkCanceled(String station)
  {
    checkCanceled();
    BJobState stationState = getStationState(station);
    if (stationState == BJobState.canceling ||
        stationState == BJobState.canceled)
    {
      throw new JobCancelException();
    }
  }

  private static final BIcon icon = BIcon.std("provisioning.png");

  /**
   * A missing class is turned into a NoClassDefFoundError instead of returning null.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Each field is filled the first time an accessor above needs it, with the Class for the name
   * that accessor passes.
   */
  static Class stringClass;
  static Class jobStateClass;
  static Class stepClass;
  static Class stepRecordClass;
}
