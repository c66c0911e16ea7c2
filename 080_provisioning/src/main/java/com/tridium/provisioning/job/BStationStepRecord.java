/*
 * Holds the outcome of one provisioning step on one station as a component: station name, step
 * type, description, state, and start and end times. It also carries three transient references:
 * the running step, an in-memory JobLog and the saved log file. Each logging method writes the
 * entry to this record's log and then to the owning job's log. The status methods set a final
 * state and an end time. The actions cancel the station in the job, read the log text from memory
 * or from the saved file, and delete that file. Records built with a station and a step have a log
 * and a job, while records built with no arguments have neither.
 */
package com.tridium.provisioning.job;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.io.IOException;

import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.log.Log;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/*
 class that extends BComponent to encapsulate the result of a provisioning step.
 */
public class BStationStepRecord
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioning.job.BStationStepRecord(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "stationName"
////////////////////////////////////////////////////////////////
  
  /*
  the name of the foxStation
  */
  public static final Property stationName = newProperty(1, "", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

////////////////////////////////////////////////////////////////
// Property "stepType"
////////////////////////////////////////////////////////////////
  
  /*
  Type of step that was applied.
  */
  public static final Property stepType = newProperty(1, BTypeSpec.NULL, null);
  public BTypeSpec getStepType() { return (BTypeSpec)get(stepType); }
  public void setStepType(BTypeSpec v) { set(stepType, v, null); }

////////////////////////////////////////////////////////////////
// Property "stepDescription"
////////////////////////////////////////////////////////////////
  
  /*
  Description of the step.
  */
  public static final Property stepDescription = newProperty(1, "", null);
  public String getStepDescription() { return getString(stepDescription); }
  public void setStepDescription(String v) { setString(stepDescription, v, null); }

////////////////////////////////////////////////////////////////
// Property "state"
////////////////////////////////////////////////////////////////
  
  /*
  Summary of the current state
  */
  public static final Property state = newProperty(1, BJobState.running, null);
  public BJobState getState() { return (BJobState)get(state); }
  public void setState(BJobState v) { set(state, v, null); }

////////////////////////////////////////////////////////////////
// Property "startTime"
////////////////////////////////////////////////////////////////
  
  /*
  time the step started
  */
  public static final Property startTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "endTime"
////////////////////////////////////////////////////////////////
  
  /*
  time the step finished
  */
  public static final Property endTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

////////////////////////////////////////////////////////////////
// Action "readLog"
////////////////////////////////////////////////////////////////
  
  public static final Action readLog = newAction(0, null);
  public BString readLog() { return (BString)invoke(readLog, null, null); }

////////////////////////////////////////////////////////////////
// Action "cancel"
////////////////////////////////////////////////////////////////
  
  public static final Action cancel = newAction(4, null);
  public void cancel() { invoke(cancel, null, null); }

////////////////////////////////////////////////////////////////
// Action "dispose"
////////////////////////////////////////////////////////////////
  
  /*
  delete my corresponding log file from disk
  */
  public static final Action dispose = newAction(4, null);
  public void dispose() { invoke(dispose, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationStepRecord.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // //////////////////////////////////////////////////////////////
  // Fields
  // //////////////////////////////////////////////////////////////

  private BProvisioningJobStep        step = null;

  /**
   * Null for records built with no arguments or after resetLog; doReadLog then falls back to the
   * saved file.
   */
  private JobLog                      log = null;

  /**
   * Set by the log file's parse, or looked up lazily by getLogFile.
   */
  private BStationStepLogFile         logFile = null;

  // //////////////////////////////////////////////////////////////
  // Station related
  // //////////////////////////////////////////////////////////////

  public void setStation(BNiagaraStation station)
  {
    // Only the name is stored; getStation finds the station object again on each call.
    setStationName(station.getStationName());
  }

  public BNiagaraStation getStation()
  {
    // Scans the Niagara network's devices in order, casting each to BNiagaraStation, and returns
    // the first whose station name matches; it returns null when none matches.
    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

    BDevice[] devices = network.getDevices();

    for (int i = 0; i < devices.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation)devices[i];

      if (station.getStationName().equals(getStationName()))
      {
        return station;
      }
    }

    return null;
  }

  // //////////////////////////////////////////////////////////////
  // Step related
  // //////////////////////////////////////////////////////////////

  public BProvisioningJobStep getStep() { return step; }

  /**
   * Null when the record was not built with a step, so callers that go through getJob need a
   * record built with a station and a step.
   */
  public BProvisioningJob getJob() { return (step == null) ? null : step.getJob(); }

  // //////////////////////////////////////////////////////////////
  // Job related
  // //////////////////////////////////////////////////////////////

  public void doCancel()
  {
    // A running step moves to canceling. Any other state except success or failed moves to
    // canceled, including a record already canceled, which takes this branch again. Success and
    // failed are left as they are. Both changing branches ask the job to cancel this station by
    // name.
    BJobState state = getState();

    if (state.isRunning())
    {
      setState(BJobState.canceling);
      getJob().cancelStation(BString.make(getStationName()));
    }
    else if ((state != BJobState.success) && (state != BJobState.failed))
    {
      setState(BJobState.canceled);
      getJob().cancelStation(BString.make(getStationName()));
    }
  }

  public void doDispose()
  {
    // File deletion is only allowed inside a station VM.
    if (Sys.getStation() == null) throw new IllegalStateException("Cannot dispose outside of station vm");

    try
    {
      // The file is found from this record's name, start time and step type with no base context.
      // A failed lookup lands in the outer catch, and a failed delete is logged by the inner
      // catch.
      BStationStepLogFile file = BStationStepLogFile.find(this,null);

      try
      {
        Log.getLog("provisioning").trace("Deleting log file " + file.getFilePath().getBody());

        file.delete();

      }
      catch (IOException e)
      {
        Log.getLog("provisioning").error("Error deleting log file " + file.getFilePath().getBody(),e);
      }
    }
    catch (UnresolvedException e)
    {
      e.printStackTrace();
      Log.getLog("provisioning").trace("Log file not found",e);
    }
  }

  // //////////////////////////////////////////////////////////////
  // Status related
  // //////////////////////////////////////////////////////////////

  public void success()
  {
    // Writes a success message to both logs before the state becomes final.
    success("Step successfully completed for " + getStationName());

    complete(BJobState.success);
  }

  public void failed(Throwable cause)
  {
    failed("Step \"" + getStepDescription() + "\" failed for " + getStationName(),cause);

    complete(BJobState.failed);
  }

  public void canceled()
  {
    complete(BJobState.canceled);
  }

  public void complete(BJobState state)
  {
    // Only final states are accepted; passing running, for example, throws
    // IllegalArgumentException and leaves state and end time unchanged.
    if (!state.isComplete())
    {
      throw new IllegalArgumentException("Cannot complete as " + state);
    }

    setState(state);

    // The end time is taken from Clock.time() at the moment the state is set.
    setEndTime(Clock.time());
  }

  // //////////////////////////////////////////////////////////////
  // Logging related
  // //////////////////////////////////////////////////////////////

  public void setLogFile(BStationStepLogFile logFile) { this.logFile = logFile; }

  public BStationStepLogFile getLogFile()
  {
    // Looks the file up once on first call and caches it; the result can still be null if nothing
    // resolves.
    if (logFile == null) logFile = BStationStepLogFile.find(this,null);

    return logFile;
  }

  public void start(String message)
  {
    // Each logging method writes to this record's log first and then to the job's log, so it needs
    // both a non-null log and a non-null job.
    log.start(message);
    getJob().log().start(message);
  }

  public void endSuccess(String message)
  {
    log.endSuccess(message);
    getJob().log().endSuccess(message);
  }

  public void endSuccess()
  {
    log.endSuccess();
    getJob().log().endSuccess();
  }

  public void endFailed(String message, Throwable cause)
  {
    log.endFailed(message,cause);
    getJob().log().endFailed(message,cause);
  }

  public void endFailed(Throwable cause)
  {
    log.endFailed(cause);
    getJob().log().endFailed(cause);
  }

  public void endFailed(String message)
  {
    log.endFailed(message);
    getJob().log().endFailed(message);
  }

  public void end(int id, String message, Throwable cause)
  {
    log.end(id,message,cause);
    getJob().log().end(id,message,cause);
  }

  public void message(String message)
  {
    log.message(message);
    getJob().log().message(message);
  }

  public void success(String message)
  {
    log.success(message);
    getJob().log().success(message);
  }

  public void failed(String message, Throwable cause)
  {
    log.failed(message,cause);
    getJob().log().failed(message,cause);
  }

  public void failed(String message)
  {
    log.failed(message);
    getJob().log().failed(message);
  }

  public void add(JobLogItem item)
  {
    log.add(item);
    getJob().log().add(item);
  }

  public JobLog log() { return log; }

  /**
   * After this, doReadLog reads from the saved file, and the logging methods can no longer be
   * used.
   */
  public void resetLog() { log = null; }

  /*
  action method to read the logfile from disk if necessary
  */
  public BString doReadLog()
  {
    // The in-memory log is used when present, because it holds the current entries; the file only
    // holds what create last wrote.
    if (log == null)
    {
      BStationStepLogFile logFile = getLogFile();

      if (logFile == null)
      {
        // With no saved file, the result is an empty string.
        return BString.DEFAULT;
      }
      else
      {
        // Runtime exceptions pass through unchanged, and checked exceptions from decoding are
        // wrapped in BajaRuntimeException.
        try
        {
          return logFile.getLogContents();
        }
        catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new BajaRuntimeException(); }
      }
    }
    else
    {
      return BString.make(log.encode());
    }
  }

  // //////////////////////////////////////////////////////////////
  // Alarm related
  // //////////////////////////////////////////////////////////////

  public String getFailureAlarmMessage()
  {
    // Walks the log from the newest item back and returns the text of the first item whose id is 4
    // or 2. For ids [0, 4, 1, 2] it returns the last item (id 2). With no match, or an empty log,
    // it returns "". The log must not be null.
    for (int i = log.size(); i > 0; i--)
    {
      JobLogItem item = log.getItem(i - 1);

      if ((item.getId() == 4) || (item.getId() == 2))
      {
        return item.toString();
      }
    }

    return "";
  }

  // //////////////////////////////////////////////////////////////
  // Constructors
  // //////////////////////////////////////////////////////////////

  public BStationStepRecord()
  {
  }

  /**
   * The only constructor that sets the step and creates the JobLog; the start time is the moment
   * of construction.
   */
  public BStationStepRecord(BNiagaraStation station, BProvisioningJobStep step)
  {
    setStation(station);
    // The step's runtime type becomes the step type, which also names the log file's directory.
    setStepType(step.getType().getTypeSpec());
    setStartTime(BAbsTime.now());
    setStepDescription(step.toString(null));
    this.step = step;
    log = new JobLog();
  }

  // //////////////////////////////////////////////////////////////
  // Static Variables
  // //////////////////////////////////////////////////////////////

}
