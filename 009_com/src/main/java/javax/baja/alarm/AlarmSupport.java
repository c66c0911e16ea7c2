package javax.baja.alarm;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.collection.BICollection;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

/**
 * Class used by various BAlarmSource implementations to encapsulate
 * alarm generation.
 *
 */
public class AlarmSupport
{

  /**
   * Only the name is kept when no alarm service is available; the BAlarmClass is resolved again by
   * the lazy loader on later use.
   */
  public void setAlarmClass(String s)
  {
    alarmClassName = s;
    if (getAlarmService()!=null)
      alarmClass = getAlarmService().lookupAlarmClass(s);
  }
  

////////////////////////////////////////////////////////////////
// Alarm Parameters
////////////////////////////////////////////////////////////////

  /**
   * Get the source ord.
   */
  public BOrdList getSourceOrd() { return BOrdList.make(component.getNavOrd()); }


  /**
   * Get the alarmClassName for this alarmSupport.
   */
  public String getAlarmClassName() 
  { 
    // When a BAlarmSourceInfo is present its alarm class takes precedence over the name stored by
    // setAlarmClass.
    if (info!=null)
      return info.getAlarmClass();
    return alarmClassName; 
  }


  /**
   * Return true if the specified state must be acked.
   */
  public boolean isAckRequired(BSourceState sourceState)
  {
    // lazily loads the alarm service and alarm class
    getAlarmService();
    // False when the service or class lookup failed, so nothing needs an ack without a resolved
    // alarm class.
    if (alarmClass != null)
      return alarmClass.getAckRequired().includes(sourceState);
    return false;
  }

////////////////////////////////////////////////////////////////
// Source State Transitions:  Normal, Offnormal, Alert, Fault
////////////////////////////////////////////////////////////////

  public BAlarmRecord newAlert()
    throws Exception
  {
    return newAlert(BFacets.DEFAULT);
  }
  
  public BAlarmRecord newAlert(BFacets sourceDetails)
    throws Exception
  {
    BSourceState sourceState = BSourceState.alert;
    return newAlarm(sourceState, sourceDetails);
  }
  
  
  public BAlarmRecord newOffnormalAlarm()
    throws Exception
  {
    return newOffnormalAlarm(BFacets.DEFAULT);
  }
  
  public BAlarmRecord newOffnormalAlarm(BFacets sourceDetails)
    throws Exception
  {
    BSourceState sourceState = BSourceState.offnormal;
    return newAlarm(sourceState, sourceDetails);
  }

  public BAlarmRecord newFaultAlarm()
    throws Exception
  {
    return newFaultAlarm(BFacets.DEFAULT);
  }

  public BAlarmRecord newFaultAlarm(BFacets sourceDetails)
    throws Exception
  {
    BSourceState sourceState = BSourceState.fault;
    return newAlarm(sourceState, sourceDetails);
  }
  
  /**
   * Records the transition and counts it before routing, so lastX and alarmCount change even when
   * null is returned for a missing service.
   */
  protected BAlarmRecord newAlarm(BSourceState sourceState, BFacets sourceDetails)
  {    
    lastTransition = sourceState;   
    boolean ack = isAckRequired(sourceState);
    
    BAlarmRecord rec = new BAlarmRecord();
    
    // Do fw_BAlarmRecord_user check
    String user = sourceDetails.gets(USER_OVERRIDE_FACET,null);
    if (user != null)
    {  
      rec.setUser(user);
      sourceDetails = BFacets.makeRemove(sourceDetails,USER_OVERRIDE_FACET);
    }
    
    if (info!=null)
      sourceDetails = BFacets.make(info.makeAlarmData(sourceState),sourceDetails);
    
    rec.setSource(getSourceOrd());
    rec.setAlarmClass(getAlarmClassName());
    rec.setAlarmTransition(sourceState);
    rec.setSourceState(sourceState);
    rec.setAckRequired(ack);
    rec.setAlarmData(sourceDetails);

    // update the appropriate records
    if (sourceState.equals(BSourceState.offnormal))
      lastOffnormal = rec;
    else if (sourceState.equals(BSourceState.fault))
      lastFault = rec;
    else if (sourceState.equals(BSourceState.alert))
      lastAlert = rec;

    // alarmCount above 1 makes the next toNormal query the alarm database instead of transitioning
    // only the last record.
    alarmCount++;  // increment the alarm count for the flow (toNormal)
    
    // Returns null when no service is present, although the record is already stored as the last
    // one of its kind.
    if (getAlarmService()!=null)
      getAlarmService().routeAlarm(rec);
    else
      return null;
    
    return rec;
  }
  
