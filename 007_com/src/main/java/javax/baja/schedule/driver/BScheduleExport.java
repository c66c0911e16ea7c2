/*
 * Serves a supervisor schedule, found by resolving supervisorId as an ord, to subordinate
 * importers. getExportableSchedule builds a detached deep copy with schedule references inlined,
 * links stripped and lastModified stamped from the supervisor. post guards the execute action: it
 * is skipped when the descriptor is disabled, not idle, or the supervisor's lastModified already
 * equals subordinateVersion. Otherwise it records the attempt, marks the descriptor pending and
 * hands off to the subclass's postExecute. subordinateVersion is the shared state;
 * BScheduleDeviceExt.processImport sets it when it returns a copy.
 */
package javax.baja.schedule.driver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

/**
 * BScheduleExport exports a supervisor BAbstractSchedule
 * via a BDescriptor.
 *
 */
public abstract class BScheduleExport
  extends BDescriptor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "executionTime"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>executionTime</code> property.
   * @see javax.baja.schedule.driver.BScheduleExport#getExecutionTime
   * @see javax.baja.schedule.driver.BScheduleExport#setExecutionTime
   */
  public static final Property executionTime = newProperty(0, new BTimeTrigger( BIntervalTriggerMode.make(BRelTime.makeMinutes(5)) ), null);

  //region property "supervisorId"

  /**
   * Slot for the <code>supervisorId</code> property.
   * @see javax.baja.schedule.driver.BScheduleExport#getSupervisorId
   * @see javax.baja.schedule.driver.BScheduleExport#setSupervisorId
   */
  public static final Property supervisorId = newProperty(0, "", null);

  /**
   * Get the <code>supervisorId</code> property.
   * @see javax.baja.schedule.driver.BScheduleExport#supervisorId
   */
  public String getSupervisorId() { return getString(supervisorId); }

  /**
   * Set the <code>supervisorId</code> property.
   * @see javax.baja.schedule.driver.BScheduleExport#supervisorId
   */
  public void setSupervisorId(String v) { setString(supervisorId, v, null); }

  //endregion property "supervisorId"

  //region property "subordinateVersion"

  /**
   * Slot for the <code>subordinateVersion</code> property.
   * @see javax.baja.schedule.driver.BScheduleExport#getSubordinateVersion
   * @see javax.baja.schedule.driver.BScheduleExport#setSubordinateVersion
   */
  public static final Property subordinateVersion = newProperty(9, BAbsTime.NULL, null);

  /**
   * Get the <code>subordinateVersion</code> property.
   * @see javax.baja.schedule.driver.BScheduleExport#subordinateVersion
   */
  public BAbsTime getSubordinateVersion() { return (BAbsTime)get(subordinateVersion); }

  /**
   * Set the <code>subordinateVersion</code> property.
   * @see javax.baja.schedule.driver.BScheduleExport#subordinateVersion
   */
  public void setSubordinateVersion(BAbsTime v) { set(subordinateVersion, v, null); }

  //endregion property "subordinateVersion"

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** @return Type for this instance,
    *  always equals Sys.loadType(BScheduleExport.class).
    */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleExport.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BScheduleDescriptor
////////////////////////////////////////////////////////////////
  /**
   * Execute the export.
   */
  public abstract void doExecute();

////////////////////////////////////////////////////////////////
// BScheduleDescriptor
////////////////////////////////////////////////////////////////

  private static final String TRACE_REMOVE_LINK = "driver.export.removeLink";

  /**
   * Get the icon.
   */
  public BIcon getIcon() { return icon; }
  
  private static final BIcon icon =
          BIcon.make(BIcon.std("cloud.png"), BIcon.std("badges/export.png"));

