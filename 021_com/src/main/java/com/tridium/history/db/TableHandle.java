package com.tridium.history.db;

import javax.baja.bql.BqlQuery;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Cursor;

/**
 * TableHandle provides synchronized access to a history database table.
 */
public class  TableHandle
{
  /**
   * tableLock is supplied by the caller and can be shared with other holders of the same table;
   * every access below goes through it.
   */
  public TableHandle(BHistoryDbTable table, Object tableLock)
  {
    this.table = table;
    this.tableLock = tableLock;
  }

  public boolean isBound()
  {
    synchronized( tableLock )
    {
      boolean result = false;

      if( table != null )
      {
        result = true;
      }

      return result;
    }
  }

  /**
   * Once unbound, every later call throws HistoryDeletedException through checkTable. Calls
   * already running finish first, because they hold tableLock.
   */
  void unbind()
  {
    synchronized( tableLock )
    {
      this.table = null;
    }
  }

  /**
   * Get the history's configuration.
   */
  public BHistoryConfig getConfig() throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.getConfig();
    }
  }

  /**
   * Set the history's configuration.
   */
  public void setConfig( BHistoryConfig config )
  {
    synchronized( tableLock )
    {
      checkTable();

      table.setConfig( config );
    }
  }


  /**
   * Return number of records in the history.
   */
  public int getRecordCount() throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.getRecordCount();
    }
  }

  /**
   * Quick lookup for earliest timestamp in this history.
   */
  public BAbsTime getFirstTimestamp() throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.getFirstTimestamp();
    }
  }

  /**
   * Quick lookup for latest timestamp in this history.
   */
  public BAbsTime getLastTimestamp() throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.getLastTimestamp();
    }
  }

  /**
   * Get the most recent history record.
   */
  public BHistoryRecord getLastRecord() throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.getLastRecord();
    }
  }

  /**
   * Open a cursor to scan all records.
   */
  public Cursor scan( boolean reverse ) throws HistoryException
  {
    // Only opening the cursor is guarded. The returned cursor is used after the lock is released,
    // and it is not checked for a later unbind.
    synchronized( tableLock )
    {
      checkTable();

      return table.scan( reverse );
    }
  }

  /**
   * Query for records with timestamps between startTime and endTime.
   */
  public Cursor timeQuery( BAbsTime startTime, BAbsTime endTime, boolean reverse)
    throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.timeQuery( startTime, endTime, reverse );
    }
  }

  /**
   * Query for records based on a BqlQuery.
   */
  public Cursor bqlQuery(BqlQuery query ) throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.bqlQuery( query );
    }
  }

  /**
   * Rename a history.
   */
  public void renameHistory( String newDisplayName )
    throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      table.renameHistory( newDisplayName );
    }
  }

  /**
   * Resize the history configured capacity.
   */
  public void resize( BCapacity capacity, BFullPolicy fullPolicy )
    throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      table.resize( capacity, fullPolicy );
    }
  }

  /**
   * Flush any buffered history records.
   * @see #append
   */
  public void flush() throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      table.flush();
    }
  }

  /**
   * Append the specified records to the history.
   */
  public void append( BIHistoryRecordSet recs ) throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      table.append( recs );
    }
  }

  /**
   * Update a history record with a new one.
   */
  public void update( BHistoryRecord oldRec, BHistoryRecord newRec)
    throws HistoryException
  {
    synchronized( tableLock )
    {
      checkTable();

      table.update( oldRec, newRec );
    }
  }

  /**
   * Update the table's count of active history subscriptions.
   */
  int updateHistorySubscriptionCount( BComponent sub, int histSubCount )
  {
    synchronized( tableLock )
    {
      checkTable();

      return table.updateHistorySubscriptionCount( sub, histSubCount );
    }
  }

  /**
   * Every guarded call marks the table as recently accessed. The nested lock is reentrant, since
   * all callers already hold tableLock.
   */
  private void checkTable() throws HistoryDeletedException
  {
    synchronized( tableLock )
    {
      if( table ==  null )
      {
        throw new HistoryDeletedException( );
      }

      table.updateLastAccess( );
    }
  }

  private BHistoryDbTable table;
  private final Object tableLock;
}