  public synchronized BAlarmRecord toNormal()
    throws Exception
  {
    return toNormal(BFacets.DEFAULT);
  }

  /**
   * Returns an empty, unrouted record when no service is present; alarmCount and firstNormal are
   * then left unchanged.
   */
  public synchronized BAlarmRecord toNormal(BFacets sourceDetails)
    throws Exception
  {
    lastTransition = BSourceState.normal;
    BAlarmRecord exemplarRec = new BAlarmRecord();

    if (info!=null)
      sourceDetails = BFacets.make(sourceDetails, info.makeAlarmData(BSourceState.normal));

    if (getAlarmService() == null)
      return new BAlarmRecord();

    // The alarm class decides whether the normal transition itself needs an ack.
    boolean ack = alarmClass != null && alarmClass.getAckRequired().isToNormal();

      // if multiple alarms have occured, query the alarmDb, if any
      if ((alarmCount>1) || firstNormal)
      {
        // Set by the loop update after every row, skipped alerts included, so rows that are all
        // alerts suppress the default toNormal below.
        boolean sentSomething=false;
        
        StringBuffer bql = new StringBuffer();
        // Selects every record from this source whose state is not already normal.
        bql.append("alarm:|bql:select * where ");
        
        bql.append("source = OrdList '");
        // The encoded ord is escaped because it is embedded in a quoted literal inside the query
        // ord.
        bql.append(SlotPath.escape(getSourceOrd().encodeToString()));
        bql.append("' and sourceState != alarm:SourceState.normal");
        
        BOrd ord = BOrd.make(bql.toString());
        
        // The query is resolved against the alarm service as base.
        BICollection coll = (BICollection)(Object)ord.resolve(alarmService).get();
        for(Cursor c = coll.cursor(); c.next(); sentSomething=true)
        {
          // Works on a copy; the stored record changes only through what routeAlarm does with the
          // copy.
          BAlarmRecord newRec = (BAlarmRecord)((BValue)c.get()).newCopy(true);
          // Alerts are not returned to normal by this path.
          if (newRec.getSourceState() == BSourceState.alert) continue;

          newRec.setSource(getSourceOrd());
          newRec.setAlarmClass(getAlarmClassName());
          newRec.setNormalTime(Clock.time());
          newRec.setSourceState(BSourceState.normal);
          boolean curAck = false;
          // Ack stays required if either the original alarm or the class's toNormal setting
          // requires it.
          if (newRec.getAckRequired() || ack) curAck = true;
          newRec.setAckRequired(curAck);
          BFacets curFacets = newRec.getAlarmData();
          // merge the new facets into the existing alarm data
          curFacets = BFacets.make(curFacets,sourceDetails);
          newRec.setAlarmData(curFacets);
          
          if (ack)
            newRec.setAckState(BAckState.unacked);

          if (getAlarmService()!=null)
            getAlarmService().routeAlarm(newRec);
          

          // The method returns the last routed record when several were sent.
          exemplarRec = newRec;
        }
            
        if (!sentSomething)
        {
          // send default toNormal for this class, since our previous 
          // alarms have all been toNormaled
          if (ack)
            exemplarRec.setAckState(BAckState.unacked);
          exemplarRec.setSource(getSourceOrd());
          exemplarRec.setAlarmClass(getAlarmClassName());
          exemplarRec.setNormalTime(Clock.time());
          exemplarRec.setSourceState(BSourceState.normal);
          exemplarRec.setAckRequired(ack);
          exemplarRec.setAlarmData(sourceDetails);
          
          if (getAlarmService()!=null)
            getAlarmService().routeAlarm(exemplarRec);
        }
        
      }
      else  // there is only one (or no) alarms from this source
      {
        BAlarmRecord transitionedRecord = null;
        // Only one record is transitioned: the first non-normal one in the order alert, fault,
        // offnormal. Marking it normal here makes the next toNormal move to the next kind.
        if ((lastAlert!=null) && (lastAlert.isNormal()==false))
        {        
          // modify the alert
          lastAlert.setSourceState(BSourceState.normal);
          
          // check for existence in db.  if it exists, send that
          // object with the toNormal uuid, so that the recipient
          // will overwrite or insert properly
          transitionedRecord = getAlarmService().getAlarmDb().getRecord(lastAlert.getUuid());
          // Reusing the alarm's uuid lets recipients overwrite the existing alarm instead of
          // adding a second one.
          if (transitionedRecord==null)
          {
            // not in the db, build a new record with the alert's uuid
            transitionedRecord = new BAlarmRecord();
            transitionedRecord.setUuid(lastAlert.getUuid());
          }
        }
        else if ((lastFault!=null)  && (lastFault.isNormal()==false))
        {
          // modify the fault
          lastFault.setSourceState(BSourceState.normal);
          // transition this alarm
          // check for existence in db.  if it exists, send that
          // object with the toNormal uuid, so that the recipient
          // will overwrite or insert properly
          transitionedRecord = getAlarmService().getAlarmDb().getRecord(lastFault.getUuid());
          if (transitionedRecord==null)
          {
            // not in the db, build a new record with the fault's uuid
            transitionedRecord = new BAlarmRecord();
            transitionedRecord.setUuid(lastFault.getUuid());
          }
        }
        else if ((lastOffnormal!=null)  && (lastOffnormal.isNormal()==false))
        {
          // modify the Offnormal
          lastOffnormal.setSourceState(BSourceState.normal);
          // transition this alarm
          // check for existence in db.  if it exists, send that
          // object with the toNormal uuid, so that the recipient
          // will overwrite or insert properly
          transitionedRecord = getAlarmService().getAlarmDb().getRecord(lastOffnormal.getUuid());
          if (transitionedRecord==null)
          {
            // not in the db, build a new record with the offnormal's uuid
            transitionedRecord = new BAlarmRecord();
            transitionedRecord.setUuid(lastOffnormal.getUuid());
          }
        }
        else
          // there have been no alarms, send a fresh toNormal
          transitionedRecord = new BAlarmRecord();

        // update and send new toNormal
        transitionedRecord.setSource(getSourceOrd());
        transitionedRecord.setAlarmClass(getAlarmClassName());
        transitionedRecord.setNormalTime(Clock.time());
        transitionedRecord.setSourceState(BSourceState.normal);
        boolean curAck = false;
        if (transitionedRecord.getAckRequired() || ack) curAck = true;
        transitionedRecord.setAckRequired(curAck);
        BFacets curFacets = transitionedRecord.getAlarmData();
        // merge the new facets into the existing alarm data
        curFacets = BFacets.make(curFacets,sourceDetails);
        transitionedRecord.setAlarmData(curFacets);

        if (ack)
          transitionedRecord.setAckState(BAckState.unacked);
        
        // route the "transitioned record"
        if (getAlarmService()!=null)
        {
          getAlarmService().routeAlarm(transitionedRecord);
        }
          
        exemplarRec = transitionedRecord;
      }
    // Resets the flow so the next alarm starts a new count.
    firstNormal = false;
    alarmCount = 0; // reset the alarm count for the flow (toNormal)
    
    return exemplarRec;
  } 
  
  
  /**
   * Transition the source to normal.  If at most one alarm has been
   * generated, its record is updated and routed; otherwise the
   * toNormal is applied to the alarm database.
   * 
   * @param cx
   */
  public synchronized void toNormal(Context cx)
    throws Exception
  {
      toNormal(BFacets.DEFAULT, cx);
  }

