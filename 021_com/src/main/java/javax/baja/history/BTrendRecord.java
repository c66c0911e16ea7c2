package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendRecord is a history record of a sampled value: after the timestamp it stores one byte
 * of trend flags, the status bits as an int, and then the value that the subclass writes.
 */
public abstract class BTrendRecord
  extends BHistoryRecord
{
  /** Slot for the <code>trendFlags</code> property. */
  public static final Property trendFlags = newProperty(0, BTrendFlags.DEFAULT, null);

  public BTrendFlags getTrendFlags() { return (BTrendFlags)get(trendFlags); }
  public void setTrendFlags(BTrendFlags v) { set(trendFlags, v, null); }

  /** Slot for the <code>status</code> property. */
  public static final Property status = newProperty(0, BStatus.ok, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendRecord.class);

  public BTrendRecord()
  {
  }

  /**
   * Trend flags stay DEFAULT; only the status is set here.
   */
  public BTrendRecord(BAbsTime timestamp, BStatus status)
  {
    super(timestamp);
    setStatus(status);
  }

  /**
   * Final, so subclasses keep this header layout and add only their value; the read order must
   * match doWrite.
   */
  protected final void doRead(DataInput in)
    throws IOException
  {
    // Read unsigned so a flag in the byte's high bit comes back as 0x80, not sign-extended.
    setTrendFlags(BTrendFlags.make(in.readUnsignedByte()));
    setStatus(BStatus.make(in.readInt()));
    doReadTrend(in);
  }

  protected final void doWrite(DataOutput out)
    throws IOException
  {
    // One byte is enough because BTrendFlags.make keeps only 8 bits.
    out.writeByte(getTrendFlags().getBits());
    out.writeInt(getStatus().getBits());
    doWriteTrend(out);
  }

  /** Read the value after the flags and status. */
  protected abstract void doReadTrend(DataInput in)
    throws IOException;

  /** Write the value after the flags and status. */
  protected abstract void doWriteTrend(DataOutput out)
    throws IOException;

  public String toString(Context cx)
  {
    return super.toString(cx);
  }
}
