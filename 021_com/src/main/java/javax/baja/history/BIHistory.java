package javax.baja.history;

import javax.baja.category.BICategorizable;
import javax.baja.collection.BICollection;
import javax.baja.security.BIProtected;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BIHistory is the abstract model for the structure and getters of a history.
 *
 */
public interface BIHistory
  extends BISpaceNode, BICategorizable, BIProtected, BIPropertyContainer
{

    /**
     * The Type is loaded through BIHistoryClasses, which resolves the class from its array
     * descriptor and takes the component type, so this field yields the Type of BIHistory itself.
     * It runs when the interface is initialized, and a NoClassDefFoundError from the lookup fails
     * that initialization, leaving BIHistory unusable.
     */
    public Type TYPE = Sys.loadType(BIHistoryClasses.loadHistoryClass());

/**
 * Return the id of this history.
 */
  public BHistoryId getId();

/**
 * Return the summary information of this history.
 */
  public BHistorySummary getSummary();

/**
 * Return the record type for this history's data.
 */
  public BTypeSpec getRecordType();

/**
 * Return the configuration for this history.
 */
  public BHistoryConfig getConfig();

/**
 * Rename this history.
 */
    public void renameHistory(String name) throws HistoryException;

/**
 * Return the number of records contained within this history.
 */
  public int getRecordCount() throws HistoryException;

/**
 * Return the timestamp of the first record in this history.
 */
  public BAbsTime getFirstTimestamp() throws HistoryException;

/**
 * Return the timestamp of the last record in this history.
 */
  public BAbsTime getLastTimestamp() throws HistoryException;

/**
 * Return the last record in the history.
 */
  public BHistoryRecord getLastRecord() throws HistoryException;

/**
 * Return a scan cursor used to iterate the records
 * in this history.
 * @see javax.baja.sys.Cursor
 */  
  public Cursor scan() throws HistoryException;

/**
 * Return a Cursor sorted on the timestamp field,
 * ascending or descending as given.
 */
  public Cursor scan(boolean ascending) throws HistoryException;

/**
 * Return the records between the given two timestamps.
 */
  public BICollection timeQuery(BAbsTime startTime, BAbsTime endTime)
    throws HistoryException;

/**
 * Return the records between the given two timestamps.
 * The flag tells whether records at the starting and ending
 * timestamps are included.
 */
  public BICollection timeQuery(BAbsTime startTime, BAbsTime endTime, boolean inclusive)
    throws HistoryException;

/**
 * Append a batch of records into this history.
 */
  public void append(BIHistoryRecordSet recordSet)
    throws HistoryException;

/**
 * Update a single record in this history.
 * @param record the record holding the new values.
 * @param cx the context of the update; may be null.
 */
  public void update(BHistoryRecord record, Context cx)
    throws HistoryException;

/**
 * Flush this history.
 */
  public void flush()
    throws HistoryException;

      
}
