package com.tridium.history.file.recstore;

import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.history.file.BFileHistoryTable;

/**
 * BRecordStoreHistoryTable is a file-based history table for records whose size varies (string,
 * log and audit records), kept in a RecordStore of 32-byte blocks, 128 blocks a page.
 */
public class BRecordStoreHistoryTable
  extends BFileHistoryTable
{
  static final int BLOCK_SIZE = 32;
  static final int PAGE_BLOCKS = 128;

  public BRecordStoreHistoryTable() {}
  public BRecordStoreHistoryTable(BHistoryConfig config) { super(config); }

  public static final Type TYPE = Sys.loadType(BRecordStoreHistoryTable.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Data section
////////////////////////////////////////////////////////////////

  protected void createDataSection()
    throws IOException
  {
    // Only a new file is given block and page sizes here; opening takes them from the existing
    // store.
    store = new RecordStore(getConfig(), this, BLOCK_SIZE, PAGE_BLOCKS);
  }

  protected void openDataSection()
    throws IOException
  {
    store = new RecordStore(getConfig(), this);
  }

  protected boolean flushData()
    throws IOException
  {
    // Returns false when no store is open.
    return store != null && store.flush();
  }

  protected void closeData()
  {
    store = null;
  }

  protected boolean deleteData()
  {
    // Only the reference is dropped here, and the result is always true.
    store = null;
    return true;
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  protected int doGetRecordCount()
    throws IOException, HistoryException
  {
    return store.getRecordCount();
  }

  protected BAbsTime doGetFirstTimestamp()
    throws IOException, HistoryException
  {
    return store.getFirstTimestamp();
  }

  protected BAbsTime doGetLastTimestamp()
    throws IOException
  {
    return store.getLastTimestamp();
  }

  protected BHistoryRecord doGetLastRecord()
    throws IOException
  {
    return store.getLastRecord();
  }

  /**
   * Append a record; false if the history is full and its policy is to stop.
   */
  protected boolean doAppend(BHistoryRecord rec)
    throws IOException
  {
    // Only a record-count limit combined with the stop policy refuses a record. Any other capacity
    // or policy appends.
    BCapacity cap = getConfig().getCapacity();
    if (cap.isByRecordCount() && store.getRecordCount() >= cap.getMaxRecords() &&
        getConfig().getFullPolicy() == BFullPolicy.stop)
      return false;
    store.append(rec);
    return true;
  }

  protected void doUpdate(BHistoryRecord oldRec, BHistoryRecord newRec)
    throws IOException
  {
    store.update(oldRec, newRec);
  }

  protected Cursor doTimeQuery(BAbsTime start, BAbsTime end, boolean descendingOrder)
    throws IOException
  {
    // The start and end bounds are passed through unchanged; only the direction picks the query.
    if (descendingOrder) return store.queryDesc(start, end);
    return store.query(start, end);
  }

  /**
   * The store's header, then each record.
   */
  public void dump(PrintWriter out)
    throws IOException
  {
    // The header line comes before the records, which are listed in scan order.
    out.println(store.getHeader() + ", pages=" + store.getPageCount() + ", pageSize=" + store.getPageSize());
    for (Cursor c = store.scan(); c.next();) out.println("  " + c.get());
    out.flush();
  }

  private RecordStore store;
}
