package com.tridium.provisioning.job;

import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BTriggerSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A job prototype fired by a trigger schedule. With cleanUp set, it removes itself from its parent
 * once the schedule has no further trigger.
 */
public class BJobTrigger
  extends BJobPrototype
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "submitJob"

  /**
   * Slot for the <code>submitJob</code> action.
   * @see com.tridium.provisioning.job.BJobPrototype#doSubmitJob
   */
  public static final Action submitJob = newAction(4, null);

  //endregion Action "submitJob"

  //region Property "schedule"

  /**
   * Slot for the <code>schedule</code> property.
   * @see com.tridium.provisioning.job.BJobTrigger#getSchedule
   * @see com.tridium.provisioning.job.BJobTrigger#setSchedule
   */
  public static final Property schedule = newProperty(0, new BTriggerSchedule(), null);

  /**
   * Get the <code>schedule</code> property.
   * @see com.tridium.provisioning.job.BJobTrigger#schedule
   */
  public BTriggerSchedule getSchedule() { return (BTriggerSchedule)get(schedule); }

  /**
   * Set the <code>schedule</code> property.
   * @see com.tridium.provisioning.job.BJobTrigger#schedule
   */
  public void setSchedule(BTriggerSchedule v) { set(schedule, v, null); }

  //endregion Property "schedule"

  //region Property "cleanUp"

  /**
   * Slot for the <code>cleanUp</code> property.
   * @see com.tridium.provisioning.job.BJobTrigger#getCleanUp
   * @see com.tridium.provisioning.job.BJobTrigger#setCleanUp
   */
  public static final Property cleanUp = newProperty(0, false, null);

  /**
   * Get the <code>cleanUp</code> property.
   * @see com.tridium.provisioning.job.BJobTrigger#cleanUp
   */
  public boolean getCleanUp() { return getBoolean(cleanUp); }

  /**
   * Set the <code>cleanUp</code> property.
   * @see com.tridium.provisioning.job.BJobTrigger#cleanUp
   */
  public void setCleanUp(boolean v) { setBoolean(cleanUp, v, null); }

  //endregion Property "cleanUp"

  //region Action "checkCleanUp"

  /**
   * Slot for the <code>checkCleanUp</code> action.
   * @see com.tridium.provisioning.job.BJobTrigger#doCheckCleanUp
   */
  public static final Action checkCleanUp = newAction(20, null);

  /**
   * Invoke the <code>checkCleanUp</code> action.
   * @see com.tridium.provisioning.job.BJobTrigger#doCheckCleanUp
   */
  public void checkCleanUp() { invoke(checkCleanUp, null, null); }

  //endregion Action "checkCleanUp"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobTrigger.class);

  //endregion Type

  //region Constructors

  public BJobTrigger() {}

  public BJobTrigger(BProvisioningJob job) { super(job); }

  //endregion Constructors

  //region Action Declare

  public BJobTrigger(BProvisioningJob job, BAbsTime executionTime)
  {
    // Builds a one-shot trigger: a time window from the execution time to 30000 ms later, on that
    // single date. For example, 10:15:00 gives a window of 10:15:00 to 10:15:30.
    this(job);
    BTime schedulerStartTime = BTime.make(executionTime);
    BTime schedulerEndTime = BTime.make(executionTime.add(BRelTime.make(30000L)));
    getSchedule().getTimes().add(new BTimeSchedule(schedulerStartTime, schedulerEndTime));

    BCalendarSchedule dates = getSchedule().getDates();
    BDateSchedule newDateSchedule = new BDateSchedule();
    newDateSchedule.setDay(executionTime.getDay());
    newDateSchedule.setMonth(executionTime.getMonth().getOrdinal());
    newDateSchedule.setYear(executionTime.getYear());
    dates.add("singleExcutionDay", newDateSchedule);

    // A one-shot trigger removes itself after its date has passed.
    setCleanUp(true);
  }

  public void doCheckCleanUp()
  {
    // Removal needs cleanUp set and no future trigger left. The parent must be a BComponent.
    if (getCleanUp() && getSchedule().getNextTrigger().isNull())
      ((BComponent)getParent()).remove(this);
  }

  public void started()
  {
    // Each link is created only if its slot is missing, so a restart does not add duplicate links.
    // trigger drives submitJob and execute drives checkCleanUp.
    if (getSlot("triggerSubmit") == null)
      linkTo("triggerSubmit", getSchedule(), BTriggerSchedule.trigger, submitJob);

    if (getSlot("triggerExecute") == null)
      linkTo("triggerExecute", getSchedule(), BTriggerSchedule.execute, checkCleanUp);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//endregion Action Declare

}
