package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.nd.schedule.BNiagaraScheduleImportExt;

import javax.baja.category.BCategoryMask;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 Tag used for exported schedules.

 */
public final class BScheduleImportTag
    extends BNiagaraExportTag
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot: stationSlotPath
   * Defaults to the schedules slot of the station.
   */
  public static final Property stationSlotPath = newProperty(0, BOrd.make("slot:schedules"), makeStationSlotPathFacets());

  /**
   * Slot: executionTime
   * This is the execution time of the import.
   */
  public static final Property executionTime = newProperty(0, BManualTriggerMode.make(), null);

  /**
   * Get the Execution Time.  This is the execution time of the import.
   */
  public final BTriggerMode getExecutionTime() { return (BTriggerMode)get(executionTime); }

  /**
   * Set the Execution Time.  This is the execution time of the import.
   */
  public final void setExecutionTime(BTriggerMode v) { set(executionTime, v, null); }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BScheduleImportTag()
  {
    // mark stationSlotPath read-only for this tag
    setFlags(stationSlotPath, getFlags(stationSlotPath) | 1);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method returns this items Type */
  public Type getType() { return TYPE; }

  /** This is the Type instance for {@code com.tridium.exporttags.tags.BScheduleImportTag}. */
  public static final Type TYPE;

  static { TYPE = Sys.loadType(BScheduleImportTag.class); }

  /**
   * Validate that the parent for the export tag is legal.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    // Only schedules can carry this tag, since doJoin casts the parent to BAbstractSchedule
    // without checking.
    if (parent instanceof BAbstractSchedule)
      return true;

    return false;
  }

  /**
   * Perform the work of the join method.
   */
  protected void doJoin(BINiagaraStation station, BJob job, Subscriber subscriber, BCategoryMask exportMask, Context cx)
    throws Exception
  {
    // The parent is known to be a schedule because isParentLegal accepts nothing else.
    BAbstractSchedule scheduleToExport = (BAbstractSchedule)getParent();

    subscriber.subscribe(scheduleToExport);

    // The parent folder is subscribed too, so the schedule's place in the station stays loaded
    // during the join.
    subscriber.subscribe(scheduleToExport.getParent().asComponent()); // subscribe our schedule folder

    // The slot path of the exported schedule identifies it; an import schedule matches only if its
    // ext carries this same id.
    String supervisorId = scheduleToExport.getSlotPathOrd().toString();

    IFilter f = new IFilter()
    {
      public final boolean accept(Object o)
      {
        if (o instanceof BAbstractSchedule)
        {
          // An import schedule keeps its import extension in a slot named "ext"; schedules with no
          // such slot, or another kind of ext, are skipped.
          Object o2 = ((BAbstractSchedule)o).get("ext");
          if (o2 != null && o2 instanceof BNiagaraScheduleImportExt)
          {
            BNiagaraScheduleImportExt histExtToCheck = (BNiagaraScheduleImportExt)o2;
            if (histExtToCheck.getSupervisorId().equals(supervisorId))
            {
              return true;
            }
          }
        }
        return false;
      }
    };

    // find existing import schedule
    Object target = findInstance(getTargetParent(), f, scheduleToExport.getType());
    // The result of findInstance is used directly, so it is expected to return a schedule, whether
    // an existing match or a new instance of the same type.
    BAbstractSchedule targetSchedule = (BAbstractSchedule)(target);
    BNiagaraScheduleImportExt scheduleImportExt = (BNiagaraScheduleImportExt)targetSchedule.get("ext");

    // A newly made target schedule may have no ext yet, so one is created here and added below.
    if (scheduleImportExt == null)
      scheduleImportExt = new BNiagaraScheduleImportExt();

    // The supervisor id is written every time so a later join finds this same schedule again
    // through the filter.
    scheduleImportExt.setString(BNiagaraScheduleImportExt.supervisorId,
                                supervisorId,
                                cx);

    scheduleImportExt.getExecutionTime().set(BTimeTrigger.triggerMode,
                                             getExecutionTime().newCopy(),
                                             cx);

    // Only an extension that is not yet parented is added; an existing one is already in the "ext"
    // slot.
    if (scheduleImportExt.getParent() == null)
    {
      // Add import extension to schedule
      targetSchedule.add("ext",
                         scheduleImportExt,
                         cx);
    }

    // A schedule already in the station keeps its name; only a new, unparented one gets a unique
    // name made from the source schedule's name.
    String targetName = targetSchedule.getName();

    if (targetName == null)
      targetName = getUniqueName(getTargetParent(), scheduleToExport.getName());

    updateTargetDisplayName(getTargetParent(), targetName, scheduleToExport);

    addTarget(targetName,
              targetSchedule,
              cx);

    // The import runs right away after the target is in place, instead of waiting for the trigger.
    scheduleImportExt.invoke(BNiagaraScheduleImportExt.execute, null, cx);
  }
}
