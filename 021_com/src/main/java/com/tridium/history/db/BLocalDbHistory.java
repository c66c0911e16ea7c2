package com.tridium.history.db;

import com.tridium.bql.collection.BObjectList;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryTimeQuery;
import com.tridium.sys.Nre;

import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFilter;

/**
 * A local history object that bridges the history spec against
 * a specific local db table.
 *
 */
public class BLocalDbHistory
  extends BHistory
  implements BICollection, Queryable
{

  public BLocalDbHistory(BLocalHistoryDatabase db, BHistoryId id)
  {
    // initFields runs after super so the field starts as BFacets.NULL, then is replaced by facets
    // naming the history id and its full display name.
    super(db, id);
    initFields();
    // FULL_DISPLAY_NAME_CX asks for the "device/history" form, so tableName carries the device
    // name as well as the history name.
    tableFacets = BFacets.make( "historyId", BString.make(id.encodeToString()), 
                                "tableName", BString.make(getNavDisplayName(FULL_DISPLAY_NAME_CX)) );
  }

//////////////////////////////////////////////////////////////////////////
// Identity
//////////////////////////////////////////////////////////////////////////

  /** Display name - full name for CX, default history name otherwise. */
  public String getNavDisplayName(Context cx)
  {
    // Only a BBoolean "fullHistoryDisplayName" facet set to true turns on the device prefix; a
    // missing facet, any other type or a null context gives the short name.
    boolean full = false;
    if( cx != null )
    {
      BObject fullFacet = cx.getFacet("fullHistoryDisplayName");
      if( fullFacet instanceof BBoolean )
        full = ((BBoolean)fullFacet).getBoolean();
    }

    String hn = null;

    // check to see if the format is supposed to be used
    BFormat format = BHistory.getHistoryDisplayNameFormat(this);
    if( format != null )
    {
      // use the format to get the name
      hn = format.format(this, cx);
    }
    else // otherwise, get the name of the history id (without the device name)
    {
      // The history name is stored slot-escaped, so it is unescaped for display.
      hn = SlotPath.unescape(getId().getHistoryName());
    }

    if( !full )
    {
      return hn;
    }

    // With the full form, the unescaped device name and a slash go before the short name, e.g.
    // device "Dev1" and history "Temp" give "Dev1/Temp".
    StringBuffer buf = new StringBuffer();
    buf.append(SlotPath.unescape(getId().getDeviceName())).append('/');
    buf.append(hn);
    return buf.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Static Security
//////////////////////////////////////////////////////////////////////////

  /**
   * Returns all if context null or user is null.
   */
  public BPermissions getPermissions(Context cx)
  {
    // With no context or no user there is nobody to check, so every permission is granted.
    if ((cx == null) || (cx.getUser() == null))
    {
      return BPermissions.all;
    }
    else
    {
      return cx.getUser().getPermissionsFor(this);
    }
  }

  public BHistorySummary getSummary()
  {
    // Each field reads the table on its own, so count and timestamps can come from different
    // moments if records are appended between the calls.
    BHistorySummary s = new BHistorySummary();
    s.setId(getId());
    s.setRecordCount(getRecordCount());
    s.setFirstTimestamp(getFirstTimestamp());
    s.setLastTimestamp(getLastTimestamp());
    return s;
  }

//////////////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the type for the record that can be logged
   * by this table.
   */
  public BTypeSpec getRecordType()
  {
    return getConfig().getRecordType();
  }

  /**
   * Get the config for this history.
   */
  public BHistoryConfig getConfig() throws HistoryException
  {
    return getTable().getConfig();
  }

  /**
   * Set the config for this history.
   */
  public void setConfig(BHistoryConfig config)
  {
    getTable().setConfig(config);
  }

  /**
   * Rename the history in the log.
   */
  public void renameHistory(String newName) throws HistoryException
  {
    getTable().renameHistory(newName);
  }

  public Cursor cursor()
  {
    return scan();
  }

  public BICollection filter(IFilter filter)
  {
    // Filtering and table views run over an open time range (null start and end) without
    // rolled-over records.
    return timeQuery(null, null).filter(filter);
  }

  public BIList toList()
  {
    return new BObjectList(scan());
  }

  public BITable toTable()
  {
    return timeQuery(null, null).toTable();
  }

  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  public int getRecordCount() throws HistoryException
  {
    return getTable().getRecordCount();
  }

  public BAbsTime getFirstTimestamp() throws HistoryException
  {
    return getTable().getFirstTimestamp();
  }

  public BAbsTime getLastTimestamp() throws HistoryException
  {
    return getTable().getLastTimestamp();
  }

  public BHistoryRecord getLastRecord()
  {
    return getTable().getLastRecord();
  }

  public Cursor scan(boolean includeRolledOver) throws HistoryException
  {
    return getTable().scan(includeRolledOver);
  }

  /**
   * Get a time query for the given timestamp range.
   * @param start the starting timestamp
   * @param end the ending timestamp
   * @return collection
   * @throws HistoryException if the table cannot be accessed.
   * @see com.tridium.history.BHistoryTimeQuery
   */
  public final BICollection timeQuery(BAbsTime start, BAbsTime end) throws HistoryException
  {
    return timeQuery(start, end, false);
  }

  /**
   * Get a time query for the given timestamp range.
   * @param start the starting timestamp
   * @param end the ending timestamp
   * @param includeRolledOver passed on to the time query
   * @return collection
   * @throws javax.baja.history.HistoryException if the table cannot be accessed.
   * @see com.tridium.history.BHistoryTimeQuery
   */
  public BICollection timeQuery(BAbsTime start, BAbsTime end, boolean includeRolledOver) throws HistoryException
  {
    return new BHistoryTimeQuery(this, start, end, includeRolledOver);
  }

  public Cursor timeQueryCursor(BAbsTime start, BAbsTime end, boolean includeRolledOver)
  {
    return getTable().timeQuery(start, end, includeRolledOver);
  }

  /**
   * Perform a BQL query on this history.
   * @param source the source of the query
   * @param query the bql query
   * @return query result
   */
  @Override
  public BObject bqlQuery(OrdTarget source, BqlQuery query)
  {
    return new BHistoryQueryResult(this, query);
  }

  Cursor doBqlQuery(BqlQuery query)
  {
    return getTable().bqlQuery(query);
  }

  @Override
  public void append(BIHistoryRecordSet collection) throws HistoryException
  {
    // Listeners are told only after the table append returns; if it throws, no event fires.
    getTable().append(collection);

    // Fire event
    final BHistoryDatabase db = (BHistoryDatabase)getHistorySpace();
    if( db.hasHistoryEventListeners() )
      db.fireHistoryEvent(BHistoryEvent.makeAppended(getId(), collection));
  }

  public void update(BHistoryRecord rec, Context cx) throws HistoryException
  {
    if( rec instanceof BTrendRecord )
    {
      BTrendRecord trec = (BTrendRecord)rec;
      // mark the record as modified (trend flag 8)
      trec.setTrendFlags( trec.getTrendFlags().set(8, true) );
    }

    // Audit
    Auditor auditor = Nre.auditor;
    // A username is kept only when an auditor exists and the context has a user; otherwise the
    // update goes unaudited.
    String username  = null;
    if( auditor != null && cx != null
    &&  cx.getUser() != null )
    {
      username = cx.getUser().getUsername();
    }

    BHistoryRecord orig = null;
    if (username != null)
    {
      // orig is an empty record of the configured type, passed to the table update, which is
      // expected to fill it with the prior values so the audit can show before and after.
      orig = getConfig().makeRecord();
    }

    // Update
    getTable().update(orig, rec);

    // orig is non-null only when username was set, so the auditor is non-null here.
    if( orig != null )
    {
      auditor.audit(new AuditEvent("Changed", "history:"+getId().encodeToString(),
        "Update "+rec.getTimestamp().toString(BHistoryRecord.TIMESTAMP_FACETS),
        orig.toDataSummary(cx),
        rec.toDataSummary(cx),
        username));
    }

    // Fire event
    final BHistoryDatabase db = (BHistoryDatabase)getHistorySpace();
    if( db.hasHistoryEventListeners() )
      db.fireHistoryEvent(BHistoryEvent.makeUpdated(getId(), rec));
  }

  public void flush() throws HistoryException
  {
    getTable().flush();
  }

  public synchronized int updateHistorySubscriptionCount(
    BComponent history, int delta, Context cx)
  {
    return getTable().updateHistorySubscriptionCount(history, delta);
  }

//////////////////////////////////////////////////////////////////////////
// Table Access
//////////////////////////////////////////////////////////////////////////

  private final synchronized TableHandle getTable()
    throws HistoryException
  {   
    // The handle is looked up again whenever it is missing or no longer bound, so a table that was
    // closed and reopened is found afresh.
    if( tableHandle == null || !tableHandle.isBound() )
    {
      BLocalHistoryDatabase db = (BLocalHistoryDatabase)getHistorySpace();
      BHistoryDbTable table = db.getTable(getId());
      // A table whose stored config id differs from this history's id is refused rather than bound
      // to the wrong history.
      if (table == null) throw new HistoryNotFoundException(getId());

      // make sure id matches
      if( !table.getConfig().getId().equals(getId()) )
        throw new HistoryException("id mismatch " + table.getConfig().getId() + " != " + getId());

      tableHandle = table.getTableHandle();
    }

    // getTableHandle may return null, which is reported as the history not being found.
    if (tableHandle == null)
    {
      throw new HistoryNotFoundException(getId());
    }

    return tableHandle;
  }

  /**
   * Id 1200 returns the table handle; every other id goes to the superclass.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      // request for the table handle
      case 1200:
        return getTable();
      default:
        return super.fw(id, a, b, c, d);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Private
//////////////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    tableFacets = BFacets.NULL;
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private TableHandle tableHandle;
  private BFacets tableFacets;

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BLocalDbHistory.class);
  public Type getType() { return TYPE; }
  
}
