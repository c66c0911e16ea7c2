package com.tridium.history.fox;

import com.tridium.history.BHistory;
import com.tridium.history.BHistoryTimeQuery;

import javax.baja.bql.RemoteQueryable;
import javax.baja.category.BCategoryMask;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.HistoryException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFilter;

/**
  * History accessed remotely through a Fox history space.
  */
public class BFoxHistory extends BHistory implements BICollection, RemoteQueryable
{

/* ------------------------------------------------------------
   BFoxHistory
------------------------------------------------------------ */

  public BFoxHistory(BFoxHistorySpace fox, BHistoryId historyId, BTypeSpec recType, BPermissions perms)
  {
    this(fox, historyId, recType, perms, null);
  }
  
  public BFoxHistory(BFoxHistorySpace fox, BHistoryId historyId, BTypeSpec recType, 
                     BPermissions perms, String displayName)
  {
    super(fox, historyId);
    this.recType      = recType;
    this.permissions  = perms;
    this.displayName  = displayName;
  }

/* ------------------------------------------------------------
   BObject methods
------------------------------------------------------------ */  
  
  /**
   * Property indicating this object's type.
   */
  public Type getType() { return TYPE; }

  /**
   * Property indicating this object's type.
   */
  public static final Type TYPE = Sys.loadType(BFoxHistory.class);

/* ------------------------------------------------------------
   BComponent methods
------------------------------------------------------------ */   

  /**
   * The owner permissions of the component are the security
   * credentials used for space related operations.
   */
  public BPermissions getPermissions(Context cx) 
  {
    return permissions;
  }
 