////////////////////////////////////////////////////////////////
// BScheduleDescriptor
////////////////////////////////////////////////////////////////

  /**
   * Get an approximate version of the schedule being exported.
   * @return an approximate version of the schedule being exported
   */
  public BAbstractSchedule getExportableSchedule()
  {
    BAbstractSchedule s = getSupervisor();
    // Deep copy, so inlining references and removing links below never touches the live
    // supervisor.
    BAbstractSchedule exp = (BAbstractSchedule)s.newCopy(true);
    // Inlining comes before cleanLinks so that schedules copied in from references also lose their
    // links.
    inlineRefs(exp);
    cleanLinks(exp);
    // Stamps the supervisor's version onto the copy, so an importer's copyOver records the same
    // version that processImport compares against.
    exp.set("lastModified", BScheduleDeviceExt.getVersionOf(s));
    return exp;
  }

  /**
   * Get the supervisor
   */
  public BAbstractSchedule getSupervisor() 
  {
    try
    {
      // Any resolve failure or wrong type becomes a runtime exception whose message is the
      // supervisor id; processImport records that message as the fault cause.
      return (BAbstractSchedule)BOrd.make(getSupervisorId()).resolve(this).get();
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(getSupervisorId(), e);
    }
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  /**
   * Post.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Only execute is filtered here; every other action goes to the superclass unchanged.
    if (action == execute)
    {
      // Returning null means nothing is queued and no future is returned.
      if (isDisabled()) return null;
      if (getState() != BDescriptorState.idle) return null;

      // If the supervisor cannot be resolved, the exception is swallowed and execution proceeds.
      // The failure then surfaces inside the executed export instead.
      try
      {
        BAbsTime v = BScheduleDeviceExt.getVersionOf(getSupervisor());
        // Example: the supervisor was last modified at time T, and the last import recorded
        // subordinateVersion T. The versions are equal, so post returns null and nothing runs.
        if (v.equals(getSubordinateVersion())) return null;
      }
      catch(Exception e) {}
      setLastAttempt(Clock.time());
      // Moving out of idle makes later execute posts return early until the state goes back to
      // idle.
      setState(BDescriptorState.pending);
      return postExecute(action, arg, cx);
    }
    return super.post(action, arg, cx);
  }

  /**
   * Subclasses queue the actual export here. The state is already pending when this is called, and
   * the returned future goes back to post's caller.
   */
  protected abstract IFuture postExecute(Action action, BValue arg, Context cx);
////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////
  private final void cleanLinks(BComponent item)
  {
    // Recurses through every nested component, removing each link property from the component that
    // holds it.
    SlotCursor c = item.getProperties();
    // Links are collected first and removed after the cursor is exhausted, so the slot list is not
    // changed during iteration.
    List toRemove = new ArrayList();
    while(c.next())
    {
      BValue val = (BValue)c.get();
      if (val instanceof BLink) toRemove.add(val);
      if (val instanceof BComponent) cleanLinks(((BComponent)val));
    }

    for(Iterator it = toRemove.iterator(); it.hasNext();)
    {
      BLink link = (BLink)it.next();
      log.trace(Lexicon.make(BScheduleExport.class).getText(TRACE_REMOVE_LINK,
        new Object[]
        {
          item.getDisplayName(null),
          link.toString(null)
        }));

      item.remove(link.getPropertyInParent());
      Slot target = item.getSlot(link.getTargetSlotName());
      // A frozen target property other than "in" is reset to a fresh copy of its default value, so
      // it drops the value the link had set.
      if (target.isProperty() && target.isFrozen() && !target.getName().equals("in"))
      {
        // if linked slot is frozen, and the slot isn't In, restore its default value.
        Property p = target.asProperty();
        item.set(p, p.getDefaultValue().newCopy());
      }
      // Clears bit 0x8000 on the target slot's flags, whether or not the value was reset.
      item.setFlags(target, item.getFlags(target) & ~0x8000);
    }
  }

  /**
   * Expand all BScheduleReferences inline.
   */
  void inlineRefs(BComponent item)
  {
    SlotCursor c = item.getProperties();
    // Only child properties holding BAbstractSchedule values are visited; a BScheduleReference is
    // one of these.
    while(c.next(BAbstractSchedule.class))
    {
      Property p = (Property)c.property();
      BObject v = (BValue)c.get();
      if (v instanceof BScheduleReference)
      {
        BScheduleReference r = (BScheduleReference)v;
        // Resolves the reference against this descriptor's component space. A null result leaves
        // the reference in place.
        v = r.getRef().get(getComponentSpace());
        if (v != null)
        {
          // The referenced schedule is deep copied, so the exported tree never shares components
          // with the station.
          v = v.asComponent().newCopy(true);
          item.set(p, (BValue)v);
        }
      }
      // Recurses into the inlined copy or the nested schedule, so references at any depth are
      // expanded.
      if (v instanceof BAbstractSchedule)
        inlineRefs(v.asComponent());
    }
  }

   /**
    * Uses the "schedule" log; cleanLinks writes a trace entry for each link it removes.
    */
   static Log log = Log.getLog("schedule");
}
