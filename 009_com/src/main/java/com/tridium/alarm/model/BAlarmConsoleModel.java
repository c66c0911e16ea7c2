/*
 * Keeps one summary row per alarm source for the open alarms that reach the parent console
 * recipient, and runs operator actions (acknowledge, add notes, force clear) on alarms named in an
 * action component. On start it links the console's routeAlarm to its own routeAlarm and schedules
 * an expiry that removes the model from the console; subscribing cancels that expiry and
 * unsubscribing schedules it again while running. doRefresh must run before routed alarms are
 * taken: it sets the started flag, captures the context later used for routing, and replays the
 * console's open alarms. Rows are added and removed only while holding alarmMon, and each action
 * checks alarm-class permissions record by record.
 */
package com.tridium.alarm.model;

import com.tridium.alarm.BConsoleRecipient;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BICollection;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

/**
 * A BAlarmConsoleModel keeps one BAlarmConsoleRow per alarm source
 * for the open alarms routed from its parent BConsoleRecipient.
 * It is responsible for creating and maintaining those rows.
 */
public final class BAlarmConsoleModel extends BComponent
{

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  /**
   * Add an open alarm record to this console model.
   */
  public final static Action routeAlarm = newAction(260, new BAlarmRecord(), null);

  /**
   * Acknowledge the alarm.
   */
  public final static Action ackAlarms = newAction(260,  new BComponent(), null);

  /**
   * Force clear the alarm.
   */
  public final static Action forceClear = newAction(260,  new BComponent(), null);

  /**
   * Refresh removes all rows and rebuilds them from the
   * open alarms of the console.
   */
  public final static Action refresh = newAction(260, null);

  /**
   * Add notes to the alarm.
   */
  public final static Action addNotes = newAction(260,  new BComponent(), null);

  /**
   * Remove the model from the console.
   */
  public final static Action expire = newAction(260, null);

  /**
   * Invoke routeAlarm.
   */
  public final void routeAlarm(BAlarmRecord a) { invoke(routeAlarm, a, null); }

  /**
   * Invoke ackAlarms.
   */
  public final void ackAlarms(BComponent c) { invoke(ackAlarms, c, null); }

  /**
   * Invoke forceClear.
   */
  public final void forceClear(BComponent c) { invoke(forceClear, c, null); }

  /**
   * Invoke refresh.
   */
  public final void refresh() { invoke(refresh, null, null); }

  /**
   * Invoke addNotes.
   */
  public final void addNotes(BComponent c) { invoke(addNotes, c, null); }

  /**
   * Invoke expire.
   */
  public final void expire() { invoke(expire, null, null); }