  /**
   * Part of composite "category mask" mechanism; not supported remotely.
   */
  public BCategoryMask getAppliedCategoryMask()
  {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  /**
   * Part of composite "category mask" mechanism; not supported remotely.
   */
  public BCategoryMask getCategoryMask()
  {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }
    
/* ------------------------------------------------------------
   BHistory
------------------------------------------------------------ */    
  
  private final BFoxHistorySpace fox() { return (BFoxHistorySpace)getSpace(); } 

  public BTypeSpec getRecordType()
  {
    // Loaded lazily from the remote config on first call and cached; a null passed at construction
    // costs one round trip later.
    if (recType == null)
      recType = getConfig().getRecordType();
      
    return recType;
  }

  public BHistorySummary getSummary()
    throws HistoryException
  {
    // Checked HistoryExceptions pass through unchanged; any other failure from the Fox channel is
    // wrapped so callers see only HistoryException.
    try 
    {
      return fox().channel().getSummary(getId());
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }
 
  public BHistoryConfig getConfig()
    throws HistoryException
  {
    return fox().getConfig(getId());
  }
  
  public void renameHistory(String newHistoryName)
          throws HistoryException
  {
    try
    {
      fox().channel().renameHistory(getId(), newHistoryName);
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }

/* ------------------------------------------------------------
   BHistory indirect methods
------------------------------------------------------------ */    
  
  /**
    * Get record count. This might be an expensive operation
    * depending on the implementation; use summary if possible.
    */
  public int getRecordCount()
    throws HistoryException
  {  
    try 
    {
      // Each call fetches a full summary from the remote station; callers needing several values
      // should call getSummary once.
      return fox().channel().getSummary(getId()).getRecordCount();
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }    

  /**
    * Get timestamp of first record in this history.
    * This might be an expensive operation depending on the implementation; use summary if possible.
    */
  public BAbsTime getFirstTimestamp()
    throws HistoryException
  {  
    try 
    {
      return fox().channel().getSummary(getId()).getFirstTimestamp();
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }    

  /**
    * Get timestamp of last record in this history.
    * This might be an expensive operation depending on the implementation; use summary if possible.
    */
  public BAbsTime getLastTimestamp()
    throws HistoryException
  {  
    try 
    {
      return fox().channel().getSummary(getId()).getLastTimestamp();
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }    

  /**
    * Get the last record of the history from the remote station.
    */
  public BHistoryRecord getLastRecord()
    throws HistoryException
  {
    try 
    {
      return fox().channel().getLastRecord(getId());
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }
    
/* ------------------------------------------------------------
   BHistory direct methods
------------------------------------------------------------ */    

  /**
   * Scan all records from the history in the supplied order.
   */
  public Cursor scan(boolean reversed)
  {
    // Null start and end times ask for the whole history.
    return timeQueryCursor(null, null, reversed);
  }   

  /**
   * Scan records from the history whose timestamp 
   * is within the specified interval.
   */
  public BICollection timeQuery(BAbsTime startTime, BAbsTime endTime)
    throws HistoryException
  {
    return timeQuery(startTime, endTime, false);
  }

  /**
   * Scan records from the history whose timestamp 
   * is within the specified interval.
   */
  public BICollection timeQuery(BAbsTime startTime, BAbsTime endTime, boolean reversed)
    throws HistoryException
  {
    return new BHistoryTimeQuery(this, startTime, endTime, reversed);
  }      

  /**
   * Scan records from the history whose timestamp 
   * is within the specified interval.
   */
  public Cursor timeQueryCursor(BAbsTime startTime, BAbsTime endTime, boolean reversed)
    throws HistoryException
  {
    try 
    {
      return fox().channel().timeQuery(getId(), reversed, startTime, endTime);
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }      
   
  /**
   * Append the supplied records to the history.
   */
  public void append(BIHistoryRecordSet rs)
    throws HistoryException
  {
    try 
    {
      fox().channel().append(getId(), rs);
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }    

  /**
   * Update or insert the supplied record into history.
   */
  public void update(BHistoryRecord rec, Context cx)
    throws HistoryException
  {
    try 
    {
      fox().channel().update(getId(), rec);
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }    

  /**
   * Not supported remotely.
   */                    
  public void flush()
    throws HistoryException
  {
    // Remote writes go straight through the channel, so there is no local buffer to flush; callers
    // must not rely on this succeeding.
    throw new UnsupportedOperationException("flush not supported remotely");
  }

  /**
   * Update history subscription count based on local registrations
   */
  public int updateHistorySubscriptionCount(BComponent consumer, int opcount, Context cx)
    throws HistoryException
  {
    try 
    {
      return fox().channel().updateHistorySubscriptionCount(getId(), consumer, opcount, cx);
    }
    catch (HistoryException e) { throw e; }
    catch (Exception e) { throw new HistoryException(e); }
  }

/* ------------------------------------------------------------
   RemoteQueryable interface
------------------------------------------------------------ */  

  /**
   * Request the implementation handle the provided query.
   * The query is delegated to the Fox history space.
   */
  public BObject bqlQuery(BOrd query) 
  { 
    return ( (BFoxHistorySpace) getSpace()).bqlQuery(query);
  }  
  
/* ------------------------------------------------------------
   BIHistory implementation
------------------------------------------------------------ */    
  
  public Cursor cursor() throws HistoryException { return scan(); }

  public BIList toList() { return timeQuery(null, null).toList(); }
  
  public BITable toTable() { return timeQuery(null, null).toTable(); }

  public BICollection filter(IFilter filter) { return timeQuery(null, null).filter(filter); }

/* ------------------------------------------------------------
   Object
------------------------------------------------------------ */  

  public String getNavDisplayName(Context cx)
  {
    boolean fullHistoryDisplayName = false;
    // The "fullHistoryDisplayName" facet is honoured only when it is a BBoolean; any other value
    // leaves the short name.
    if (cx != null && cx.getFacet("fullHistoryDisplayName") instanceof BBoolean)
      fullHistoryDisplayName = ((BBoolean)cx.getFacet("fullHistoryDisplayName")).getBoolean();
      
    // Cached on first use, so later changes to the history id are not reflected.
    if (displayName == null)
      displayName = SlotPath.unescape(getId().getHistoryName());
    
    if (fullHistoryDisplayName)
    {
      StringBuffer buf = new StringBuffer();
      buf.append(SlotPath.unescape(getId().getDeviceName())).append('/');
      // The device prefix is added only when the name does not already start with it, e.g. device
      // "dev" and name "temp" give "dev/temp", while "dev/temp" stays as is.
      if (!displayName.startsWith(buf.toString()))
      {
        buf.append(displayName);
        return buf.toString();
      }
    }
    
    return displayName;
  }
  
  /**
    * Equal when the base history is equal and the display names match.
    */
  public boolean equals(Object obj)
  {
    if (super.equals(obj))
    {
      // Base equality alone is not enough; a non-Fox history that compares equal to the base is
      // still rejected.
      if (!(obj instanceof BFoxHistory))
      {
        return false;
      }
      
      BFoxHistory other = (BFoxHistory) obj;
      // Two histories with the same id differ if one has an explicit display name and the other
      // has none.
      return ((displayName == null && other.displayName == null)
          || (displayName != null && displayName.equals(other.displayName)));
      
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BTypeSpec recType;
  private BPermissions permissions;
  private String displayName;
}
