/*
 * Holds a snapshot of a job's type, state, start and end times and submitting user, for listing
 * jobs over a remote connection. list fetches the summaries through the provisioning channel of
 * the context's Fox session. updateJob copies the fields from a live job and keeps a reference to
 * it. getJob returns that reference, or resolves the job by its start time through
 * BProvisioningJob.find.
 */
package com.tridium.provisioning.job;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.installable.ClosableCursor;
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
 * BProvisioningJobSummary is a BStruct that represents the basic
 * information about a provisioning job.  It is intended for the use in
 * listing jobs on remote stations.
 */
public class BProvisioningJobSummary extends BStruct
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  /*+ This property holds the job type specification. +*/
  public static final Property jobType = newProperty(1, BTypeSpec.NULL, null);
  
  public BTypeSpec getJobType() { return (BTypeSpec)get(jobType); }
  public void setJobType(BTypeSpec value) { set(jobType, value, null); }
  
  /*+ This property holds the state of the job. +*/
  public static final Property jobState = newProperty(1, BJobState.unknown, null);
  
  public BJobState getJobState() { return (BJobState)get(jobState); }
  public void setJobState(BJobState value) { set(jobState, value, null); }
  
  /*+ This property holds the time that the job started. +*/
  public static final Property startTime = newProperty(1, BAbsTime.NULL, null);
  
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime value) { set(startTime, value, null); }
  
  /*+ This property holds the time that the job ended. +*/
  public static final Property endTime = newProperty(1, BAbsTime.NULL, null);
  
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime value) { set(endTime, value, null); }
  
  /**
   * Uses the same default as the job's own submitUser property.
   */
  public static final Property submitUser = newProperty(1, "unknown", null);

  public String getSubmitUser() {
    return getString(submitUser);
  }

  public void setSubmitUser(String value) {
    setString(submitUser, value, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BProvisioningJobSummary.class);

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////
  public static ClosableCursor list(BObject context) throws Exception
  {
    // Expects the context to resolve to a Fox session whose connection carries a channel named
    // "provisioning" of the provisioning channel type.
    BProvisioningChannel channel = (BProvisioningChannel)((BFoxSession)BOrd.toSession(context)).getConnection().getChannels().get("provisioning", BProvisioningChannel.TYPE);
    return channel.getJobSummaries();
  }

  public BProvisioningJobSummary(BProvisioningJob job) throws UnresolvedException
  {
    updateJob(job);
  }

  public BProvisioningJobSummary()
  {
  }

  /**
   * The copied fields are a snapshot: later changes to the job show up only after updateJob is
   * called again. The reference is a plain field rather than a property, so it is not part of the
   * struct's property values.
   */
  public void updateJob(BProvisioningJob job)
  {
    this.job = job;
    setSubmitUser(job.getSubmitUser());
    setJobType(job.getType().getTypeSpec());
    setJobState(job.getJobState());
    setStartTime(job.getStartTime()); 
    setEndTime(job.getEndTime());
  }
  
  public BProvisioningJob getJob(BObject context) throws Exception
  {
    // The start time acts as the key: find tries the mounted jobs and then the saved log files. A
    // null result is not cached, so the next call searches again.
    if(job == null) job = BProvisioningJob.find(getStartTime(), context);
    
    return job;
  }

  private BProvisioningJob job;
}