  public final Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAlarmConsoleModel.class);

  public final void started() 
  {
    // After this link, every alarm routed to the parent console also invokes this model's
    // routeAlarm action; getConsole casts the parent, which relies on isParentLegal accepting only
    // a BConsoleRecipient.
    this.linkTo(getConsole(), BAlarmRecipient.routeAlarm, routeAlarm);
    // The expiry starts at once, so a model that gets no subscriber within expiryTime (60 seconds)
    // removes itself through doExpire.
    expireTicket = Clock.schedule(this, expiryTime, expire, null);    
  }

  public final void stopped() throws Exception
  {
    expireTicket.cancel();
  }

  /**
   * A live subscriber keeps the model alive by cancelling the pending expiry.
   */
  public final void subscribed() { expireTicket.cancel(); }

  public final void unsubscribed() 
  { 
    // The expiry is rescheduled only while running, so unsubscribing during or after stop
    // schedules nothing.
    if (this.isRunning())
      expireTicket = Clock.schedule(this, expiryTime, expire, null);
  }
  
  /**
   * Only a <code>BConsoleRecipient</code> is a legal parent.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BConsoleRecipient;
  }

  public final void doRefresh(Context cx)
  {
    // Only the first refresh's user and language are kept; doRouteAlarm ignores its own context
    // and uses this one for permission checks and for new rows.
    if (routeAlarmCx == null)
      routeAlarmCx = new BasicContext(cx.getUser(), cx.getLanguage());
      
    // Until this is set, doRouteAlarm drops every record, so no rows exist before the first
    // refresh.
    started = true;

    BAlarmConsoleRow[] rows;
    synchronized(alarmMon)
    {
      if (log.isTraceOn())
        log.trace("Refreshing alarm console");
        
      // remove any existing rows first
      rows = (BAlarmConsoleRow[])getChildren(BAlarmConsoleRow.class);
      // Old rows are removed first so that sources with no open alarms left do not survive the
      // rebuild.
      for(int i=0; i<rows.length; ++i)
        remove(rows[i]);
        
      Cursor c = getConsole().getOpenAlarms(cx);
      while(c.next())
      {
        BAlarmRecord alarm = (BAlarmRecord)c.get();
        // Records back to normal that are acknowledged or need no ack would end up as empty rows,
        // so they are skipped here.
        if (alarm.getSourceState() == BSourceState.normal && (alarm.isAcknowledged() || !alarm.getAckRequired()))
          continue;
          
        // Calling doRouteAlarm while holding alarmMon works because Java monitors are reentrant.
        doRouteAlarm(alarm, cx);
      }
    }
  }

  public final void doRouteAlarm(BAlarmRecord routedRecord, Context cx) 
  {    
    if (!started)
      return;

    // check if recipient wants it
    if(!getConsole().accept(routedRecord))
      return;

    // check if user has operator read permissions for this alarm
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    if (!hasPermissions(service, routedRecord, BPermissions.operatorRead, routeAlarmCx))
      return;

    BAlarmConsoleRow row;
    synchronized(alarmMon)
    {
      // All alarms from one source share a row named by the slot-escaped source string; get
      // returns null when that source has no row yet.
      String name = SlotPath.escape(routedRecord.getSource().toString());
      row = (BAlarmConsoleRow)get(name);
      if (row == null)
        row = new BAlarmConsoleRow(routeAlarmCx);
  
      // update may store, change or drop the record, so emptiness is only known afterwards; a new
      // row that ends empty is never added.
      row.update(routedRecord);
      
      if (row.isEmpty())
      {
        if (row.getParent() != null)
          remove(row);
      }
      else
      {
        // Base slot flags for a new row; bit 1 is added below when the user lacks operatorWrite,
        // marking the row read-only.
        int flags = 258;
        
        // read-only row without operator write permission
        if (!hasPermissions(service, routedRecord, BPermissions.operatorWrite, routeAlarmCx))
          flags |= 1;
          
        // Flags are set only when the row is first added, so an existing row keeps the flags it
        // was given then.
        if(row.getParent() == null)
          add(name, row, flags);
      }
    }    
  }

  /**
   * Reads either an "alarmSources" child, whose dynamic BOrdList properties name sources queried
   * through BQL against openAlarms, or, when that child is absent, an "alarms" child whose dynamic
   * properties are BUuids looked up in the alarm database. Uuids with no record are skipped, and
   * each result is a copy.
   */
  private BAlarmRecord[] getAlarmRecords(BAlarmService alarmService, BComponent action) throws Exception
  {
    // collect the alarms referenced in this action
    BComponent alarmSources = (BComponent)action.get("alarmSources");
    Array a = new Array(BAlarmRecord.class);

    if (alarmSources != null)
    {
      Property[] propArn = alarmSources.getDynamicPropertiesArray();
      for(int i=0; i<propArn.length; ++i)
      {
        BValue v = alarmSources.get(propArn[i]);
        if (v instanceof BOrdList)
        {
          BOrdList sources = (BOrdList)v;
          // The whole ord list is encoded and escaped into one query, and every matching open
          // alarm is collected.
          Cursor alarmCur = ((BICollection)BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '" + SlotPath.escape(sources.encodeToString()) +"'").get()).cursor();
          while(alarmCur.next())
          {
            BValue alarmRec = alarmCur.get().asValue();
            a.add(alarmRec.newCopy(true));
          }
        }
      }
    }
    else
    {
      // just look for uuids in this action
      BComponent uuidCmp = (BComponent)action.get("alarms");
      Property[] propArn = uuidCmp.getDynamicPropertiesArray();
      for(int i=0; i<propArn.length; ++i)
      {
        BUuid uuid = (BUuid)uuidCmp.get(propArn[i]);
        BAlarmRecord alarmRec = alarmService.getAlarmDb().getRecord(uuid);
        if (alarmRec != null)
          a.add(alarmRec.newCopy(true));
      }
    }

    // trim sizes the array to the records found; it is empty when nothing matched.
    return (BAlarmRecord[])a.trim();
  }

  /**
   * Records the caller may not write are skipped silently; the others are marked ackPending with
   * the caller's username and the current time, then handed to the service's ackAlarm.
   */
  public final void doAckAlarms(BComponent action, Context cx) throws Exception
  {
    if (log.isTraceOn())
      log.trace("Acknowledging alarms");

    BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmDatabase db = alarmService.getAlarmDb();

    // get alarm records
    BAlarmRecord[] alarms = getAlarmRecords(alarmService, action);
    
    // ack each open alarm
    for(int i=0; i<alarms.length; ++i)
    {
      // check that user has operatorWrite privileges
      if (!hasPermissions(alarmService, alarms[i], BPermissions.operatorWrite, cx))
        continue;

      boolean doUpdate = false;

      // A record already ackPending is not written to the database again, but it is still passed
      // to ackAlarm.
      if (alarms[i].getAckState() != BAckState.ackPending)
        doUpdate = true;  // only update the db if not already ack pending

      alarms[i].setUser(cx.getUser().getUsername());
      alarms[i].setAckTime(BAbsTime.now());
      alarms[i].setAckState(BAckState.ackPending);

      if (doUpdate)
        db.update(alarms[i]);

      alarmService.ackAlarm(alarms[i]);
    }
  }

  public final void doAddNotes(BComponent action, Context cx) throws Exception
  {
    // add notes to this alarm
    if (log.isTraceOn())
      log.trace("Add Notes to alarms");
      
    BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    // Example result: "##<now> - <user name> ##\n" followed by the action's notes text.
    StringBuffer newNotes = new StringBuffer();
    
    // notes format
    // ##<AbsTime> - <user> ##
    // <notes>
    newNotes.append("##");
    newNotes.append(BAbsTime.now().toString());
    newNotes.append(" - ");
    newNotes.append(cx.getUser().getName());
    newNotes.append(" ##\n");
    newNotes.append(((BString)action.get("notes")).toString());

    BAlarmRecord[] alarms = getAlarmRecords(alarmService, action);
    for(int i=0; i<alarms.length; ++i)
    {  
      // check that user has operatorWrite privileges
      if (!hasPermissions(alarmService, alarms[i], BPermissions.operatorWrite, cx))
        continue;

      String currNotes = alarms[i].getAlarmData().gets("notes", "");

      // The new entry goes before any existing notes, so the newest entry comes first; with no
      // notes facet the entry stands alone.
      alarms[i].setAlarmData(BFacets.make(alarms[i].getAlarmData(), "notes", BString.make(newNotes.toString() + currNotes)));
      
      alarms[i].setLastUpdate(BAbsTime.now());
      
      // rebroadcast the alarm
      alarmService.routeAlarm(alarms[i]);
      
      // push back to the source    
      alarmService.doRouteToSource(alarms[i]);
    }
  }

  public final void doExpire(Context cx)
  {
    if (log.isTraceOn())
      log.trace("Expiring Alarm Console Model: " + this.toPathString());

    // remove the console model from the alarm console
    getConsole().remove(this);
  }

  /**
   * Needs adminWrite or adminInvoke on the console, or the whole action fails with
   * PermissionException; each record then also needs adminWrite on its alarm class, or it is
   * skipped.
   */
  public final void doForceClear(BComponent action, Context cx) throws Exception
  {
    if (log.isTraceOn())
      log.trace("Alarm force clear");
      
    BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmDatabase db = alarmService.getAlarmDb();

    BUser user = cx.getUser();
    
    // check adminWrite permissions on console
    BPermissions p = user.getPermissionsFor(getConsole());
    if (!p.has(BPermissions.adminWrite) && !p.has(BPermissions.adminInvoke))
      throw new PermissionException(p + " < " + BPermissions.adminWrite);

    BAlarmRecord[] alarms = getAlarmRecords(alarmService, action);
    for(int i=0; i<alarms.length; ++i)
    {  
      BAlarmRecord rec = alarms[i];
      // As in hasPermissions, an unknown alarm class falls back to the service's default class.
      BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());
      if (ac == null)
        ac = alarmService.getDefaultAlarmClass();

      // check adminWrite privileges on AlarmClass
      if (!user.getPermissionsFor(ac).has(BPermissions.adminWrite))
        continue;

      // add alarm facet for user and time notation
      rec.addAlarmFacet("forceCleared", BString.make(user.getUsername()));

      // Existing ack and normal times are kept; only unset ones are stamped with now.
      if (rec.getAckTime().equals(BAbsTime.NULL))
        rec.setAckTime(BAbsTime.now());
        
      if (rec.getNormalTime().equals(BAbsTime.NULL))
        rec.setNormalTime(BAbsTime.now());

      // A record that was already acked keeps the user who acknowledged it.
      if (!rec.getAckState().equals(BAckState.acked))
        rec.setUser(user.getUsername());
  
      rec.setSourceState(BSourceState.normal);  
      rec.setAckState(BAckState.acked);
      
      // The record is written before the audit, and the audit runs with the caller's context.
      db.update(rec);

      // send audit
      alarmService.invoke(BAlarmService.auditForceClear, rec, cx);
    }
  }
  
  /**
   * The required permission is checked on the record's alarm class, or on the default class when
   * that lookup returns null.
   */
  private boolean hasPermissions(BAlarmService s, BAlarmRecord rec, BPermissions req, Context cx)
  {
    BAlarmClass ac = s.lookupAlarmClass(rec.getAlarmClass());
    if (ac == null)
      ac = s.getDefaultAlarmClass();

    // check if user has the requested permissions on the alarm's class
    return cx.getUser().getPermissionsFor(ac).has(req);
  }
  
  private BConsoleRecipient getConsole()
  {
    return (BConsoleRecipient)this.getParent();
  }
////////////////////////////////////////////////////////////////
// Private Fields
////////////////////////////////////////////////////////////////

  private final static BRelTime expiryTime = BRelTime.makeSeconds(60);
  /**
   * Log used for the trace messages of refresh, ack, notes, expiry and force clear.
   */
  private final static Log log = Log.getLog("alarm.alarmConsoleModel");

  /**
   * Set once by the first doRefresh and used by every later doRouteAlarm.
   */
  private volatile Context routeAlarmCx;
  /**
   * Guards the clearing, adding and removing of row children.
   */
  private Object alarmMon = new Object();
  private volatile boolean started = false;
  /**
   * Starts as Clock.expiredTicket, so stopped and subscribed have a ticket to cancel even before
   * started schedules a real one.
   */
  private volatile Clock.Ticket expireTicket = Clock.expiredTicket;

}