  /**
   * Unlike toNormal(BFacets), the multi-alarm case is left to the alarm database, and the
   * single-alarm case also notifies a BAlarmSourceExt source.
   */
  public synchronized void toNormal(BFacets sourceDetails, Context cx)
    throws Exception
  {
    lastTransition = BSourceState.normal;
    
    if (info!=null)
      sourceDetails = BFacets.make(sourceDetails, info.makeAlarmData(BSourceState.normal));

    if (getAlarmService() == null)
      return;

    // Same shape as toNormal(BFacets): a single tracked alarm is updated and routed, otherwise the
    // database handles it.
    boolean ack = alarmClass != null && alarmClass.getAckRequired().isToNormal();
    
    // there is only one (or no) alarms from this source
    if (!((alarmCount>1) || firstNormal) )
    {
      BAlarmRecord exemplarRec = null;
      if ((lastAlert!=null) && (lastAlert.isNormal()==false))
      {
        // modify the alert
        lastAlert.setSourceState(BSourceState.normal);
        
        // check for existence in db.  if it exists, send that
        // object with the toNormal uuid, so that the recipient
        // will overwrite or insert properly
        BAlarmRecord tempExemplarRec = getAlarmService().getAlarmDb().getRecord(lastAlert.getUuid());
        exemplarRec = tempExemplarRec;
        if (exemplarRec==null)
        {
          // not in the db, build a new record with the alert's uuid
          exemplarRec = new BAlarmRecord();
          exemplarRec.setUuid(lastAlert.getUuid());
        }
      }
      else if ((lastFault!=null)  && (lastFault.isNormal()==false))
      {
        // modify the fault
        lastFault.setSourceState(BSourceState.normal);
        // transition this alarm
        // check for existence in db.  if it exists, send that
        // object with the toNormal uuid, so that the recipient
        // will overwrite or insert properly
        BAlarmRecord tempExemplarRec = getAlarmService().getAlarmDb().getRecord(lastFault.getUuid());
        exemplarRec = tempExemplarRec;
        if (exemplarRec==null)
        {
          // not in the db, build a new record with the fault's uuid
          exemplarRec = new BAlarmRecord();
          exemplarRec.setUuid(lastFault.getUuid());
        }
      }
      else if ((lastOffnormal!=null)  && (lastOffnormal.isNormal()==false))
      {
        // modify the Offnormal
        lastOffnormal.setSourceState(BSourceState.normal);
        // transition this alarm
        // check for existence in db.  if it exists, send that
        // object with the toNormal uuid, so that the recipient
        // will overwrite or insert properly
        BAlarmRecord tempExemplarRec = getAlarmService().getAlarmDb().getRecord(lastOffnormal.getUuid());
        exemplarRec = tempExemplarRec;
        if (exemplarRec==null)
        {
          // not in the db, build a new record with the offnormal's uuid
          exemplarRec = new BAlarmRecord();
          exemplarRec.setUuid(lastOffnormal.getUuid());
        }
      }
      else
        // there have been no alarms, send a fresh toNormal
        exemplarRec = new BAlarmRecord();

      // update and send new toNormal
      exemplarRec.setSource(getSourceOrd());
      exemplarRec.setAlarmClass(getAlarmClassName());
      exemplarRec.setNormalTime(Clock.time());
      exemplarRec.setSourceState(BSourceState.normal);
      boolean curAck = false;
      if (exemplarRec.getAckRequired() || ack) curAck = true;
      exemplarRec.setAckRequired(curAck);
      BFacets curFacets = exemplarRec.getAlarmData();
      // merge the new facets into the existing alarm data
      curFacets = BFacets.make(curFacets,sourceDetails);
      exemplarRec.setAlarmData(curFacets);

      if (ack)
        exemplarRec.setAckState(BAckState.unacked);
      
      // route the "exemplar record"
      getAlarmService().routeAlarm(exemplarRec);

      // Only the first ord in the source list is resolved to find the extension to notify.
      BObject obj = (BObject)getSourceOrd().get(0).resolve().get();
      if (obj instanceof BAlarmSourceExt)
        ((BAlarmSourceExt)obj).fireToNormal(exemplarRec);

    }
    else  // multiple alarms have occured, apply the toNormal to the alarmDb
    {
      // A template record carrying this source and the normal details; the database applies it and
      // nothing is routed here.
      BAlarmRecord newRec = new BAlarmRecord();
      if (ack)
        newRec.setAckState(BAckState.unacked);
      newRec.setSource(getSourceOrd());
      newRec.setAlarmClass(getAlarmClassName());
      newRec.setNormalTime(Clock.time());
      newRec.setSourceState(BSourceState.normal);
      newRec.setAckRequired(ack);
      newRec.setAlarmData(sourceDetails);
      getAlarmService().getAlarmDb().toNormal(newRec);
    }
    
    firstNormal = false;
    alarmCount = 0;

  }  
  
  
////////////////////////////////////////////////////////////////
// Acknowledgement
////////////////////////////////////////////////////////////////

