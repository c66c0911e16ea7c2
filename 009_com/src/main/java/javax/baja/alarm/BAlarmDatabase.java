package javax.baja.alarm;

import com.tridium.alarm.AlarmsToSourcesCursor;
import com.tridium.alarm.db.BAckPendingAlarmTable;
import com.tridium.alarm.db.BAlarmDbQueryResult;
import com.tridium.alarm.db.BOpenAlarmTable;
import com.tridium.bql.BBqlExtent;
import com.tridium.bql.Range;
import com.tridium.bql.RangeSet;
import com.tridium.bql.SelectQuery;
import com.tridium.util.EmptyCursor;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.bql.BIRelational;
import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.IFilter;

/**
 * BAlarmDatabase is the base class for all implementations
 * of alarm databases.
 */
public abstract class BAlarmDatabase extends BObject
  implements Queryable, BIRelational
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);

  /**
   * Runs doOpen before setting the flag, so if doOpen throws the database stays closed and save,
   * flush and assertOpen keep treating it as closed.
   */
  public final synchronized void open() throws IOException 
  { 
    doOpen(); 
    open = true; 
  }

  protected void doOpen() throws IOException 
  {
  }

  public boolean isOpen() { return open; }
  
  /**
   * Does nothing while closed. Otherwise flushes before doSave, so the save sees every pending
   * write.
   */
  public final synchronized void save() throws IOException
  { 
    if (!isOpen())
    {
      return;
    }
    
    flush();
    doSave(); 
  }
  
  protected void doSave() throws IOException 
  {
  }


  /**
   * Does nothing while closed. Subclasses put their work in doFlush.
   */
  public final synchronized void flush() throws IOException
  { 
    if (!isOpen())
    {
      return;
    }
    
    doFlush(); 
  }

  protected void doFlush() throws IOException 
  {
  }

  protected synchronized void assertOpen()
  {
    if (!isOpen())
    {
      throw new AlarmException("Operation not allowed while database is closed.");
    }
  }

  /**
   * A failure in doClose is only logged. The flag is still cleared, so the database always ends up
   * closed and a second close returns at once.
   */
  public final synchronized void close()

  {
    if (!isOpen())
    {
      return;
    }
   
    try
    {
      doClose();
    }
    catch(Exception e)
    {
      log.error("Cannot close alarm database.", e);
    }

    open = false;
  }

  protected void doClose() 
  {
  }
  
  public abstract void append(BAlarmRecord rec) throws IOException, AlarmException;

  
  public abstract void update(BAlarmRecord rec) throws IOException, AlarmException;
  
  public abstract void clearOldRecords(BAbsTime oldest, Context cx) throws IOException;
  
  public abstract void clearRecord(BUuid uuid, Context cx) throws IOException;
  
  public abstract void clearAllRecords(Context cx) throws IOException;
  
  public abstract int getRecordCount();
 
  
  /**
   * Returns the alarm record for the specified alarm uuid, or null if
   * it does not exist.    
   * @param uuid identifies the desired alarm record
   * @return the specified alarm record, or null if it does not exist
   */
  public abstract BAlarmRecord getRecord(BUuid uuid) throws IOException;

  public Cursor getOpenAlarmSources() throws IOException
  {
    Cursor cursor = getOpenAlarms();
    return new AlarmsToSourcesCursor(cursor);
  }
  
  public abstract Cursor getOpenAlarms() throws IOException;
  
  public abstract Cursor getAckPendingAlarms() throws IOException;
  
  public abstract Cursor getAlarmsForSource(BOrdList ordList) throws IOException;
  
  /**
   * Returns all database records.
   * 
   * @return Cursor of alarm records.
   */
  public abstract Cursor scan() throws IOException, AlarmException;

  /**
   * Returns selection of records within a time range.  
   * 
   * @param start starting time
   * @param end ending time
   * @return Cursor of alarm records.
   */
  public abstract Cursor timeQuery(BAbsTime start, BAbsTime end) throws IOException, AlarmException;
  
  /**
   * Default implementation handles the "openAlarms" and "ackPendingAlarms"
   * extents and predicates on "uuid", a single "source" or "timestamp";
   * otherwise all records are scanned.
   */
  @SuppressWarnings("unchecked")
  public synchronized Cursor doBqlQuery(BqlQuery query) throws IOException, AlarmException
  {
    // The extent or an index narrows the records; the where predicate is applied to them by the
    // query result (BAlarmDbQueryResult). A query without an extent (the alarm database view's
    // "select * where ...") is on all records.
    SelectQuery select = (SelectQuery) query;
    BBqlExtent extent = (BBqlExtent) select.getSelect().getExtent();
    String extentName = extent == null ? "" : extent.getUnparsed();
    
    if (extentName.equals("openAlarms"))
    {
      return getOpenAlarms();
    }

    if (extentName.equals("ackPendingAlarms"))
    {
      return getAckPendingAlarms();
    }
    
    if (!select.hasPredicate())
    {
      return scan();
    }

    try
    {
      // A uuid predicate wins over source and timestamp. Each range is taken as a single uuid, and
      // records that are not found are skipped.
      RangeSet range = select.getRange("uuid", BUuid.TYPE, true);
      
      if (!range.isAll())
      {
        ArrayList<BAlarmRecord> alist = new ArrayList<BAlarmRecord>(1);
        int count = range.getCount();
        
        for (int i=0; i<count; i++)
        {
          Range r = range.getRange(i);

          BUuid uuid = (BUuid) r.getSingleton();
        
          BAlarmRecord aRec = getRecord(uuid); 
        
          // Copies are returned, so changing a query result does not change the stored record.
          if (aRec != null)
            alist.add((BAlarmRecord) aRec.newCopy(true));
        }
        
        BAlarmRecord[] array = alist.toArray(new BAlarmRecord[alist.size()]);

        return new ArrayCursor(array);
      }

      range = select.getRange("source", BOrdList.TYPE, true);
      
      if (!range.isAll())
      {
        // Only a single source value is handled here. Several sources fall through to the
        // timestamp check.
        if (range.getCount() == 1)
        {
          Range r = range.getRange(0);
          return getAlarmsForSource((BOrdList)r.getSingleton());
        }
      }

      range = select.getRange("timestamp", BAbsTime.TYPE, false);

      if (range.isAll())
      {
        return scan();
      }
      
      // After sorting, the query covers from the first range's min to the last range's max. For
      // ranges [1,2] and [5,6] that is 1 to 6, so any gap between ranges is included.
      range.sort();
      
      Range min = range.getRange(0);
      Range max = range.getRange(range.getCount() - 1);
      
      return timeQuery((BAbsTime) min.min, (BAbsTime)max.max);
    }
    catch(IllegalStateException e)
    {
      e.printStackTrace();
      return scan();
    }  
  }
  
  /**
   * Look through record set for the source and make source normal.
   * If a source doesn't have a record it creates one.  Leaves source
   * in a toNormal alarm state.
   * @param rec sets state to be normal
   */
  public void toNormal(BAlarmRecord rec)
  {
    BAlarmService svc = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    StringBuffer query = new StringBuffer();
    
    // Selects this source's records that are not normal and not alert. The source ord list is
    // escaped so it fits inside the quoted literal.
    query.append("alarm:|bql:select * where ");
    query.append("source = OrdList '").append(SlotPath.escape(rec.getSource().encodeToString())).append("'");
    query.append(" and sourceState != ").append("alarm:SourceState.normal");
    query.append(" and sourceState != ").append("alarm:SourceState.alert");

    BOrd ord = BOrd.make(query.toString());
    BICollection result = (BICollection) ord.resolve(svc).get();

    BAlarmRecord clone = null;
    
    Cursor cursor = result.cursor();
    if (cursor.next()) 
    {
      do
      {
        BAlarmRecord ar = (BAlarmRecord)((BValue)cursor.get()).newCopy(true); 

        // This repeats the query's alert exclusion, so an alert record is never routed as a return
        // to normal.
        if (ar.getSourceState() != BSourceState.alert)
        {
          ar.setSource(rec.getSource());
          ar.setAlarmClass(rec.getAlarmClass());
          ar.setNormalTime(Clock.time());
          ar.setSourceState(BSourceState.normal);

          // Ack is kept as required if either the stored record or the incoming one asked for it.
          boolean ackRequired = (ar.getAckRequired() || rec.getAckRequired()) ? 
            true : 
            false;
  
          ar.setAckRequired(ackRequired);
  
          // Merges the stored alarm data with the incoming data into one facet set.
          ar.setAlarmData(BFacets.make(ar.getAlarmData(), rec.getAlarmData()));
          if (rec.getAckRequired()) ar.setAckState(BAckState.unacked);
  
          // Every matching record is routed. Only the last one routed is passed to fireToNormal
          // below.
          svc.routeAlarm(ar);
          clone = ar;
        }
      }
      while(cursor.next());
    }
    
    // No open record was found, so a new normal record is built from the incoming one and routed.
    // fireToNormal then always gets a record.
    if (clone == null)
    {
      clone = new BAlarmRecord();

      if (rec.getAckRequired()) clone.setAckState(BAckState.unacked);
      
      clone.setSource(rec.getSource());
      clone.setAlarmClass(rec.getAlarmClass());
      clone.setNormalTime(Clock.time());
      clone.setSourceState(BSourceState.normal);

      clone.setAckRequired(rec.getAckRequired());
      clone.setAlarmData(rec.getAlarmData()); 
      
      svc.routeAlarm(clone);
    }
    
    // Only the first ord in the source list is resolved to find the extension to notify.
    BObject value = rec.getSource().get(0).resolve().get();

    if (value instanceof BAlarmSourceExt)
    {
      ((BAlarmSourceExt) value).fireToNormal(clone);
    }
  }

