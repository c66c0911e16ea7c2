/*
 * Holds one rollup bucket as a history record. The inherited timestamp marks the bucket start, and
 * endTimestamp, count, min, max, avg and sum hold its end and statistics. Instances are filled
 * either by the seven-argument constructor or by set. doWrite serializes them and doRead restores
 * them, and doRead must read the fields in exactly the order doWrite writes them.
 */
package com.tridium.history.rollup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BHistoryRollupRecord
    extends BHistoryRecord
{

///////////////////////////////////////////////////////////////////////////
// Property: endTimestamp
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>endTimestamp</code> property.
   *
   * @see #getEndTimestamp
   * @see #setEndTimestamp
   */
  public static final Property endTimestamp =
      newProperty(8, BAbsTime.NULL, BFacets.make("showSeconds", BBoolean.TRUE));

  /**
   * Get the <code>endTimestamp</code> property.
   *
   * @see #endTimestamp
   */
  public BAbsTime getEndTimestamp()
  {
    return (BAbsTime)get(endTimestamp);
  }

  /**
   * Set the <code>endTimestamp</code> property.
   *
   * @see #endTimestamp
   */
  public void setEndTimestamp(BAbsTime newValue)
  {
    set(endTimestamp, newValue, null);
  }

///////////////////////////////////////////////////////////////////////////
// Property: count
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for count.
   */
  public static final Property count = newProperty(8, 0, null);

  public int getCount()
  {
    return getInt(count);
  }

  public void setCount(int newValue)
  {
    setInt(count, newValue, null);
  }

///////////////////////////////////////////////////////////////////////////
// Property: min
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for min.
   */
  public static final Property min = newProperty(8, 0.0, null);

  public double getMin()
  {
    return getDouble(min);
  }

  public void setMin(double newValue)
  {
    setDouble(min, newValue, null);
  }

///////////////////////////////////////////////////////////////////////////
// Property: max
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for max.
   */
  public static final Property max = newProperty(8, 0.0, null);

  public double getMax()
  {
    return getDouble(max);
  }

  public void setMax(double newValue)
  {
    setDouble(max, newValue, null);
  }

///////////////////////////////////////////////////////////////////////////
// Property: avg
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for avg.
   */
  public static final Property avg = newProperty(8, 0.0, null);

  public double getAvg()
  {
    return getDouble(avg);
  }

  public void setAvg(double newValue)
  {
    setDouble(avg, newValue, null);
  }

///////////////////////////////////////////////////////////////////////////
// Property: sum
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for sum.
   */
  public static final Property sum = newProperty(8, 0.0, null);

  public double getSum()
  {
    return getDouble(sum);
  }

  public void setSum(double newValue)
  {
    setDouble(sum, newValue, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRollupRecord.class);

  /**
   * Overwrites every field, including the inherited start timestamp, and returns this same
   * instance so calls can be chained.
   */
  public BHistoryRollupRecord set(BAbsTime timeStamp, BAbsTime endTimestamp, int count, double min, double max, double avg, double sum)
  {
    setTimestamp(timeStamp);
    setEndTimestamp(endTimestamp);
    setCount(count);
    setMin(min);
    setMax(max);
    setAvg(avg);
    setSum(sum);
    return this;
  }

  public BHistoryRollupRecord()
  {
  }

  /**
   * Unlike set, this passes the start timestamp to the base constructor instead of calling
   * setTimestamp.
   */
  public BHistoryRollupRecord(BAbsTime timestamp, BAbsTime endTimestamp, int count,
                              double min, double max, double avg, double sum)
  {
    super(timestamp);
    setEndTimestamp(endTimestamp);
    setCount(count);
    setMin(min);
    setMax(max);
    setAvg(avg);
    setSum(sum);
  }

  public boolean isFixedSize() { return true; }

  protected final void doRead(DataInput in)
      throws IOException
  {
    // The start timestamp is not read here, yet its current millis are reused at the end, so it
    // must already hold its instant when this runs.
    setEndTimestamp((BAbsTime)BAbsTime.DEFAULT.decode(in));
    setCount(in.readInt());
    // The four statistics arrive as floats and widen back to double, so they keep only float
    // precision: a sum of 16777217.0 written by doWrite reads back as 16777216.0.
    setMin(in.readFloat());
    setMax(in.readFloat());
    setAvg(in.readFloat());
    setSum(in.readFloat());
    BTimeZone timeZone = (BTimeZone)(BTimeZone.DEFAULT.decode(in));

    // Keeps each instant's millis but re-expresses both timestamps in the decoded zone. The end
    // timestamp therefore ends up in the start timestamp's zone, whatever zone it carried when
    // written.
    this.setTimestamp(BAbsTime.make(getTimestamp().getMillis(), timeZone));
    this.setEndTimestamp(BAbsTime.make(getEndTimestamp().getMillis(), timeZone));
  }

  protected final void doWrite(DataOutput out)
      throws IOException
  {
    // This field order is the layout doRead depends on: end timestamp, int count, four floats,
    // then the time zone of the start timestamp only.
    getEndTimestamp().encode(out);
    out.writeInt(getCount());
    out.writeFloat((float)getMin());
    out.writeFloat((float)getMax());
    out.writeFloat((float)getAvg());
    out.writeFloat((float)getSum());
    getTimestamp().getTimeZone().encode(out);
  }
}
