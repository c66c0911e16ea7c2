/*
 * Holds one alarm source, identified by its ord list, together with its latest alarm record, which
 * can be replaced. Equality and hashing use only the ord list, so instances with different records
 * count as the same source in hash-based collections. SourceComparator orders sources by the
 * timestamp of their current alarm.
 */
package javax.baja.alarm;

import java.util.Comparator;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Pairs the ord list of an alarm source with its current alarm record.
 */
public class BAlarmSource
  extends BObject
{
  public BAlarmSource(BOrdList sourceUri, BAlarmRecord alarmRecord)
  {
    this.sourceOrdList = sourceUri;
    this.currentAlarm = alarmRecord;
  }

  public BOrdList getSourceOrdList() { return sourceOrdList; }
  public BAlarmRecord getCurrentAlarm() { return currentAlarm; }
  /**
   * Replacing the record leaves equality and the hash code unchanged, so an instance held in a set
   * or map can be updated in place.
   */
  public void setCurrentAlarm(BAlarmRecord value) { currentAlarm = value; }

  public int hashCode()
  {
    return sourceOrdList.hashCode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof BAlarmSource))
      return false;

    BAlarmSource other = (BAlarmSource) o;
    return other.sourceOrdList.equals(sourceOrdList);
  }

  public String toString(Context context)
  {
    // Shows as its current alarm, so currentAlarm must not be null here.
    return currentAlarm.toString(context);
  }

  
////////////////////////////////////////////////////////////////
// Inner
////////////////////////////////////////////////////////////////  
  
  public static class SourceComparator
    implements Comparator
  {
    public int compare(Object obj1, Object obj2)
    {
      BAlarmSource src1 = (BAlarmSource)obj1;
      BAlarmSource src2 = (BAlarmSource)obj2;

      BAbsTime time1 = src1.getCurrentAlarm().getTimestamp();
      BAbsTime time2 = src2.getCurrentAlarm().getTimestamp();
      // Earlier timestamps sort first; both sources need a non-null current alarm.
      return time1.compareTo(time2);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public final static Type TYPE = Sys.loadType(BAlarmSource.class);
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  
  
  private BOrdList sourceOrdList;
  private BAlarmRecord currentAlarm;
}
