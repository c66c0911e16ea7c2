package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BControlSchedule is a schedule that drives an output: out is the value
 * the schedule gives now (or in, while in has a valid status), nextTime and
 * nextValue tell when and to what out changes next.  The execute action
 * updates them and, while running, runs again at nextTime.
 */
public abstract class BControlSchedule
  extends BCompositeSchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusBoolean(false), null);
  public BStatusValue getDefaultOutput() { return (BStatusValue)get("defaultOutput"); }
  public void setDefaultOutput(BStatusValue v) { set("defaultOutput", v); }

  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get("facets"); }
  public void setFacets(BFacets v) { set("facets", v); }

  public static final Property out = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(false), null);
  public BStatusValue getOut() { return (BStatusValue)get("out"); }
  public void setOut(BStatusValue v) { set("out", v); }

  public static final Property in = newProperty(Flags.TRANSIENT, new BStatusBoolean(false, BStatus.nullStatus), null);
  public BStatusValue getIn() { return (BStatusValue)get("in"); }
  public void setIn(BStatusValue v) { set("in", v); }

  public static final Property nextTime = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getNextTime() { return (BAbsTime)get("nextTime"); }
  public void setNextTime(BAbsTime v) { set("nextTime", v); }

  public static final Property nextValue = newProperty(Flags.READONLY|Flags.TRANSIENT, new BStatusBoolean(false), null);
  public BStatusValue getNextValue() { return (BStatusValue)get("nextValue"); }
  public void setNextValue(BStatusValue v) { set("nextValue", v); }

  public static final Property outSource = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getOutSource() { return getString(outSource); }
  public void setOutSource(String v) { setString(outSource, v, null); }

  public static final Property lastModified = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastModified() { return (BAbsTime)get(lastModified); }
  public void setLastModified(BAbsTime v) { set(lastModified, v, null); }

  public static final Property cleanupExpiredEvents = newProperty(0, true, null);
  public boolean getCleanupExpiredEvents() { return getBoolean(cleanupExpiredEvents); }
  public void setCleanupExpiredEvents(boolean v) { setBoolean(cleanupExpiredEvents, v, null); }

  /** Update out, nextTime and nextValue for now. */
  public static final Action execute = newAction(Flags.HIDDEN, null);
  public void execute() { invoke(execute, null, null); }

  /** Remove the events that will never be in effect again. */
  public static final Action cleanup = newAction(Flags.HIDDEN, null);
  public void cleanup() { invoke(cleanup, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlSchedule.class);

////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  /**
   * The schedule that gives the output at the time (this schedule itself
   * when none does and the default output applies).
   */
  public abstract BAbstractSchedule getOutputSource(BAbsTime forTime);

  /**
   * The output given by the source (from getOutputSource).
   */
  protected abstract BStatusValue getOutput(BAbstractSchedule source);

  /**
   * Store the next value.
   */
  protected abstract void setNextVal(BStatusValue nextVal);

  /**
   * The output the schedule gives at the time.
   */
  public BStatusValue getOutput(BAbsTime forTime)
  {
    return getOutput(getOutputSource(forTime));
  }

  /**
   * The first time after the time given at which the output differs from
   * the output at that time; null if it never changes.
   */
  public BAbsTime nextChange(BAbsTime time)
  {
    // Events at which the output stays equivalent are skipped, so only real output changes are
    // reported.
    BStatusValue now = getOutput(time);
    BAbsTime t = time;
    // Caps the walk at 10000 events so schedules whose events never change the output end with
    // null instead of looping.
    for (int i = 0; i < 10000; ++i)
    {
      t = nextEvent(t);
      if (t == null) return null;
      if (!getOutput(t).equivalent(now)) return t;
    }
    return null;
  }

  /**
   * Set out from in (while valid) or the schedule's output now, then
   * nextTime and nextValue; while running, execute again at nextTime.
   */
  public void doExecute()
  {
    BAbsTime now = Clock.time();
    BAbstractSchedule src = getOutputSource(now);
    BStatusValue in = getIn();
    // A valid in overrides the schedule; a null status on in hands control back to it.
    BStatusValue value = in.getStatus().isValid() ? in : getOutput(src);
    set("out", value.newCopy());
    // "in" when in overrides, "defaultOutput" when no child gives the output, else the source's
    // slot path, or its name when it has none.
    setOutSource(in.getStatus().isValid() ? "in" : (src == this ? "defaultOutput" : src.getSlotPath() == null ? src.getName() : src.getSlotPath().toString()));
    // Measured from the same now as out, so nextTime and nextValue match what out just became.
    BAbsTime next = nextChange(now);
    set("nextTime", next == null ? BAbsTime.NULL : next);
    // nextValue is left as it was when nothing will change.
    if (next != null) setNextVal((BStatusValue)getOutput(next).newCopy());
    // The old ticket is cancelled first so at most one pending execute exists.
    if (ticket != null) ticket.cancel();
    ticket = null;
    // Stopped schedules compute their outputs but set no timer.
    if (next != null && isRunning()) ticket = Clock.schedule(this, next, execute, null);
  }

  /**
   * Remove the child events that will never be in effect again.
   */
  public void doCleanup()
  {
    BAbstractSchedule[] s = getSchedules();
    // Walks backwards because removing a child while going forward would skip the next one.
    for (int i = s.length; --i >= 0; )
      if (isExpired(s[i])) remove(s[i]);
  }

  /**
   * True when the schedule is not in effect now and never will be again.
   */
  protected boolean isExpired(BAbstractSchedule s)
  {
    BAbsTime now = Clock.time();
    return !s.isEffective(now) && s.nextEvent(now) == null;
  }

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // Cleanup runs before execute, so expired events never feed the first output.
    if (getCleanupExpiredEvents()) doCleanup();
    execute();
  }

  public void stopped() throws Exception
  {
    // Cancels the pending execute so a stopped schedule is not run at nextTime.
    if (ticket != null) ticket.cancel();
    ticket = null;
    super.stopped();
  }

  /**
   * A change of the schedule itself (not of its outputs) stamps
   * lastModified and, while running, executes again.
   */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Decoding and stopped schedules are ignored; started() executes once instead.
    if (cx == Context.decoding || !isRunning()) return;
    String n = p.getName();
    // doExecute writes these slots itself; reacting to them would execute again on every run.
    if (n.equals("out") || n.equals("nextTime") || n.equals("nextValue") || n.equals("outSource") || n.equals("lastModified")) return;
    // A new in value re-executes but does not count as a change of the schedule.
    if (!n.equals("in")) setLastModified(Clock.time());
    execute();
  }

  private Clock.Ticket ticket;
}