////////////////////////////////////////////////////////////////
// Relations
////////////////////////////////////////////////////////////////
    
  /**
   * Returns a query result that evaluates the query against this database.
   */
  public BObject bqlQuery(OrdTarget target, BqlQuery query)
  {
    return new BAlarmDbQueryResult(this, query);
  }
  
  public BITable getRelation(String name) 
  { 
    if (name.equals("openAlarms")) return new BOpenAlarmTable(this); 
    else if (name.equals("ackPendingAlarms")) return new BAckPendingAlarmTable(this); 
    
    // Names other than the two known extents give null.
    return null;
  }
  
//////////////////////////////////////////////////////////////////////////
// BObject Overrides
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns an empty cursor.
   */
  public Cursor cursor() { return new EmptyCursor(null); }

  /** Return null. */
  public BIList toList()  { return null; }
    
  /** Return null. */
  public BITable toTable() { return null; }

  /** Return null. */
  public BICollection filter(IFilter f)  { return null; }
    
//////////////////////////////////////////////////////////////////////////
// ArrayCursor
//////////////////////////////////////////////////////////////////////////
  
  private static class ArrayCursor implements Cursor
  {
    /**
     * Starts before the first element, so next() must be called before get().
     */
    public ArrayCursor(BAlarmRecord[] recs)  { this.recs = recs; index = -1; }
    
    public Context getContext() { return null; } 
    
    public BObject get() 
    { 
      if (index == -1) throw new IllegalStateException("get() before next()"); 
      return recs[index]; 
    }
    
    public boolean next()
    {
      // Once at the end, index stays at recs.length, so later next() calls keep returning false
      // and never go past it.
      if (index == recs.length) 
        return false; 
      else
        index++; 
      
      return ((index == recs.length) ? false : true);
    }

    public boolean next(Class c) 
    {
      // Only BAlarmRecord or a supertype of it can match. Any other class ends the cursor.
      if (c.isAssignableFrom(BAlarmRecord.class))
        return next();
      else
      {
        index = recs.length;
        return false;
      }
    }

    public boolean nextComponent()
    {
      index = recs.length;
      return false;
    }
    
    BAlarmRecord[] recs;
    int            index;
  }

  private boolean open;

  public static final Log log = Log.getLog("alarm.database");

}
