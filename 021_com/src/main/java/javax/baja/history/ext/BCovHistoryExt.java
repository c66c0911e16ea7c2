package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCovHistoryExt records the point's value on every change of value while the extension is
 * active: once when it becomes active, then each time the value or status changes (as
 * isChange decides). Its history is irregular. Activation (on the clock's thread) and changes
 * (on the point's) are serialized, so a value is never recorded twice.
 */
public abstract class BCovHistoryExt
  extends BHistoryExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCovHistoryExt.class);

  /** A change-of-value history has no regular interval. */
  protected void initConfig(BHistoryConfig config)
  {
    config.setInterval(BCollectionInterval.IRREGULAR);
  }

  protected synchronized void activated(BAbsTime start, BAbsTime now, BStatusValue value)
    throws IOException
  {
    // The first value after activation is always recorded, whatever was recorded before.
    record(now, value);
  }

  protected synchronized void deactivated(BAbsTime now, BStatusValue value)
    throws IOException
  {
    // Cleared so the first change after the next activation is recorded even if it equals the old
    // value.
    lastValue = null;
  }

  public synchronized void pointChanged(BAbsTime now, BStatusValue value)
    throws Exception
  {
    // With no value recorded yet, any change is recorded.
    if (lastValue == null || isChange(lastValue, value)) record(now, value);
  }

  private void record(BAbsTime now, BStatusValue value)
    throws IOException
  {
    // A null value records nothing and leaves lastValue as it was.
    if (value == null) return;
    writeRecord(now, value);
    // Set only after writeRecord returns, so a failed write leaves the comparison base unchanged.
    lastValue = (BStatusValue)value.newCopy(true);
  }

  /**
   * True when the new value differs enough from the last recorded one to be recorded.
   */
  protected boolean isChange(BStatusValue oldValue, BStatusValue newValue)
  {
    // Subclasses may override this to record only larger changes.
    return !oldValue.equivalent(newValue);
  }

  /**
   * Append a record of the value at the timestamp.
   */
  protected abstract void writeRecord(BAbsTime timestamp, BStatusValue value)
    throws IOException;

  private BStatusValue lastValue;
}
