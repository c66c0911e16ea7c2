/*
 * Records station audit events into a history. When started and enabled, it opens or creates the
 * history described by its historyConfig property and registers itself as the system auditor. Each
 * audit call then appends one record to that history, and the lastRecord property receives a copy
 * after each successful append. started, serviceStarted and serviceStopped share the
 * serviceStarted guard, and changes to the enabled property while running start or stop auditing.
 * An event stamped earlier than the history's last timestamp is stored at that timestamp, with a
 * note in its operation text.
 */
package com.tridium.history.audit;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * AuditHistoryService is responsible for persisting station audit messages.
 *
 */
public class BAuditHistoryService
  extends BComponent
  implements BIService, Auditor, BIHistorySource
{ 

  public boolean getEnabled(){ return getBoolean(enabled); }
  public void setEnabled(boolean v){ setBoolean(enabled,v,null); }
  public static final Property enabled = newProperty(0,true,null);

  public BHistoryConfig getHistoryConfig(){ return (BHistoryConfig)get(historyConfig); }
  public void setHistoryConfig(BHistoryConfig v){ set(historyConfig,v,null); }
  public static final Property historyConfig = newProperty(0, 
    new BHistoryConfig(BHistoryId.make("station","AuditHistory"), BTypeSpec.make("history","AuditRecord")), null);

  public BHistoryRecord getLastRecord(){ return (BHistoryRecord)get(lastRecord); }
  public void setLastRecord(BHistoryRecord v){ set(lastRecord,v,null); }
  public static final Property lastRecord = newProperty(3,new BStringTrendRecord(),null);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuditHistoryService.class);
  
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void serviceStarted()
  {
    // ORs flag bit 2 into lastRecord's flags; unlike started(), this runs without the
    // serviceStarted guard.
    setFlags(lastRecord, getFlags(lastRecord) | 2 );
  }

  public synchronized void started()
  {
    // Repeated calls return here, so the config is not rewritten and the auditor is not registered
    // twice; serviceStopped clears the guard.
    if( serviceStarted )
      return;
    serviceStarted = true;

    setFlags(lastRecord, getFlags(lastRecord) | 2 );

    BHistoryConfig conf = getHistoryConfig();    

    //sanity fix
    conf.setRecordType(BTypeSpec.make("history","AuditRecord"));
    // The record type and id are rewritten on every start, whatever the saved config holds; the id
    // always takes the current station name with the name AuditHistory.
    conf.setId(BHistoryId.make(Sys.getStation().getStationName(),"AuditHistory"));    
  
    // When disabled, nothing is opened here; changed() starts auditing later if enabled becomes
    // true while running.
    if( getEnabled() )
      startAudit();    
  }
  
  /** Return ORD of source component in context of this fox session */
  private final BOrd getSourceOrd()
  {
    // Yields null when the component has no space or the space has no session ORD; initHistory
    // passes the result to BOrdList.make without checking it.
    BComponentSpace cs = getComponentSpace();
    if( cs == null )              return null;
    BOrd sessionOrd = cs.getOrdInSession();
    if ( sessionOrd == null ) return null;   
    
    return BOrd.make(sessionOrd, getHandleOrd());
  }

  private final void initHistory() throws ServiceNotFoundException
  {
    BHistoryConfig conf = getHistoryConfig();

    // Source and time zone are refreshed on each initialization, before the config is used to
    // create or reconfigure the history.
    conf.setSource(BOrdList.make(getSourceOrd()));    
    conf.setTimeZone(BTimeZone.getLocal());

    BHistoryId id = conf.getId();

    // Sys.getService throws ServiceNotFoundException when no history service is registered;
    // startAudit catches it and leaves the auditor unregistered.
    BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    // A missing history is created from the config, while an existing one is reconfigured; either
    // way it is then opened by id.
    if( !db.exists(id) )
      db.createHistory(conf);    
    else
      db.reconfigureHistory(conf);    
  
    history = db.getHistory(id);
    
    try
    {
      // Seeds lastRecord from the newest stored record; a failure here is only logged, so the
      // opened history is still used.
      BHistoryRecord r = history.getLastRecord();
      if( r != null )
        setLastRecord(r);
    }
    catch(Exception x)
    {
      BHistoryService.logger.error("Could not initialize \'Last Record\' property for AuditHistoryService.",x);
    }    
  }

  private final synchronized void startAudit()
  {
    try
    {
      // Failures are printed but not rethrown. The auditor is not registered when no
      // history was opened.
      initHistory();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return;
    }
    
    // Reached only after initHistory succeeded, so the history field is set before audit() can be
    // called through Sys.
    Sys.setAuditor(this);
  }

  public synchronized void serviceStopped()
  {
    // Unregisters the auditor, drops the history, and resets the guard so a later started() runs
    // its setup again.
    stopAudit();
    serviceStarted = false;
  }

  private final synchronized void stopAudit()
  {
    Sys.setAuditor(null);
    history = null;
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return serviceTypes; }  
  /**
   * The service is registered under its own type only.
   */
  private static Type[] serviceTypes = { TYPE };

