package com.tridium.history.file.fixed;

import com.tridium.history.file.BFileHistoryTable;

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

/**
 * The BFixedLengthHistoryTable is a file-based history table used for storing
 * fixed-length history records.
 *
 */
public class BFixedLengthHistoryTable
  extends BFileHistoryTable
{

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  private final int getPageSize()
  {
    // Fixed page size
    return 4096;
  }

////////////////////////////////////////////////////////////////
// Creation
////////////////////////////////////////////////////////////////

  /**
   * Called during initialization of a nonexistent
   * history store
   */
  protected void createDataSection()
    throws IOException
  {
    // The config makes a template record only to learn whether records are fixed size and how many
    // bytes each takes.
    BHistoryConfig config = getConfig();
    BHistoryRecord template = config.makeRecord();

    // If this history table doesn't have fixed length
    // records, throw an exception
    if (!template.isFixedSize())
      throw new HistoryException("This file format is only valid for histories with fixed length records.");

    // Page size is fixed at 4096 bytes, so records per page depends only on the record size.
    int pageSize = getPageSize();
    int recSize = template.getRecordSize();

    // Determine capacity
    int capacity = Integer.MAX_VALUE;
    // An unlimited capacity is passed on as Integer.MAX_VALUE rather than as a special value.
    BCapacity cap = config.getCapacity();
    if (!cap.isUnlimited())
      capacity = cap.getMaxRecords();

    // Create PageManager
    PageManager pm = new PageManager(this, pageSize, recSize, capacity);

    // Create data section
    pm.create();
  }

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  /**
   * Called during initialization of an existing
   * history store
   */
  protected void openDataSection()
    throws IOException
  {
    // Create PageManager
    BHistoryConfig config = getConfig();
    BHistoryRecord template = config.makeRecord();

    // If this history table doesn't have fixed length
    // records, throw an exception
    if (!template.isFixedSize())
      throw new HistoryException("This file format is only valid for histories with fixed length records.");

    int recSize = template.getRecordSize();

    // No page size or capacity is given here; the page manager is built from the record size alone
    // and takes the rest from what it opens.
    pageManager = new PageManager(this, recSize);

    // Open data section
    pageManager.open();
  }

////////////////////////////////////////////////////////////////
// Flush
////////////////////////////////////////////////////////////////

  /**
   * Flush changes.
   * Returns false if no page manager is open.
   */
  protected boolean flushData()
    throws IOException
  {
    // Flushing before the data section is opened or created does nothing and reports false.
    if (pageManager != null)
      return pageManager.flush();

    return false;
  }

////////////////////////////////////////////////////////////////
// Close
////////////////////////////////////////////////////////////////

  /**
   * Close data section
   */
  protected void closeData()
  {
  }

////////////////////////////////////////////////////////////////
// Delete
////////////////////////////////////////////////////////////////

  /**
   * Delete the contents of the data section
   */
  protected boolean deleteData()
  {
    // Success
    return true;
  }

  // ///////////////////////////////////////////////////////////////
  // Properties
  // ///////////////////////////////////////////////////////////////

  /**
   * Return the number of records in the history.
   */
  protected int doGetRecordCount()
    throws IOException, HistoryException
  {
    // These accessors assume openDataSection has run; the page manager is only assigned there, so
    // calling them before then throws a NullPointerException.
    return pageManager.getRecordCount();
  }

  /**
   * Returns the timestamp of the earliest
   * history record in the store.
   */
  protected BAbsTime doGetFirstTimestamp()
    throws IOException, HistoryException
  {
    return pageManager.getFirstTimestamp();
  }

  /**
   * Returns the timestamp of the latest
   * history record in the store.
   */
  protected BAbsTime doGetLastTimestamp()
    throws IOException
  {
    return pageManager.getLastTimestamp();
  }

  /**
   * Returns the latest history record in the store.
   */
  protected BHistoryRecord doGetLastRecord()
    throws IOException
  {
    return pageManager.getLastRecord();
  }

////////////////////////////////////////////////////////////////
// Append
////////////////////////////////////////////////////////////////

  /**
   * Append a history record to the history data store.
   */
  protected boolean doAppend(BHistoryRecord rec)
    throws IOException
  {
    try
    {
      // Get total record count
      int count = pageManager.getRecordCount();

      // Only a capacity set by record count can block an append; any other capacity never sets
      // this limit.
      BCapacity cap = getConfig().getCapacity();
      boolean capLimit = cap.isByRecordCount() &&
                         count >= cap.getMaxRecords();

      // If record count is at or past capacity and full
      // policy is stop, then return false.
      if (capLimit &&
          getConfig().getFullPolicy()==BFullPolicy.stop)
        return false;

      // When the limit is reached and the full policy is not stop, the append still goes through
      // to the page manager.
      pageManager.append(rec);
    }
    catch (IOException e)
    {
      // An IOException is printed and reported as false instead of thrown, so the caller sees a
      // rejected append and not a failure.
      e.printStackTrace();
      return false;
    }

    return true;
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  /**
   * Update a history record in the history data store.
   */
  protected void doUpdate(BHistoryRecord oldRec, BHistoryRecord newRec)
    throws IOException
  {
    pageManager.update(oldRec, newRec);
  }

////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////

  /**
   * Perform a time-based query.
   */
  protected Cursor doTimeQuery(BAbsTime start, BAbsTime end, boolean descendingOrder)
    throws IOException
  {
    // Ascending and descending queries go to separate page manager methods over the same start and
    // end times.
    if (descendingOrder==false)
      return pageManager.query(start, end);
    else
      return pageManager.queryDesc(start, end);
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  /**
   * Dump to a text-based writer.
   */
  public void dump(PrintWriter out)
    throws IOException
  {
    pageManager.dump(out);
    out.flush();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private PageManager pageManager;

    //##### BEGIN GENERATED CODE #####// Type

    public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BFixedLengthHistoryTable.class);

    public javax.baja.sys.Type getType()                { return TYPE; }

    //##### END GENERATED CODE #####//

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BFixedLengthHistoryTable() {}
  public BFixedLengthHistoryTable(BHistoryConfig config) { super(config); }
}
