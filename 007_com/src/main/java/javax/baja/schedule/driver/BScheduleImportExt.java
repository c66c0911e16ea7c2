package javax.baja.schedule.driver;

import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BScheduleImportExt imports a BAbstractSchedule from a supervisor
 * via a BDescriptor into its parent schedule.
 *
 */
public abstract class BScheduleImportExt
  extends BDescriptor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "executionTime"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>executionTime</code> property.
   * @see javax.baja.schedule.driver.BScheduleImportExt#getExecutionTime
   * @see javax.baja.schedule.driver.BScheduleImportExt#setExecutionTime
   */
  public static final Property executionTime = newProperty(0, new BTimeTrigger( BManualTriggerMode.make() ), null);

  //region property "supervisorId"

  /**
   * Slot for the <code>supervisorId</code> property.
   * @see javax.baja.schedule.driver.BScheduleImportExt#getSupervisorId
   * @see javax.baja.schedule.driver.BScheduleImportExt#setSupervisorId
   */
  public static final Property supervisorId = newProperty(0, "", null);

  /**
   * Get the <code>supervisorId</code> property.
   * @see javax.baja.schedule.driver.BScheduleImportExt#supervisorId
   */
  public String getSupervisorId() { return getString(supervisorId); }

  /**
   * Set the <code>supervisorId</code> property.
   * @see javax.baja.schedule.driver.BScheduleImportExt#supervisorId
   */
  public void setSupervisorId(String v) { setString(supervisorId, v, null); }

  //endregion property "supervisorId"

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** @return Type for this instance,
    *  always equals Sys.loadType(BScheduleImportExt.class).
    */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleImportExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BScheduleDescriptor
////////////////////////////////////////////////////////////////
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Changing the supervisor id while running triggers an import right away; changes made while
    // decoding or stopped are ignored.
    if (cx != Context.decoding && isRunning())
    {
      if (p == supervisorId) execute();
    }
  }

  /**
   * Execute the import.
   */
  public abstract void doExecute();

////////////////////////////////////////////////////////////////
// BScheduleDescriptor
////////////////////////////////////////////////////////////////

  /**
   * Get the icon.
   */
  public BIcon getIcon() { return icon; }
  
  private static final BIcon icon =
          BIcon.make(BIcon.std("cloud.png"), BIcon.std("badges/import.png"));

////////////////////////////////////////////////////////////////
// BScheduleDescriptor
////////////////////////////////////////////////////////////////

  /**
   * Get the subordinate
   */
  public BAbstractSchedule getSubordinate() { return (BAbstractSchedule)getParent(); }

  /**
   * Import a schedule from the supervisor into the subordinate.
   * @param exportable the schedule to import; it must be of the
   *   same class as the subordinate.
   * @throws IllegalStateException if the classes differ.
   */
  public void importSupervisor(BAbstractSchedule exportable)
  {
    BAbstractSchedule lord = getSubordinate();
    // An exact class match is required, so a subclass of the subordinate's class is rejected as
    // well.
    if (!exportable.getClass().equals(lord.getClass()))
      throw new IllegalStateException(
        "Incompatible Schedules: Import [" +
        exportable.getClass().getName() + "] != " +
        lord.toPathString() + " " +
        "[" + lord.getClass().getName() + "]");
    copyOver(exportable, lord);
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////
  /**
   * Copy over source to dest. The source schedule is expected
   * to be compatible with the destination. This method
   * does a <code>dest.copyFrom(src, null)</code> and then copies
   * the version of the source.
   */
  protected static void copyOver(BAbstractSchedule src, BAbstractSchedule dest)
  {
    // The version is set after copyFrom, so the source's lastModified is what ends up on the
    // destination.
    dest.copyFrom(src, null);
    dest.set("lastModified", BScheduleDeviceExt.getVersionOf(src));
  }

   protected abstract IFuture postExecute(Action action, BValue arg, Context cx);
}
