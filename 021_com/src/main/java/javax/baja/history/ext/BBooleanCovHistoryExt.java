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
 * BBooleanCovHistoryExt is the extension used to generate a BBooleanTrendRecord
 * for every change of value on a BooleanPoint.
 */

public class BBooleanCovHistoryExt
  extends BCovHistoryExt
{
   /**
   * Returns true if parent is a BooleanPoint.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Only boolean points are accepted, which is what lets writeRecord cast the value to
    // BStatusBoolean.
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
    // The record is created on start and reused for every write, so a record must not be created
    // before started runs.
    rec = new BBooleanTrendRecord();
  }

////////////////////////////////////////////////////////////////
// Handle Change of Value
////////////////////////////////////////////////////////////////

   /**
   * Create a BooleanTrendRecord using timestamp from trigger, and
   * the value and status of the new value.
   */
  protected void writeRecord(BAbsTime ts, BStatusValue sv)
    throws IOException
  {
    // The cast relies on isParentLegal limiting the parent to a BooleanPoint. The same record
    // object is filled again on each call.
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
  public static final Type TYPE = Sys.loadType(BBooleanCovHistoryExt.class);
  public Type getType() { return TYPE; }
}
