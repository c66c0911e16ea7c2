package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistorySummary is the id, record count and first and last timestamps of a history.
 */
public class BHistorySummary
  extends BStruct
{
  /**
   * Until set, the id is NULL and the record count is 0.
   */
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public BHistoryId getId() { return (BHistoryId)get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }

  public static final Property recordCount = newProperty(0, 0, null);
  public int getRecordCount() { return getInt(recordCount); }
  public void setRecordCount(int v) { setInt(recordCount, v, null); }

  public static final Property firstTimestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getFirstTimestamp() { return (BAbsTime)get(firstTimestamp); }
  /**
   * A null argument is stored as BAbsTime.NULL, so the property never holds null.
   */
  public void setFirstTimestamp(BAbsTime v) { set(firstTimestamp, v == null ? BAbsTime.NULL : v, null); }

  public static final Property lastTimestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastTimestamp() { return (BAbsTime)get(lastTimestamp); }
  /**
   * Like the first timestamp, a null here becomes BAbsTime.NULL.
   */
  public void setLastTimestamp(BAbsTime v) { set(lastTimestamp, v == null ? BAbsTime.NULL : v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySummary.class);
}