////////////////////////////////////////////////////////////////
// Auditor
////////////////////////////////////////////////////////////////
    
  public synchronized void audit(AuditEvent event)
  {
    // A single record object is reused for every event; audit is synchronized, so two events never
    // overwrite it at the same time.
    if( rec == null )
      rec = BAuditRecord.fromEvent(event);
    else
      rec.setFromEvent(event);
      
    boolean appended = false;    
    
    // Remembers whether rec was already adjusted, so the retry does not add the out-of-order note
    // a second time.
    boolean outOfOrderFixup = false;
    try
    {    
      outOfOrderFixup = outOfOrderCheck(rec);
      history.append( (BHistoryRecord)rec );
      appended = true;
    }
    catch(HistoryException ex)
    {
      //retry once for servicelifecycle errors
      if( ex instanceof HistoryDeletedException || ex instanceof HistoryNotFoundException )
      {      
        initHistory();    
        if( !outOfOrderFixup )
          outOfOrderCheck(rec);
        history.append( (BHistoryRecord)rec );
        appended = true;
      }      
      else throw ex;
    }
    
    // A copy is stored because rec is overwritten by the next event.
    if( appended )
      setLastRecord((BHistoryRecord)rec.newCopy());
  }
  
  public void historyConfigChanged(BHistoryConfig conf, Property prop)
  {
    // Config edits are ignored until the component is running.
    if( !isRunning() )
      return;
    
    // Only this service's own config object is acted on, by pushing it to the database as a
    // reconfiguration.
    if( conf == getHistoryConfig() )
    {
      BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
      db.reconfigureHistory(getHistoryConfig());      
    }
  }
  
  public void changed(Property p, Context cx)
  {    
    if( !isRunning() )
      return;
    
    if( p == enabled ) // If the enabled state changed, then change the state of 
    {                  // the auditor.   
      // Each time enabled becomes true, initHistory runs again and the auditor is registered
      // again.
      if( getEnabled() )
        startAudit();
      else
        stopAudit(); 
    }
  }
  
  /**
   * Returns true after rewriting r when its timestamp is earlier than the history's last
   * timestamp. Example: last stamp 10:00:05 and an event at 10:00:03 give a record stamped
   * 10:00:05 whose operation ends with a note holding 10:00:03. Any Throwable makes it return
   * false.
   */
  protected boolean outOfOrderCheck(BAuditRecord r)
  {
    try
    {    
      BAbsTime lastTs = history.getLastTimestamp();
      BAbsTime thisTs = r.getTimestamp();
      // An empty history, with a null last timestamp, has nothing to compare against.
      if( lastTs == null || lastTs.isNull() )
        return false;
      if( !thisTs.isBefore(lastTs) )
        return false; 

      StringBuffer append = new StringBuffer();
      append.append(r.getOperation()).append(" ");      
          
      BHistoryConfig config = getHistoryConfig();
      
      BFacets f = null; 
      try
      {
        // The original time is formatted with the config's timestampFacets if present, plus the
        // config time zone and showSeconds; any failure leaves f as far as it got, possibly null.
        f = (BFacets)config.get("timestampFacets");
        
        BTimeZone tz = config.getTimeZone();
        if( f != null )
          f = BFacets.make(f, "TimeZone", tz);
        else
          f = BFacets.make("TimeZone", tz);
          
        f = BFacets.make(f, "showSeconds", BBoolean.TRUE);          
      }  
      catch(Exception e){}
      
      append.append(lex.getText("log.append.outOfOrder", new Object[]{thisTs.toString(f)}));
               
      r.setOperation(append.toString());
      r.setTimestamp(lastTs);
      return true;
    }
    catch(Throwable t)
    {
      return false;
    }    
  }

////////////////////////////////////////////////////////////////
//  Misc
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("history.png");

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  private BAuditRecord rec;      
  /**
   * Null while auditing is stopped; initHistory sets it.
   */
  private BIHistory history;

  private static Lexicon lex = Lexicon.make("history"); 
  
////////////////////////////////////////////////////////////////
// Inner
////////////////////////////////////////////////////////////////    
  
  private boolean serviceStarted;
  {
    serviceStarted =  false ;
  }

////////////////////////////////////////////////////////////////
// Autogenerated Code
////////////////////////////////////////////////////////////////  
  public BAuditHistoryService()
  {
  }
                                  
}
