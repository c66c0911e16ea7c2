/*
 * Base for a provisioning step, which is a child of a job and is run once for each station. run
 * adds a record child named after the escaped station, checks for cancellation, and delegates to
 * the subclass's doRun. It then maps the outcome onto the record: success if the record is still
 * running, canceled on JobCancelException, failed on any other throwable. prepareStep and
 * jobComplete do nothing by default, and the default canCombine means steps are never merged.
 */
package com.tridium.provisioning.job;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BProvisioningService;

import javax.baja.job.JobCancelException;
import javax.baja.naming.SlotPath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BProvisioningJobStep represent the base class of a step that is
 * applied to a remote station.  Each step is responsible for
 * creating a step record that stores status information.
 */
public abstract class BProvisioningJobStep extends BComponent implements ICancelHint
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  /*+ This property holds the factory type spec for this step. +*/
  public static final Property factoryType = newProperty(1, BTypeSpec.NULL, null);
  
  public BTypeSpec getFactoryType() { return (BTypeSpec)get(factoryType); }
  public void setFactoryType(BTypeSpec value) { set(factoryType, value, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BProvisioningJobStep.class);

  public BProvisioningJobStep()
  {
  }
  
  public void prepareStep(BObject context) throws Exception
  {
  }
  
  protected BStationStepRecord makeRecord(BNiagaraStation currentStation)
  {
    // The record is stored under the escaped station name, which is where the job's getStepRecords
    // finds it.
    BStationStepRecord rec = new BStationStepRecord(currentStation, this);
    add(SlotPath.escape(currentStation.getStationName()), rec, 4);
    return rec;
  }

  /**
   * This method is final, so every subclass gets the same mapping from outcome to record state.
   */
  public final BStationStepRecord run(BProvisioningService service, BNiagaraStation currentStation, Context cx)
  {
    BStationStepRecord record = null;

    try
    {
      record = makeRecord(currentStation);

      checkCanceled(currentStation);

      doRun(service,record,currentStation,cx);

      // A subclass may set the record's final state itself; only a record left running is marked
      // successful here.
      if (record.getState().isRunning())
      {
        record.success();
      }
    }
    catch(JobCancelException e)
    {
      if (record != null)
      {
        record.canceled();
      }
    }
    catch(Throwable e)
    {
      if (record != null)
      {
        record.failed(e);
      }
    }

    return record;
  }

  protected abstract void doRun(BProvisioningService service, BStationStepRecord record, BNiagaraStation station, Context cx) throws Exception;

  public void jobComplete()
  {
  }

  /**
   * The default false means getCombinedSteps never merges base steps.
   */
  public boolean canCombine(BProvisioningJobStep cur)
  {
    return false;
  }

  public void combine(BProvisioningJobStep last)
  {
    // Callers reach combine only after canCombine has approved the merge, so the default throws.
    throw new IllegalStateException();
  }

  public boolean isCanceled()
  {
    return getJob().isCanceled();
  }

  protected BProvisioningJob getJob()
  {
    // The cast holds because isParentLegal admits only a BProvisioningJob as parent.
    return (BProvisioningJob)getParent();
  } 

  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BProvisioningJob);
  }
   
////////////////////////////////////////////////////////////////
// Internal
////////////////////////////////////////////////////////////////
  protected void checkCanceled(BNiagaraStation station)
  {
    // Delegates to the job, which checks the whole job's cancel state before the station's own
    // state.
    getJob().checkCanceled(station.getStationName());
  }
  
}
