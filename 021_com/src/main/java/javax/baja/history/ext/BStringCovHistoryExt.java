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
 *  Logs changes of a BStringPoint.
 */
public class BStringCovHistoryExt
  extends BCovHistoryExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type of this object.
   */
  public Type getType() { return TYPE; }
  
  public static final Type TYPE;
  
  static
  {
    TYPE = Sys.loadType(BStringCovHistoryExt.class);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BStringCovHistoryExt()
  {
  }

  /**
   * @return true if parent is a BStringPoint(ex)
   */
  public boolean isParentLegal(BComponent c)
  {
    return (c instanceof BStringPoint);
  }

  /**
   * @return the string record type
   */
  public Type getRecordType()
  {
    return BStringTrendRecord.TYPE;
  }
  
  /**
   * Creates the single record reused for every write; writes rely on started() having run.
   */
  public void started()
    throws Exception
  {
    super.started();
    
    rec = new BStringTrendRecord();
  }
  
  protected void writeRecord(BAbsTime timestamp, BStatusValue newRecord)
    throws IOException
  {
    // The cast holds while the parent is a BStringPoint, as isParentLegal requires.
    append(rec.set(timestamp, ((BStatusString)newRecord).getValue(), ((BStatusString)newRecord).getStatus()));
  }
  
  private BStringTrendRecord rec;
}
