package com.tridium.provisioning.job;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BProvisioningChannel;

import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Result of a job step.
 */
public class BJobStepSummary
  extends BStruct
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "jobStartTime"

  /**
   * Slot for the <code>jobStartTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getJobStartTime
   * @see com.tridium.provisioning.job.BJobStepSummary#setJobStartTime
   */
  public static final Property jobStartTime = newProperty(1, BAbsTime.NULL, null);

  /**
   * Get the <code>jobStartTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#jobStartTime
   */
  public BAbsTime getJobStartTime() { return (BAbsTime)get(jobStartTime); }

  /**
   * Set the <code>jobStartTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#jobStartTime
   */
  public void setJobStartTime(BAbsTime v) { set(jobStartTime, v, null); }

  //endregion Property "jobStartTime"

  //region Property "recordType"

  /**
   * Slot for the <code>recordType</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getRecordType
   * @see com.tridium.provisioning.job.BJobStepSummary#setRecordType
   */
  public static final Property recordType = newProperty(1, BTypeSpec.NULL, null);

  /**
   * Get the <code>recordType</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#recordType
   */
  public BTypeSpec getRecordType() { return (BTypeSpec)get(recordType); }

  /**
   * Set the <code>recordType</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#recordType
   */
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  //endregion Property "recordType"

  //region Property "stepType"

  /**
   * Slot for the <code>stepType</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getStepType
   * @see com.tridium.provisioning.job.BJobStepSummary#setStepType
   */
  public static final Property stepType = newProperty(1, BTypeSpec.NULL, null);

  /**
   * Get the <code>stepType</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stepType
   */
  public BTypeSpec getStepType() { return (BTypeSpec)get(stepType); }

  /**
   * Set the <code>stepType</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stepType
   */
  public void setStepType(BTypeSpec v) { set(stepType, v, null); }

  //endregion Property "stepType"

  //region Property "stepDescription"

  /**
   * Slot for the <code>stepDescription</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getStepDescription
   * @see com.tridium.provisioning.job.BJobStepSummary#setStepDescription
   */
  public static final Property stepDescription = newProperty(1, "", null);

  /**
   * Get the <code>stepDescription</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stepDescription
   */
  public String getStepDescription() { return getString(stepDescription); }

  /**
   * Set the <code>stepDescription</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stepDescription
   */
  public void setStepDescription(String v) { setString(stepDescription, v, null); }

  //endregion Property "stepDescription"

  //region Property "stationName"

  /**
   * Slot for the <code>stationName</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getStationName
   * @see com.tridium.provisioning.job.BJobStepSummary#setStationName
   */
  public static final Property stationName = newProperty(1, "", null);

  /**
   * Get the <code>stationName</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stationName
   */
  public String getStationName() { return getString(stationName); }

  /**
   * Set the <code>stationName</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stationName
   */
  public void setStationName(String v) { setString(stationName, v, null); }

  //endregion Property "stationName"

  //region Property "stepState"

  /**
   * Slot for the <code>stepState</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getStepState
   * @see com.tridium.provisioning.job.BJobStepSummary#setStepState
   */
  public static final Property stepState = newProperty(1, BJobState.unknown, null);

  /**
   * Get the <code>stepState</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stepState
   */
  public BJobState getStepState() { return (BJobState)get(stepState); }

  /**
   * Set the <code>stepState</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#stepState
   */
  public void setStepState(BJobState v) { set(stepState, v, null); }

  //endregion Property "stepState"

  //region Property "startTime"

  /**
   * Slot for the <code>startTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getStartTime
   * @see com.tridium.provisioning.job.BJobStepSummary#setStartTime
   */
  public static final Property startTime = newProperty(1, BAbsTime.NULL, null);

  /**
   * Get the <code>startTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#startTime
   */
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }

  /**
   * Set the <code>startTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#startTime
   */
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

  //endregion Property "startTime"

  //region Property "endTime"

  /**
   * Slot for the <code>endTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#getEndTime
   * @see com.tridium.provisioning.job.BJobStepSummary#setEndTime
   */
  public static final Property endTime = newProperty(1, BAbsTime.NULL, null);

  /**
   * Get the <code>endTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#endTime
   */
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  /**
   * Set the <code>endTime</code> property.
   * @see com.tridium.provisioning.job.BJobStepSummary#endTime
   */
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

  //endregion Property "endTime"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStepSummary.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BJobStepSummary() {}

  /**
   * The step type and the job start time come from the caller. Every other field, and the cached
   * record, comes from the record through update.
   */
  public BJobStepSummary(BStationStepRecord stepRecord,
                         BTypeSpec stepType,
                         BAbsTime jobStartTime)
  {
    setStepType(stepType);
    setJobStartTime(jobStartTime);
    update(stepRecord);
  }

  public static ClosableCursor list(BNiagaraStation station)
    throws Exception
  {
    return list(station, null);
  }

  /**
   * Summaries are fetched from the station over its fox session's "provisioning" channel. The
   * one-argument form passes null for stepType.
   */
  public static ClosableCursor list(BNiagaraStation station,
                                    Type stepType)
    throws Exception
  {
    // The cast requires the station's session to be a fox session.
    BFoxSession foxSession = (BFoxSession)BOrd.toSession(station);
    BProvisioningChannel chan = (BProvisioningChannel)foxSession.getConnection().getChannels().get("provisioning", BProvisioningChannel.TYPE);
    return chan.getJobStepSummaries(station.getStationName(), stepType);
  }

  /**
   * Loads the full record lazily from the station step log, keyed by station name, start time and
   * step type. If the log cannot be resolved this returns null, and the cache stays empty so a
   * later call tries again.
   */
  public BStationStepRecord getStepRecord(BObject base)
    throws Exception
  {
    if (stepRecord == null)
      try { stepRecord = BStationStepLogFile.find(getStationName(), getStartTime(), getStepType(), base).getRecord(); } catch(UnresolvedException e) {}
    return stepRecord;
  }

  /**
   * Loads the owning job from its job log, keyed by the job start time. Returns null when that log
   * cannot be resolved, including when the job start time is null.
   */
  public BProvisioningJob getJob(BObject base)
    throws Exception
  {
    if (job == null)
      try { job = BJobLogFile.find(getJobStartTime(), base).getJob(); } catch(UnresolvedException e) { return null; }
    return job;
  }

  public void update(BStationStepRecord stepRecord)
  {
    // recordType is the record's actual type, which is kept separately from the stepType passed in
    // by the caller.
    setRecordType(stepRecord.getType().getTypeSpec());
    setStationName(stepRecord.getStationName());
    setStartTime(stepRecord.getStartTime());
    setStepState(stepRecord.getState());
    setEndTime(stepRecord.getEndTime());
    setStepDescription(stepRecord.getStepDescription());
    this.stepRecord = stepRecord;
  }

  /**
   * These are plain fields, not slots, so they are not part of the struct's encoded value. A
   * decoded summary starts with both null and reloads them on demand.
   */
  private BStationStepRecord stepRecord = null;
  private BProvisioningJob job = null;
}
