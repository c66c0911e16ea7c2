package javax.baja.schedule.driver;

import com.tridium.util.ComponentTreeCursor;

import javax.baja.collection.BITable;
import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BScheduleDeviceExt is the base type for schedule import/export
 * device implementations.
 *
 */
public abstract class BScheduleDeviceExt
  extends BDescriptorDeviceExt
{
  /*-
  class BScheduleDeviceExt
  {
    properties
    {
      subscribeWindow: BRelTime
        default {[BRelTime.DAY]}
    }

    actions
    {
      subscribe()
    }
  }
  -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "subscribeWindow"

  /**
   * Slot for the <code>subscribeWindow</code> property.
   * @see javax.baja.schedule.driver.BScheduleDeviceExt#getSubscribeWindow
   * @see javax.baja.schedule.driver.BScheduleDeviceExt#setSubscribeWindow
   */
  public static final Property subscribeWindow = newProperty(0, BRelTime.DAY, null);

  /**
   * Get the <code>subscribeWindow</code> property.
   * @see javax.baja.schedule.driver.BScheduleDeviceExt#subscribeWindow
   */
  public BRelTime getSubscribeWindow() { return (BRelTime)get(subscribeWindow); }

  /**
   * Set the <code>subscribeWindow</code> property.
   * @see javax.baja.schedule.driver.BScheduleDeviceExt#subscribeWindow
   */
  public void setSubscribeWindow(BRelTime v) { set(subscribeWindow, v, null); }

  //endregion Property "subscribeWindow"

  //region Action "subscribe"

  /**
   * Slot for the <code>subscribe</code> action.
   * @see javax.baja.schedule.driver.BScheduleDeviceExt#subscribe()
   */
  public static final Action subscribe = newAction(20, null);

  /**
   * Invoke the <code>subscribe</code> action.
   * @see javax.baja.schedule.driver.BScheduleDeviceExt#subscribe
   */
  public void subscribe() { invoke(subscribe, null, null); }

  //endregion Action "subscribe"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleDeviceExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BScheduleDeviceExt()
  {
  }

  /**
   * @return an icon with a merged look emphasizing the schedule.
   */
  public final BIcon getIcon() { return icon; }

  private static final BIcon icon =
          BIcon.make(BIcon.std("schedule.png"), BIcon.std("badges/add.png"));

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  /**
   * Get the version of a schedule. The version is used to
   * determine if two schedules are different.
   */
  public static BAbsTime getVersionOf(BAbstractSchedule s)
  {
    return (BAbsTime)s.get("lastModified");
  }


///////////////////////////////////////
// Make
///////////////////////////////////////

  /**
   * Makes and BScheduleExport for the specified source id.
   */
  public abstract BScheduleExport makeExport(String sourceId);

  /**
   * Make a BScheduleImportExt.
   */
  public abstract BScheduleImportExt makeImportExt();

////////////////////////////////////////////////////////////////
// BScheduleDeviceExt overrides
////////////////////////////////////////////////////////////////

  /**
   * When a schedule with an import ext is added while running,
   * flag its slot and trigger a subscribe.
   */
  public void added(final Property property, Context context)
  {
    super.added(property, context);
    // Decoding means the component is being loaded rather than added by a user, and a stopped
    // extension must not subscribe, so both cases stop after the base handling.
    if (context == Context.decoding || !isRunning()) return;

    BValue value = get(property);
    if (value instanceof BAbstractSchedule)
    {
      // Only schedules that already carry an import ext get the flag bit set; a slot that is
      // already readonly keeps its flags unchanged.
      if (getExt((BAbstractSchedule)value) != null && !Flags.isReadonly(this, property))
      {
        // the flags are updated on a separate thread, outside the add callback
        new Thread()
        {
          public void run()
          {
            // This ORs bit 1 into the existing flags, so any other flags already on the slot are
            // kept.
            BScheduleDeviceExt.this.setFlags(property,
              BScheduleDeviceExt.this.getFlags(property) | 1);
          }
        }.start();
      }
      // Any schedule added while running triggers a subscribe, even one without an import ext.
      subscribe();
    }
  }

  public BAbsTime processExport(String supervisorId,
                                BAbstractSchedule exportable)
    throws Exception
  {
    // A supervisor id with no matching import ext anywhere under this extension is rejected before
    // anything is copied.
    BScheduleImportExt ext = getExt(supervisorId);
    if (ext == null)
      throw new IllegalArgumentException(
        "Subordinate schedule not found for supervisor id: " + supervisorId);

    ext.importSupervisor(exportable);
    ext.setLastSuccess(Clock.time());
    // The returned version is the subordinate's lastModified after the import, which copyOver set
    // to the exportable's version.
    return getVersionOf(ext.getSubordinate());
  }

  /**
   * Process an import request
   */
  public BAbstractSchedule processImport(String sourceId, BAbsTime version)
    throws Exception
  {
    BScheduleExport exp = getDescriptor(sourceId);
    try
    {
      BAbstractSchedule s = exp.getSupervisor();
      exp.setLastSuccess(Clock.time());
      exp.updateStatus();
      BAbsTime lm = getVersionOf(s);
      // A matching version means the caller is up to date, so null means "no change" rather than
      // "no schedule".
      if (lm.equals(version)) return null;

      // The version is recorded before the copy is built, so a later request with the same version
      // returns null.
      exp.setSubordinateVersion(lm);
      return exp.getExportableSchedule();
    }
    catch(Exception e)
    {
      String msg = e.getMessage();
      // Exceptions may carry no message; a fixed text is used so the fault cause is never set to
      // null.
      if(msg == null) msg = "Could not determine fault cause";
      exp.setLastFailure(Clock.time());
      exp.setFaultCause(msg);
      exp.updateStatus();
      // The export's failure is recorded first, then the same exception is rethrown so the caller
      // still sees it.
      throw e;
    }
  }

  /**
   * Process a learn request. This will find all schedules
   * that are not nested within another schedule.
   */
  public final BITable processLearn()
  {
    // The query lists only top-level schedules: one whose parent is itself a schedule is nested
    // and left out.
    BOrd bql = BOrd.make(getComponentSpace().getAbsoluteOrd(),
                         "station:|slot:/|bql: "+
                         "select name,slotPathOrd,type from schedule:AbstractSchedule "+
                         "where (parent.type != schedule:AbstractSchedule)");
    BITable t = (BITable)bql.resolve().get();
    return t;
  }

  /**
   * Started.
   */
  public void started()
    throws Exception
  {
    super.started();
    // doSubscribe compares each import's last trigger with this time, so it must be set before the
    // subscribe is scheduled.
    started = Clock.time();

    SlotCursor c = getProperties();
    while(c.next(BAbstractSchedule.class))
    {
      BScheduleImportExt ext = getExt((BAbstractSchedule)c.get());
      if (ext != null)
      {
        Property p = (Property)c.property();
        // This marks imported schedule slots the same way added() does, but synchronously at
        // start.
        if (!Flags.isReadonly(this, p)) setFlags(p, getFlags(p) | 1);
      }
    }
    // Subscribe is not run immediately; it is delayed by a random amount within the subscribe
    // window.
    scheduleSubscribe();
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Time at which this extension was started.
   */
  private BAbsTime started = BAbsTime.NULL;

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  protected BScheduleExport getDescriptor(String supId)
    throws Exception
  {
    ComponentTreeCursor c = new ComponentTreeCursor(this, null);
    while(c.next(BScheduleExport.class))
    {
      BScheduleExport ext = (BScheduleExport)c.get();
      // This reuses an existing export for the supervisor id, so repeated requests do not add
      // duplicates.
      if (supId.equals(ext.getSupervisorId())) return ext;
    }
    // Throws if the id does not resolve to a schedule; the cast also fails for a non-schedule
    // target.
    Object oop = BOrd.make(supId).resolve(this).get();
    BAbstractSchedule sp = (BAbstractSchedule)oop;
    String name = sp.getName() + "Export";
    String valid = name;
    int i=0;
    while(get(valid) != null) valid = name + ++i;

    BScheduleExport ext = makeExport(supId);
    add(valid, ext);
    return ext;
  }

  /**
   * Resolve a BScheduleImportExt via the supervisor id.
   */
  protected BScheduleImportExt getExt(String supId)
  {
    // The whole component tree below this extension is walked and the first match wins; returns
    // null when nothing matches.
    ComponentTreeCursor c = new ComponentTreeCursor(this, null);
    while(c.next(BScheduleImportExt.class))
    {
      BScheduleImportExt ext = (BScheduleImportExt)c.get();
      if (supId.equals(ext.getSupervisorId())) return ext;
    }

    return null;
  }

  private final void scheduleSubscribe()
  {
    long win = getSubscribeWindow().getMillis();
    // A zero window turns off the startup subscribe entirely.
    if (win == 0L) return;
    // This spreads the subscribes from many devices over the window, e.g. a 1 day window gives a
    // delay between 0 and 24 hours.
    BRelTime r = BRelTime.make((long)(win * Math.random()));
    Clock.schedule(this, r, subscribe, null);
  }

  public final void doSubscribe()
  {
    ComponentTreeCursor cur = new ComponentTreeCursor(this, null);
    while(cur.next(BScheduleImportExt.class))
    {
      BScheduleImportExt ext = (BScheduleImportExt)cur.get();
      BAbsTime last = ext.getExecutionTime().getLastTrigger();
      // Stopped import exts are skipped even if they are stale.
      if (!ext.isRunning()) continue;
      // Only imports whose last trigger came before this extension started are run, so ones that
      // already ran since startup are not repeated.
      if (started.isAfter(last)) ext.execute();
    }
  }

  /**
   * Get the BScheduleImportExt of a schedule, if it has one.
   */
  public static final BScheduleImportExt getExt(BAbstractSchedule schedule)
  {
    // A slot named "ext" takes precedence; otherwise the first import ext property found is used.
    BValue ext = schedule.get("ext");
    if (ext != null) return (BScheduleImportExt)ext;

    SlotCursor c = schedule.getProperties();
    while(c.next(BScheduleImportExt.class))
    {
      return (BScheduleImportExt)c.get();
    }
    return null;
  }
}