  public boolean ackAlarm(BAlarmRecord rec)
    throws Exception
  {
    
    // The record passed in is changed in place and then routed.
    rec.setAckTime(Clock.time());
    
    boolean matched = false;
    rec.setAckState(BAckState.acked);
    rec.setAckRequired(false);  // ok, forget about it, the ack is received.
    rec.setAlarmClass(getAlarmClassName());

    // reset the source state if we have done the toNormal flow
    if ((lastTransition == BSourceState.normal) && (rec.getSourceState() != BSourceState.normal))
      rec.setSourceState(BSourceState.normal);
    
    // return true if this is the last alarm of this type
    if (rec.getAlarmTransition() == BSourceState.offnormal)
    {
      // True when no last record of this kind is held, false when rec is an older alarm than the
      // last one; other transitions always give false.
      matched = true;
      if (lastOffnormal!=null)
        matched = rec.getUuid().equals(lastOffnormal.getUuid());
    }
    else if (rec.getAlarmTransition() == BSourceState.fault)
    {
      matched = true;
      if (lastFault!=null)
        matched = rec.getUuid().equals(lastFault.getUuid());
    }
    else if (rec.getAlarmTransition() == BSourceState.alert)
    {
      matched = true;
      if (lastAlert!=null)
        matched = rec.getUuid().equals(lastAlert.getUuid());
    }
    
    // A routing failure, including a missing service, is only printed; the match result is still
    // returned.
    try{ getAlarmService().routeAlarm(rec); } catch(Exception e) { e.printStackTrace(); }
    
    return matched;
  }
    
