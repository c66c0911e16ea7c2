/*
 * Keeps a table with one row per alarm source, where each row is an AlarmList holding every alarm
 * record seen for that source plus its acked, unacked and ack-pending counts. Records arrive
 * through load, add and update, are filtered by the console recipient, and are indexed three ways:
 * srcList gives row order, bySrc finds a source's list, and byUuid finds an entry by record uuid
 * and source. Updating a known record replaces it in place and shifts the ack counters by its
 * state change, while an unknown record creates or extends its source's list. Batch loads hold
 * table refreshes until the batch ends, then sort once and refresh once.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BConsoleRecipient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.ui.table.TableModel;
import javax.baja.util.BUuid;

public class SourceTableModel 
  extends ConsoleTableModel
{
  ///////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////

  public SourceTableModel( ConsoleColumns columns, 
                           BConsoleRecipient recip,
                           Context context )
  {
      // The recipient is later asked to lease and accept each cursor record, and the context
      // supplies display tags for the ack-count column.
      super( columns );
      this.recip = recip;
      this.context = context;
  }

  public void init( BIAlarmServiceView alarmServiceView, Context cx )
  {
      // The service view is kept so that per-source models built by getModelForSource can be
      // initialized with it.
      super.init( alarmServiceView, cx );
      this.alarmServiceView = alarmServiceView;
      context = cx;
  }

  ///////////////////////////////////////////////////////////////////
  // Add and Remove
  ///////////////////////////////////////////////////////////////////

  public synchronized void load( Cursor cursor )
  {
    // Holding updates turns the clear and every per-record change into one pending refresh,
    // released when holding is switched off.
    setHoldUpdates( true );
    clear();
    doAdd( cursor );
    setHoldUpdates( false );
  }
    
  /**
   * Same as load but keeps existing rows, so records from the cursor are merged into the current
   * table.
   */
  public synchronized void add( Cursor cursor )
  {
    setHoldUpdates( true );
    doAdd( cursor );
    setHoldUpdates( false );
  }
    
  private synchronized void doAdd( Cursor cursor )
  {   
    // Each record is offered to the recipient after a lease call; rejected records never reach the
    // table.
    while( cursor.next() )
    {
      BAlarmRecord r = (BAlarmRecord)cursor.get();
      recip.lease();
      // Passing false skips sorting per record; the single sort after the loop orders all rows at
      // once.
      if ( recip.accept(r) ) update( updateAlarmRecord(r), false );
    }       
    sortByColumn( getLastSortColumn(), getLastSortAscending() );
  }

  /**
   * Hook applied to each record before it is stored; here it returns the record unchanged.
   */
  protected BAlarmRecord updateAlarmRecord( BAlarmRecord rec )
  {
    return rec;
  }
  
  /**
   * A row's displayed record is its source's newest alarm; a row index at or past the end yields
   * null instead of an error.
   */
  public synchronized BAlarmRecord getRecord( int row )
  {
    if( row < srcList.size() ) {
      AlarmList list = (AlarmList)srcList.get( row );
      return list.getMostRecentRecord();
    }
    
    return null;    
  }
  
  public synchronized int getRecordCount( int row )
  {
    return ((AlarmList)srcList.get( row )).size();
  }
  
  public synchronized BAlarmRecord getRecordAt( int row, int idx )
  {
    AlarmList list = (AlarmList)srcList.get( row );
    return list.getEntry( idx ).rec;
  }
  
  /**
   * Empties all three indexes together so no uuid or source entry points at a list that is no
   * longer a row.
   */
  public synchronized void clear()
  {
    srcList.clear();
    bySrc.clear();
    byUuid.clear();
    updateTable();
  }
  
  /**
   * Counts entries across all uuid maps, so one uuid held by two sources counts twice.
   */
  public int getAlarmCount()
  {
    return byUuid.getAlarmCount();
  }
  
  public int getSourceCount()
  {
    return getRowCount();
  }
  
  /**
   * Either starts a new row for an unseen source or appends to that source's existing list; both
   * paths index the new entry by uuid and source.
   */
  private synchronized void add( BAlarmRecord rec, boolean sort )
  {    
    // Convert the alarm record
    rec = updateAlarmRecord( rec );
    
    AlarmEntry e;
    
    // See if we have an existing list for this source
    BOrdList src = rec.getSource();
    AlarmList list = (AlarmList)bySrc.get( src );
    if( list == null )
    {
      // No existing list, add a new list to the source list
      list = new AlarmList( src );
      
      srcList.add( list );
      bySrc.put( src, list );
      
      // Add the entry to the new list
      e = list.add( rec );
      byUuid.put( rec.getUuid(), e );
    }
    else {
      // Just add the alarm record to the list
      e = list.add( rec );    
      byUuid.put( rec.getUuid(), e );
    }
    
    // With sorting on, entries inside the affected list are ordered first, then rows, since row
    // order uses each list's newest record.
    if( sort )
    {
      sortListByColumn( list, getLastSortColumn(), getLastSortAscending() );
      sortByColumn( getLastSortColumn(), getLastSortAscending() );
    }
    
    updateTable();
  }
    
  public synchronized void update( BAlarmRecord rec )
  {
    update( rec, true );
  }

  /**
   * A record is treated as known only when the same uuid is already held for the same source;
   * otherwise it becomes a new entry.
   */
  public synchronized void update( BAlarmRecord rec, boolean sort )
  {    
    AlarmEntry e = byUuid.get( rec.getUuid(), rec.getSource() );
    
    // See if entry is already there
    if( e != null && e.rec.getSource().equals( rec.getSource() ) )
    {
      // The old record is kept so the counters can move from its ack state to the new one's,
      // keeping the three counts equal to the list size.
      BAlarmRecord oldRec = e.rec;
      e.rec = updateAlarmRecord( rec );
      
      // Adjust ack counts
      if( !oldRec.isAcknowledged() && 
          !oldRec.isAckPending() &&
          e.rec.isAckPending() )
      {
        // Unacked to ack pending, for example acked 2, unacked 3, pending 0 becomes 2, 2, 1.
        e.list.ackPendingCount++;
        e.list.unackedCount--;
      }
      else if( oldRec.isAckPending() && e.rec.isAcknowledged() )
      {
        // Ack pending confirmed: one moves from pending to acked.
        e.list.ackPendingCount--;
        e.list.ackedCount++;
      }
      else if( oldRec.isAckPending() && 
              !e.rec.isAcknowledged() &&
              !e.rec.isAckPending() )
      {
        // Ack pending reverted to unacked.
        e.list.ackPendingCount--;
        e.list.unackedCount++;
      }
      else if( oldRec.isAcknowledged() && 
              !e.rec.isAcknowledged() &&
              !e.rec.isAckPending() )
      {
        // Acknowledged record returned to unacked.
        e.list.ackedCount--;
        e.list.unackedCount++;
      }
      else if( oldRec.isAcknowledged() && e.rec.isAckPending() )
      {
        // Acknowledged record moved to ack pending.
        e.list.ackedCount--;
        e.list.ackPendingCount++;
      }
      else if( e.rec.isAcknowledged() && 
                !oldRec.isAcknowledged() &&
                !oldRec.isAckPending() )
      {
        // Unacked record acknowledged directly without passing through ack pending.
        e.list.ackedCount++;
        e.list.unackedCount--;
      }
      
      // The list's own attached model, if any, is refreshed as well as this table.
      e.list.fireModified();
      updateTable();    
    }
    else
      add( rec, sort );
  }
  
  public synchronized void remove( BAlarmRecord rec )
  {
    BUuid uuid = rec.getUuid();
    // Collects the entries for this uuid across every source that holds it.
    AlarmEntry[] e = byUuid.get( uuid );
    
    // Remove it from any list with the same uuid
    for( int i=0; i<e.length; ++i ) {
      if( e[i] == null ) return;
    
      byUuid.remove( uuid );
        
      // Remove it from the list
      AlarmList list = e[i].list;
      // Removing the entry also adjusts that list's ack counters and recomputes its newest record.
      list.remove( e[i] );
      
      // Remove the list if its out of records
      if( list.size() == 0 )
      {
        // An emptied list is dropped from both the row list and the source map, so no row ever has
        // zero records.
        bySrc.remove( list.getSource() );
        srcList.remove( list );        
      }    
    }
    
    // Sort
    sortByColumn( getLastSortColumn(), getLastSortAscending() );
    updateTable();
  }
  
  /**
   * Drops a whole row; every uuid in it is removed from the uuid index before the row itself goes.
   */
  public synchronized void removeSource( BOrdList src )
  {
    AlarmList l = (AlarmList)bySrc.get( src );
    for( int i=0; i<l.size(); ++i )
    {
      BUuid uuid = l.getEntry( i ).rec.getUuid();
      byUuid.remove( uuid );
    }
    
    bySrc.remove( src );
    srcList.remove( l );
    updateTable();
  }
  
  ///////////////////////////////////////////////////////////////////  
  // Table Model
  ///////////////////////////////////////////////////////////////////

  public synchronized int getRowCount()
  {
    return srcList.size();
  }
  
  /**
   * Column 3 is built here from the row's ack counters; all other columns come from the base
   * model.
   */
  public synchronized Object getValueAt( int row, int col )
  {
    if( col == 3 )
    {
      ConsoleColumns.Column c = getColumns().getColumn( col );
      BAlarmRecord rec = getRecord( row );
      if( rec == null )
        return "";
        
      AlarmList l = (AlarmList)bySrc.get( rec.getSource() );
      if( l == null )
        return "";
      
      // Shaped as "<acked> <acked tag> / <unacked> <unacked tag>", with " / <pending> <pending
      // tag>" appended only when the pending count is above zero.
      StringBuffer sb = new StringBuffer();
      sb.append( l.getAckedCount() + " " + 
              BAckState.acked.getDisplayTag( context ) +
             " / " + 
             l.getUnackedCount() + " " + 
             BAckState.unacked.getDisplayTag( context ) );
      
      if( l.getAckPendingCount() > 0 )
        sb.append( " / " + l.getAckPendingCount() + " " + 
                   BAckState.ackPending.getDisplayTag( context ) );
      
      return sb.toString();
    }
    else
      return super.getValueAt( row, col );      
  }

  /**
   * Builds a detail model over the source's live AlarmList, sorted with this table's last sort and
   * tied to the same service view; an unknown source yields null.
   */
  public synchronized AlarmTableModel getModelForSource( BOrdList src )
  {
    AlarmList l = (AlarmList)bySrc.get( src );
    if (l == null) return null;

    AlarmTableModel model = new AlarmTableModel( getColumns(), l );
    model.sortByColumn( getLastSortColumn(), getLastSortAscending() );
    model.init( alarmServiceView, context );
    return model;
  }  
  
  ///////////////////////////////////////////////////////////////////
  // Source Methods
  ///////////////////////////////////////////////////////////////////
  
  /**
   * Get the number of unacknowledged BAlarmRecords for the
   * specified source.
   */
  public synchronized int getUnackedCountForSource( BOrdList id )
  {
    // Sources with no list report zero rather than failing; the two methods below follow the same
    // rule.
    if( bySrc.get( id ) == null ) return 0;
    return ((AlarmList)bySrc.get( id )).getUnackedCount();
  }
  
  /**
   * Get the number of acknowledged BAlarmRecords for the
   * specified source.
   */
  public synchronized int getAckedCountForSource( BOrdList id )
  {
    if( bySrc.get( id ) == null ) return 0;
    return ((AlarmList)bySrc.get( id )).getAckedCount();
  }
  
  /**
   * Get the number of ackPending BAlarmRecords for the
   * specified source.
   */
  public synchronized int getAckPendingCountForSource( BOrdList id )
  {
    if( bySrc.get( id ) == null ) return 0;
    return ((AlarmList)bySrc.get( id )).getAckPendingCount();
  }
  
  /**
   * Get the number of alarms for the source
   */
  public synchronized int getAlarmCount( BOrdList id )
  {
    if (id == null) return 0;
    AlarmList l = (AlarmList)bySrc.get( id );
    return (l != null) ? l.size() : 0;
  }

  /**
   * Get the alarm record at the specified index
   */
  public synchronized BAlarmRecord getRecord( BOrdList id, int idx )
  {
    // A null source, an unknown source or an empty list all yield null.
    if (id == null) return null;
    AlarmList l = (AlarmList)bySrc.get( id );
    if( l == null || l.size() == 0 ) return null;
    return l.getRecord( idx );
  }
    
  /**
   * Switching holding off fires at most one refresh, and only if something changed while holding.
   */
  private synchronized void setHoldUpdates( boolean holdUpdates )
  {
    this.holdUpdates = holdUpdates;
    if( !this.holdUpdates && updatePending  )
    {                    
      updatePending = false;
      updateTable();
    }    
  }
  
  /**
   * While updates are held, refreshes are only recorded as pending, to be run once by
   * setHoldUpdates.
   */
  public synchronized void updateTable()
  {
    if( holdUpdates )
    {
      updatePending = true;
    }
    else
    {
      super.updateTable();
    }    
  }
  
  /**
   * Same deferral for the variant that passes the final-update flag to the base model.
   */
  public synchronized void updateTable( boolean final_update )
  {
    if( holdUpdates )
    {
      updatePending = true;
    }
    else
    {
      super.updateTable( final_update );
    }    
  }
          
  public synchronized void sortByColumn( int col, boolean ascending )
  {
    // Out-of-range columns are ignored, leaving the current order and the recorded sort untouched.
    if( col < 0 || col >= super.getColumnCount() ) return;
    setInitialSort( col, ascending );
    ConsoleColumns.Column column = getColumns().getColumn( col );
    
    if( ascending )
      sortSrcList( column, SortUtil.ASCENDING );
    else
      sortSrcList( column, SortUtil.DESCENDING );
  }
  
  /**
   * Shell sort over rows by the column value of each row's newest record, halving the gap each
   * pass; for 5 rows the gaps are 2 then 1.
   */
  public void sortSrcList( ConsoleColumns.Column col, Comparator comp )
  {
    int increment = srcList.size() / 2;
    int last = srcList.size();
    
    while( increment >= 1 )
    {
      for( int i=increment; i<last; ++i )
      {
        AlarmList alarmList = (AlarmList)srcList.get( i );
        Object value = col.getValue( alarmList.getMostRecentRecord() );
        int j = i;
        
        // An element shifts right while the moving value compares at or before it, so the
        // comparator alone decides the direction.
        while( j >= increment && 
              comp.compare( value, col.getValue( ((AlarmList)srcList.get( j-increment )).getMostRecentRecord() ) ) <= 0 )
        {
          // If it's the same, order by timestamp
          if( comp.compare( value, col.getValue( ((AlarmList)srcList.get( j-increment )).getMostRecentRecord() ) ) == 0 )
          {
            // On equal values, the row with the newer newest-record timestamp moves ahead; equal
            // or older timestamps stop the shift.
            BAbsTime t1 = alarmList.getMostRecentRecord().getTimestamp();
            BAbsTime t2 = ((AlarmList)srcList.get( j-increment )).getMostRecentRecord().getTimestamp();
            if( t2.isBefore( t1 ) )
              srcList.set( j, srcList.get( j-increment ) );
            else
              break;
          }
          else
            srcList.set( j, srcList.get( j-increment ) );
          
          j -= increment;
        }
        
        // Drops the moving row into the slot left open by the shifted rows.
        srcList.set( j, alarmList );
      }
      
      increment /= 2;
    }
  }  
  
  /**
   * Orders one source's entries and also records the column and direction as the current sort.
   */
  public synchronized void sortListByColumn( AlarmList list, int col, boolean ascending )
  {
    if( col < 0 || col >= super.getColumnCount() ) return;
    setInitialSort( col, ascending );
    ConsoleColumns.Column column = getColumns().getColumn( col );
    
    if( ascending )
      list.sort( column, SortUtil.ASCENDING );
    else
      list.sort( column, SortUtil.DESCENDING );
  }    
    
  ///////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////  
  
  // Alarm Source List
  private ArrayList srcList = new ArrayList();
  
  // Map of Alarm Sources to AlarmList(s)
  private HashMap  bySrc = new HashMap(); 
  
  // Map of Alarm UUIDs to AlarmEntry(s)
  private UuidList byUuid = new UuidList();
  
  // Update control
  private boolean holdUpdates = false;
  /**
   * Set when a refresh was asked for while holding updates, so releasing the hold knows to
   * refresh.
   */
  private boolean updatePending = false;
  
  // Context  
  public Context context;
  
  // Alarm Service view
  BIAlarmServiceView alarmServiceView;
  
  // Recipient
  protected BConsoleRecipient recip;
  
  ///////////////////////////////////////////////////////////////////
  // AlarmEntry
  ///////////////////////////////////////////////////////////////////

  /**
   * Class which associates a BAlarmRecord with
   * an alarm source.
   */
  class AlarmEntry
  {
    /**
     * An entry links a record back to its list so updates can reach that list's counters and
     * model.
     */
    public AlarmEntry( AlarmList list, BAlarmRecord rec )
    {
      this.list = list;
      this.rec = rec;
    }
    
    // Alarm List this record is on
    public AlarmList list;
    
    // Alarm Record for this entry
    public BAlarmRecord rec;
  }
  
  ///////////////////////////////////////////////////////////////////
  // UuidList
  ///////////////////////////////////////////////////////////////////

  /**
   * Table of uuid keys to AlarmEntry values.
   */
  class UuidList
  {
    /**
     * Two-level map: uuid to a map of source to entry, so the same uuid can exist under several
     * sources.
     */
    private HashMap byUuid = new HashMap();
    
    public UuidList()
    {
    }
    
    /**
     * A new inner map is made for an unseen uuid; re-putting a source replaces that source's
     * previous entry.
     */
    public void put( BUuid uuid, AlarmEntry e )
    {
      HashMap map = (HashMap)byUuid.get( uuid );
      if( map == null )
        map = new HashMap();
        
      map.put( e.rec.getSource(), e );
      byUuid.put( uuid, map );
    }
    
    public AlarmEntry get( BUuid uuid, BOrdList src )
    {
      HashMap map = (HashMap)byUuid.get( uuid );
      if( map == null ) return null;
      return (AlarmEntry)map.get( src );
    }
    
    /**
     * Returns an empty array, never null, for an unknown uuid.
     */
    public AlarmEntry[] get( BUuid uuid )
    {
      HashMap map = (HashMap)byUuid.get( uuid );
      if( map == null ) return new AlarmEntry[0];
      
      Object[] vals = map.values().toArray();
      AlarmEntry[] e = new AlarmEntry[vals.length];
      for( int i=0; i<vals.length; ++i )
        e[i] = (AlarmEntry)vals[i];
        
      return e;  
    }
    
    /**
     * Counts distinct uuids, not entries.
     */
    public int size()
    {
      return byUuid.size();
    }
    
    public int getAlarmCount()
    {
      int size = 0;
      Collection values = byUuid.values();
      Iterator it = values.iterator();
      while( it.hasNext() ) {
        HashMap map = (HashMap)it.next();
        if( map != null )
          size += map.size();
      }
      
      return size;
    }
    
    public void clear()
    {
      byUuid.clear();
    }
    
    /**
     * Removes the uuid under every source at once.
     */
    public void remove( BUuid uuid )
    {
      byUuid.remove( uuid );
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // AlarmList
  ///////////////////////////////////////////////////////////////////

  /**
   * List of the alarm entries for a single alarm source.
   */
  class AlarmList
  {
    /**
     * Initial capacity 1, as a list usually starts with a single record.
     */
    public AlarmList( BOrdList src )
    {
      this.src = src;
      entries = new ArrayList( 1 );      
    }
    
    // Set the console table model for this list
    public void setModel( TableModel model )
    {
      tableModel = model;
    }
    
    public TableModel getModel()
    {
      return tableModel;
    }

    /**
     * Refreshes only the table model attached through setModel; with none attached nothing
     * happens.
     */
    public void fireModified()
    {
      if( tableModel != null )
        tableModel.updateTable();
    }

    // Source for this list
    public BOrdList getSource()
    {
      return src;
    }

    // Number of entries in the list
    public int size()
    {
      return entries.size();
    }
    
    // Get entry at
    public AlarmEntry getEntry( int idx )
    {
      return (AlarmEntry)entries.get( idx );
    }
    
    // Get the entry for a uuid
    public AlarmEntry getEntry( BUuid uuid )
    {
      for( int i=0; i<entries.size(); ++i ) {
        AlarmEntry l = (AlarmEntry)entries.get( i );
        if( l.rec.getUuid().equals( uuid ) )
          return l;
      }
      
      return null;    
    }  

    // Number of acked records
    public int getAckedCount()
    {
      return ackedCount;
    }
    
    public int getUnackedCount()
    {
      return unackedCount;
    }

    public int getAckPendingCount()
    {
      return ackPendingCount;
    }
    
    /**
     * mostRecentEntry is null for an empty list, so this is only called for lists holding entries.
     */
    public BAlarmRecord getMostRecentRecord()
    {
      return mostRecentEntry.rec;
    }

    // Get a record at an index
    public BAlarmRecord getRecord( int idx )
    {
      return getEntry( idx ).rec;
    }

    // Add an entry to the list    
    public AlarmEntry add( BAlarmRecord rec )
    {
      BAbsTime ts = rec.getTimestamp();
      AlarmEntry e = new AlarmEntry( this, rec );
      entries.add( e );
      
      // Acknowledged is checked first, then ack pending, and anything else counts as unacked;
      // remove uses the same order so counts stay balanced.
      if( e.rec.isAcknowledged() )
        ackedCount++;
      else if( e.rec.getAckState() == BAckState.ackPending ) 
        ackPendingCount++;
      else
      { 
        unackedCount++;
      }
      
      // Strictly later timestamps win, so among equal timestamps the first added stays most
      // recent.
      if( mostRecentEntry == null || ts.isAfter( mostRecentEntry.rec.getTimestamp() ) )
        mostRecentEntry = e;
        
      fireModified();
      
      return e;
    }

    // Remove an Entry from the list    
    public void remove( AlarmEntry e )
    {
      // Remove the entry
      entries.remove( e );

      if( e.rec.isAcknowledged() )
        ackedCount--;
      else if( e.rec.getAckState() == BAckState.ackPending ) 
        ackPendingCount--;
      else 
      { 
        unackedCount--;
      }
            
      // Reset most recent record
      if( e.rec.getUuid().equals( mostRecentEntry.rec.getUuid() ) )
      {
        // The newest entry is rescanned only when the removed entry shares its uuid; an emptied
        // list ends with no most recent entry.
        int cnt = entries.size();
        mostRecentEntry = null;
        
        for( int i=0; i<cnt; ++i ) 
        {
          // The first entry seeds the scan, and later entries replace it only when strictly newer.
          if( mostRecentEntry == null )
            mostRecentEntry = (AlarmEntry)entries.get( i );
        
          AlarmEntry entry = (AlarmEntry)entries.get( i );
          if( entry.rec.getTimestamp().isAfter( mostRecentEntry.rec.getTimestamp() ) )
          mostRecentEntry = entry;          
        }
      }
      
      fireModified();
    }
    
    // Remove all entries
    public void removeAll()
    {
      entries.clear();
      mostRecentEntry = null;
      ackedCount = 0;
      unackedCount = 0;
      ackPendingCount = 0;
      fireModified();
    }
    
    // Sort
    public void sort( ConsoleColumns.Column col, Comparator comp )
    {
      // Same Shell sort as the row sort, applied to this list's entries by their own records.
      int increment = entries.size() / 2;
      int last = entries.size();
    
      while( increment >= 1 )
      {
        for( int i=increment; i<last; ++i )
        {
          AlarmEntry entry = (AlarmEntry)entries.get( i );
          Object value = col.getValue( entry.rec );
          int j = i;
        
          while( j >= increment && 
                 comp.compare( value, col.getValue( ((AlarmEntry)entries.get( j-increment )).rec ) ) <= 0 )
          {
            // If it's the same, order by timestamp
            if( comp.compare( value, col.getValue( ((AlarmEntry)entries.get( j-increment )).rec ) ) == 0 )
            {
              BAbsTime t1 = entry.rec.getTimestamp();
              BAbsTime t2 = ((AlarmEntry)entries.get( j-increment )).rec.getTimestamp();
              // On equal column values the newer record moves ahead of the older one.
              if( t2.isBefore( t1 ) )
                entries.set( j, entries.get( j-increment ) );
              else
                break;
            }
            else
              entries.set( j, entries.get( j-increment ) );
          
            j -= increment;
          }
        
          entries.set( j, entry );
        }
      
        increment /= 2;
      }
    } 
    
    private BOrdList src;
    private ArrayList entries;
    private TableModel tableModel;
    private AlarmEntry mostRecentEntry;
    /**
     * The three counters are kept so that their sum equals the number of entries.
     */
    private int       ackedCount = 0;
    private int       unackedCount = 0;
    private int       ackPendingCount = 0;
  }
}
