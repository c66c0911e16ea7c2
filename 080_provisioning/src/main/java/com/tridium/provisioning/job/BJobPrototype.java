package com.tridium.provisioning.job;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds a template job. Each submitJob runs a fresh copy of it, so the template can be submitted
 * any number of times.
 */
public class BJobPrototype
  extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "jobPrototype"

  /**
   * Slot for the <code>jobPrototype</code> property.
   * @see com.tridium.provisioning.job.BJobPrototype#getJobPrototype
   * @see com.tridium.provisioning.job.BJobPrototype#setJobPrototype
   */
  public static final Property jobPrototype = newProperty(0, new BProvisioningJob(), null);

  /**
   * Get the <code>jobPrototype</code> property.
   * @see com.tridium.provisioning.job.BJobPrototype#jobPrototype
   */
  public BProvisioningJob getJobPrototype() { return (BProvisioningJob)get(jobPrototype); }

  /**
   * Set the <code>jobPrototype</code> property.
   * @see com.tridium.provisioning.job.BJobPrototype#jobPrototype
   */
  public void setJobPrototype(BProvisioningJob v) { set(jobPrototype, v, null); }

  //endregion Property "jobPrototype"

  //region Action "submitJob"

  /**
   * Slot for the <code>submitJob</code> action.
   * @see com.tridium.provisioning.job.BJobPrototype#doSubmitJob
   */
  public static final Action submitJob = newAction(0, null);

  /**
   * Invoke the <code>submitJob</code> action.
   * @see com.tridium.provisioning.job.BJobPrototype#doSubmitJob
   */
  public void submitJob() { invoke(submitJob, null, null); }

  //endregion Action "submitJob"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobPrototype.class);

  //endregion Type

  //region Constructors

  public BJobPrototype() {}

  public BJobPrototype(BProvisioningJob job) { setJobPrototype(job); }

  //endregion Constructors

  //region Action Declare

  public void doSubmitJob()
    throws Exception
  {
    // A copy is submitted so the template itself never enters a running state, and each submission
    // is its own job.
    BProvisioningJob job = (BProvisioningJob)getJobPrototype().newCopy();
    job.submit(null);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//endregion Action Declare

}
