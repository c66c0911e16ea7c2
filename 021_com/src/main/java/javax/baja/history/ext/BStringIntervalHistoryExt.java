package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BStringPoint;
import javax.baja.history.BStringTrendRecord;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Logs the value of a BStringPoint at a regular interval.
 */
public class BStringIntervalHistoryExt
  extends BIntervalHistoryExt
{
  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BStringPoint);
  }

  public Type getRecordType()
  {
    return BStringTrendRecord.TYPE;
  }

  public void started()
    throws Exception
  {
    super.started();
    // One record object is made at start and refilled for every sample.
    rec = new BStringTrendRecord();
  }

  protected void writeRecord(BAbsTime ts, BStatusValue sv)
    throws IOException
  {
    // The casts hold because isParentLegal admits only BStringPoint parents.
    append(rec.set(ts, ((BStatusString)sv).getValue(), ((BStatusString)sv).getStatus()));
  }

  private BStringTrendRecord rec;

  public static final Type TYPE = Sys.loadType(BStringIntervalHistoryExt.class);
  public Type getType() { return TYPE; }
}
