/*
 * Holds a fixed array of history records so that it can be passed as a single record set,
 * reporting the count, each record, the last record and a record type taken from the first entry.
 * A null array is replaced by one shared empty array, so the count is always defined.
 */
package com.tridium.history;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 *
 *BHistoryRecordGroup wraps an array of history records so that they can be
 *handled as one record set.
 *
 */
public class BHistoryRecordGroup
extends BObject
implements BIHistoryRecordSet
{

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

  public BHistoryRecordGroup(BHistoryRecord[] records)
  {
    if (records != null)
    {
      // The caller's array is kept as it is, so later changes to its elements are visible through
      // this group and through getRecords.
      this.records = records;
    }
    else
    {
      // Null input is treated as no records, so getRecordCount returns 0 instead of failing.
      this.records = EMPTY;
    }
  }

  public BHistoryRecordGroup()
  {
    this.records = EMPTY;
  }

  public int getRecordCount()
  {
    return this.records.length;
  }

  public BHistoryRecord getRecord(int index)
  {
    // The index must lie in 0 to count minus 1; any other value throws
    // ArrayIndexOutOfBoundsException.
    return this.records[index];
  }

  public BHistoryRecord[] getRecords()
  {
    return this.records;
  }

  public BHistoryRecord getLastRecord()
  {
    // Requires at least one record; on an empty group the index is -1 and the array access throws.
    return records[records.length-1];
  }

  public BTypeSpec getRecordTypeSpec()
  {
    // The type spec comes from the first record only, and an empty group reports BTypeSpec.NULL.
    if (records.length == 0) { return BTypeSpec.NULL; }
    else { return records[0].getType().getTypeSpec(); }
  }

///////////////////////////////////////////////////////////////////////////
// BValue
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRecordGroup.class);

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private BHistoryRecord[] records;

///////////////////////////////////////////////////////////////////////////
// Static Variables
///////////////////////////////////////////////////////////////////////////

  private static final BHistoryRecord[] EMPTY = new BHistoryRecord[0];

}
