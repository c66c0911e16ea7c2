package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BBooleanPoint;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanIntervalHistoryExt is the extension used to generate
 * BBooleanTrendRecords for samples of a BooleanPoint.
 */

public class BBooleanIntervalHistoryExt
  extends BIntervalHistoryExt
{
   /**
   * Returns true if parent is a BooleanPoint.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Only boolean points are accepted, so every sampled value can be cast to BStatusBoolean in
    // writeRecord.
    return (parent instanceof BBooleanPoint);
  }

  /**
   * Return BBooleanTrendRecord.TYPE.
   */
  public Type getRecordType()
  {
    return BBooleanTrendRecord.TYPE;
  }

  /** Start me */
  public void started()
    throws Exception
  {
    super.started();
    // One record is made per start and then reused for every sample, so writes before started
    // would find it null.
    rec = new BBooleanTrendRecord();
  }

////////////////////////////////////////////////////////////////
// Handle Sample
////////////////////////////////////////////////////////////////

   /**
   * Create a BooleanTrendRecord using timestamp from trigger, and
   * the value and status of the new value.
   */
  protected void writeRecord(BAbsTime ts, BStatusValue sv)
    throws IOException
  {
    // The cast depends on isParentLegal having limited the parent to a BooleanPoint. The shared
    // record is filled again on every call.
    append(rec.set(ts, ((BStatusBoolean)sv).getValue(),
      ((BStatusBoolean)sv).getStatus()));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BBooleanTrendRecord rec;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The Type for this BObject. */
  public static final Type TYPE = Sys.loadType(BBooleanIntervalHistoryExt.class);
  public Type getType() { return TYPE; }
}