  /**
   * Return the last recorded offnormal.
   */
  public BAlarmRecord getLastOffnormal() { return lastOffnormal; }  
  public BAlarmRecord getLastFault() { return lastFault; }
  public BAlarmRecord getLastAlert() { return lastAlert; }
  
  
////////////////////////////////////////////////////////////////
// Lazy loaders
////////////////////////////////////////////////////////////////

  private final BAlarmService getAlarmService()
  {
    // alarmService is assigned before the class lookup, so if only the lookup throws, later calls
    // return the service without retrying it; if getService throws, the next call retries.
    if (alarmService==null)
    {
      try { alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE); alarmClass = alarmService.lookupAlarmClass(getAlarmClassName()); }
      catch(Exception e) { System.out.println("Could Not Get AlarmService"); e.printStackTrace(); return null; }
    }
    return alarmService;
  }  
  
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////


  private final void init()
  {
    info = null;
    lastOffnormal = null;
    lastFault = null;
    lastAlert = null;
    alarmCount = 0;
    // The first toNormal after construction always goes through the database path.
    firstNormal = true;
    alarmService = null;
  }
  

  
  public AlarmSupport(BIAlarmSource component, String alarmClass)
  {
    init();
    // The source must be a BComponent, or this cast throws ClassCastException.
    this.component = (BComponent)component;
    this.alarmClassName = alarmClass;
  }

  public AlarmSupport(BIAlarmSource component, BAlarmSourceInfo info)
  {
    init();
    this.component = (BComponent)component;
    // info must be non-null; its alarm class becomes the stored name.
    this.alarmClassName = info.getAlarmClass();
    this.info = info;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BComponent component;
  String alarmClassName;
  BAlarmClass alarmClass;
  BAlarmSourceInfo info;
  /**
   * Read by ackAlarm to tell whether the toNormal flow has already happened.
   */
  BSourceState lastTransition;

  // last record generated for each transition type
  BAlarmRecord lastOffnormal;
  BAlarmRecord lastFault;
  BAlarmRecord lastAlert;
  /**
   * Alarms generated since the last completed toNormal.
   */
  int alarmCount;
  boolean firstNormal;
  
  BAlarmService alarmService;
    
  // facet key used to override the user of the alarm record
  public static final String USER_OVERRIDE_FACET = "fw_BAlarmRecord_user";

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  // Static Log Class Reference
  private static final Log logger = Log.getLog("alarm");  
  
}
