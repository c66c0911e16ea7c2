package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BEnumPoint;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumIntervalHistoryExt is the extension used to generate
 * BEnumTrendRecords for samples of a EnumPoint.
 */

public class BEnumIntervalHistoryExt
  extends BIntervalHistoryExt
{
   /**
   * Returns true if parent is a EnumPoint.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Only enum points are accepted, so each sample can be cast to BStatusEnum in writeRecord.
    return (parent instanceof BEnumPoint);
  }

  /**
   * Return BEnumTrendRecord.TYPE.
   */
  public Type getRecordType()
  {
    return BEnumTrendRecord.TYPE;
  }

  /** Start me */
  public void started()
    throws Exception
  {
    super.started();
    // One record is made per start and reused for every sample, so it is null before started runs.
    rec = new BEnumTrendRecord();
  }

////////////////////////////////////////////////////////////////
// Handle Sample
////////////////////////////////////////////////////////////////

   /**
   * Create an EnumTrendRecord using timestamp from trigger, and
   * the value and status of the new value.
   */
  protected void writeRecord(BAbsTime ts, BStatusValue sv)
    throws IOException
  {
    // The cast depends on isParentLegal having limited the parent to an EnumPoint. The shared
    // record is filled again on each call.
    append(rec.set(ts, ((BStatusEnum)sv).getValue(),
      ((BStatusEnum)sv).getStatus()));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BEnumTrendRecord rec;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The Type for this BObject. */
  public static final Type TYPE = Sys.loadType(BEnumIntervalHistoryExt.class);
  public Type getType() { return TYPE; }
}
