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
 * BEnumCovHistoryExt is the extension used to generate a BEnumTrendRecord
 * for every change of value on a EnumPoint.
 */

public class BEnumCovHistoryExt
  extends BCovHistoryExt
{
   /**
   * Returns true if parent is a EnumPoint.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Only enum points are accepted, which is what lets writeRecord cast the value to BStatusEnum.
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
    // The record is created on start and reused for every write, so it is null until started has
    // run.
    rec = new BEnumTrendRecord();
  }

////////////////////////////////////////////////////////////////
// Handle Change of Value
////////////////////////////////////////////////////////////////

   /**
   * Create a EnumTrendRecord using timestamp from trigger, and
   * the value and status of the new value.
   */
  protected void writeRecord(BAbsTime ts, BStatusValue sv)
    throws IOException
  {
    // The cast relies on isParentLegal limiting the parent to an EnumPoint. The same record object
    // is filled again each time.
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
  public static final Type TYPE = Sys.loadType(BEnumCovHistoryExt.class);
  public Type getType() { return TYPE; }
}
