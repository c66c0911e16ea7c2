package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIntervalHistoryExt records the point's value at a regular interval while the extension is
 * active: the runtime clock calls collect at each multiple of the interval (counted from the
 * epoch, so 15 minutes gives :00, :15, :30, :45), and each sample is stamped with that time.
 */
public abstract class BIntervalHistoryExt
  extends BHistoryExt
{
  /** Slot for the <code>interval</code> property: the time between samples. */
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1),
    BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1)));
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  /** Slot for the <code>collect</code> action: take one sample now. */
  public static final Action collect = newAction(Flags.HIDDEN, null);
  public void collect() { invoke(collect, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalHistoryExt.class);

  protected void initConfig(BHistoryConfig config)
  {
    config.setInterval(BCollectionInterval.make(getInterval()));
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Only an interval change on a running extension is handled here.
    if (p != interval || !isRunning()) return;
    getHistoryConfig().setInterval(BCollectionInterval.make(getInterval()));
    // Rescheduling aligns samples to the new interval; switching from 1 to 15 minutes at 10:07
    // gives the next sample at 10:15.
    if (getActive()) schedule(BAbsTime.make());
  }

  public void stopped()
    throws Exception
  {
    // The ticket is cancelled first, so the clock does not call collect on a stopped extension.
    cancel();
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  protected void activated(BAbsTime start, BAbsTime now, BStatusValue value)
    throws IOException
  {
    schedule(now);
  }

  protected void deactivated(BAbsTime now, BStatusValue value)
    throws IOException
  {
    cancel();
  }

  /** Samples are taken by the clock, not on change of value. */
  public void pointChanged(BAbsTime now, BStatusValue value)
    throws Exception
  {
  }

  /**
   * Take a sample: the point's value stamped with the latest interval boundary.
   */
  public void doCollect()
    throws Exception
  {
    // A clock call after disable or deactivation, or with no parent point, records nothing.
    if (!getEnabled() || !getActive() || getParentPoint() == null) return;
    BStatusValue value = getParentPoint().getStatusValue();
    if (value == null) return;
    // Stamped with the boundary, not the call time: a call at 10:15:00.120 with a 15-minute
    // interval is stamped 10:15:00.000.
    writeRecord(floor(BAbsTime.make()), value);
  }

  private BAbsTime floor(BAbsTime t)
  {
    long iv = getInterval().getMillis();
    // Integer division floors to a multiple of the interval counted from the epoch; 10:07 with 15
    // minutes gives 10:00.
    return BAbsTime.make((t.getMillis() / iv) * iv, t.getTimeZone());
  }

  private void schedule(BAbsTime now)
  {
    // Cancelling first keeps at most one ticket.
    cancel();
    long iv = getInterval().getMillis();
    // The first firing is the next boundary strictly after now; with 15 minutes, 10:07 gives 10:15
    // and exactly 10:15:00.000 gives 10:30.
    BAbsTime first = BAbsTime.make(((now.getMillis() / iv) + 1) * iv, now.getTimeZone());
    ticket = Clock.schedulePeriodically(this, first, getInterval(), collect, null);
  }

  private void cancel()
  {
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
  }

  /**
   * Append a record of the value at the timestamp.
   */
  protected abstract void writeRecord(BAbsTime timestamp, BStatusValue value)
    throws IOException;

  private Clock.Ticket ticket;
}
