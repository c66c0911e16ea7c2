package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BIHistoryRecordSet is an ordered set of history records of one record type. A single
 * record is a set of one.
 */
public interface BIHistoryRecordSet
  extends BInterface
{
  /** Number of records in the set. */
  public int getRecordCount();

  /** The record at the given index. */
  public BHistoryRecord getRecord(int index);

  /** All records of the set. */
  public BHistoryRecord[] getRecords();

  /** The last record of the set. */
  public BHistoryRecord getLastRecord();

  /** The type spec of the records in the set. */
  public BTypeSpec getRecordTypeSpec();

  /**
   * The records of a set share one record type, and indexes run from 0 to getRecordCount() - 1.
   */
  public static final Type TYPE = Sys.loadType(BIHistoryRecordSet.class);
}
