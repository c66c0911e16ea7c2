/*
 * Brings alarms from a remote oBIX alarm feed into the local alarm service and sends
 * acknowledgements back to that server. The import finds its enclosing BObixAlarmDeviceExt by
 * walking up its parents and caches it. On start it asks that extension to subscribe to its href.
 * `subscribeOk` reconciles the subscription's initial alarm list against the open records in the
 * alarm database, and `processFeed` applies later feed batches. Each oBIX alarm object becomes a
 * BAlarmRecord through `updateAlarm(rec, Obj)`, which stores the alarm's relative href as the
 * `href` facet; that facet is the key for matching incoming alarms to stored records. The
 * subscription, status and faultCause properties record the result of the last subscribe attempt.
 */
package com.tridium.obix.driver.alarm;

import com.tridium.obix.driver.util.BObixSubscription;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BICollection;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.Abstime;
import obix.Contract;
import obix.Obj;
import obix.Str;
import obix.Uri;
import obix.Val;

public class BObixAlarmImport
  extends BComponent
  implements BIStatus, BIAlarmSource
{

  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public String getHref() { return getString(href); }
  public void setHref(String v) { setString(href, v, null); }

  public BAbsTime getLastReceivedTime() { return (BAbsTime)get(lastReceivedTime); }
  public void setLastReceivedTime(BAbsTime v) { set(lastReceivedTime, v, null); }

  public BObixSubscription getSubscription() { return (BObixSubscription)get(subscription); }
  public void setSubscription(BObixSubscription v) { set(subscription, v, null); }

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public BBoolean ackAlarm(BAlarmRecord rec) { return (BBoolean)invoke(ackAlarm, rec, null); }

  public Type getType() { return TYPE; }

  
  /**
   * Change callback - while running, resubscribes
   * when the href changes
   */
  public void changed(Property p, Context cx)
  {
    // While stopped or while decoding, changes only go to super, so loading a saved station sends
    // no subscribe requests.
    if (!isRunning() || cx == Context.decoding)
    {
      super.changed(p, cx);
      return;
    }
    
    if (p == href)
    { 
      getLog().trace("Alarm subject href changed - " + toPathString());

      // The old subscription is released by subscribedHref, the href of the last successful
      // subscribe. By this point the href property already holds the new value.
      getObixAlarmDeviceExt().unsubscribe(subscribedHref, this, cx);
      getObixAlarmDeviceExt().subscribe(getHref(), this, cx);
    }

    super.changed(p, cx);
  }

  /**
   * Ack processor, check Href exists and if yes ack else unack
   */
  public BBoolean doAckAlarm(BAlarmRecord record)
  {
    try
    {
      // exit if ack href is not given
      getLog().trace("AckAlarm (" + getHref() + ") " + record.toSummaryString());
      // The `ackHref` facet exists only when the imported oBIX alarm had an `ack` child (see
      // updateAlarm). Without it there is no target to invoke.
      BString ack = (BString)record.getAlarmFacet("ackHref");
      if (ack == null)
      {
        getLog().error("No href for alarm: " + record.toSummaryString());
        return BBoolean.FALSE;
      }

      Uri alarmHref = new Uri(ack.getString());

      // The request body is an object with the obix:AlarmAckIn contract and one Str child,
      // `ackUser`, that carries the record's user.
      Obj ackReq = new Obj();
      ackReq.setIs(new Contract("obix:AlarmAckIn"));
      Str user = new Str();
      user.setName("ackUser");
      user.setStr(record.getUser());
      ackReq.add(user);

      Obj ackResult = getObixClient().obixInvoke(alarmHref, ackReq);

      if (ackResult == null)
      {
        getLog().error("Empty response for ack: " + record.toSummaryString());
        return BBoolean.FALSE;
      }
      else if (ackResult.isErr())
      {
        getLog().error(ackResult.toDisplayString());
        // An error response leaves the record unacked. It still falls through to route below, so
        // the service sees the failed ack.
        record.setAckState(BAckState.unacked);
      }
      else
      {
        // A successful reply should carry an `alarm` child. Its fields are merged into the record,
        // and a positive ackTimestamp there is what marks the record acked.
        Obj alarm = ackResult.get("alarm");
        if (alarm == null)
        {
          getLog().error("Empty response for ack: " + record.toSummaryString());
          record.setAckState(BAckState.unacked);
        }
        else
        {
          updateAlarm(record, alarm);
        }
      }
    }
    catch (Exception e)
    {
      getLog().error("AckAlarm (" + getHref() + ')', e);
      record.setAckState(BAckState.unacked);
    }

    // The record is routed on every path except the two early FALSE returns (no ackHref, null
    // response). The action returns TRUE only when the record ended up acked.
    route(record); 
    return BBoolean.make(record.getAckState() == BAckState.acked);
  }
  
  public Type getDeviceExtType() { return BObixAlarmDeviceExt.TYPE; }
  public Log getLog() { return getObixAlarmDeviceExt().getLog(); }
  public BObixClient getObixClient() { return getObixAlarmDeviceExt().getObixClient(); }
    
  /**
   * The result is cached in deviceExt until `stopped` clears it, so after a restart the lookup
   * walks the parents again.
   */
  public BObixAlarmDeviceExt getObixAlarmDeviceExt()
  {
    if (deviceExt != null)
    {
      return deviceExt;
    }
    
    BComplex p = getParent();
    while (p != null)
    {
      if (p instanceof BObixAlarmDeviceExt)
      {
        deviceExt = (BObixAlarmDeviceExt)p;
        return deviceExt;
      }
      p = p.getParent();
    }
    
    //  If we can't find a device ext we are toast.
    throw new IllegalStateException();
  }
  
  public BObixNetwork getObixNetwork () { return getObixClient().getObixNetwork(); };
    
  /**
   * Actions are queued as Invocations on the network's queue instead of running on the caller's
   * thread. Callers get null, not a future.
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    return null;
  }
  
  public void started() throws Exception
  {
    // clear the cached source ord
    source = null;
    // A subscribe is requested only when the extension reports itself attached. Otherwise starting
    // does nothing beyond clearing the cached source.
    BObixAlarmDeviceExt ext = getObixAlarmDeviceExt();
    if (ext.isAttached())
    {
      ext.subscribe(getHref(), this, null);
    }
  }

  public void stopped() throws Exception
  {
    // Only an active subscription is released. deviceExt is cleared so a later start looks up the
    // enclosing extension again.
    if (getSubscription().isSubscribed())
    {
      getObixAlarmDeviceExt().unsubscribe(subscribedHref, this, null);
    }
    deviceExt = null;
    
    super.stopped();
  }  

  protected BOrdList asSource()
  {
    // Built lazily from the current slot path and reset in `started`, so a moved or renamed import
    // gets a fresh source ord once it restarts.
    if (source == null)
    {
      source = BOrdList.make(getSlotPathOrd());
    }
    return source;
  }

  protected BAlarmRecord getExistingRecord(final String href) throws Exception
  {
    // Selects every record in the alarm database and scans them in order. The first record whose
    // `href` facet equals the given string is returned, or null if none matches, so the cost grows
    // with the size of the database.
    BOrd er =
      BOrd.make("alarm:|bql:select *");

    BICollection coll = (BICollection)er.resolve(Sys.getStation()).get();
    Cursor c = coll.cursor();

    while (c.next())
    {
      BAlarmRecord rec = (BAlarmRecord)c.get();
      if (href.equals(getHref(rec)))
      {
        return rec;
      }
    }

    return null;
  }

  protected BOrdList makeSource(BComponent component)
  {
    return BOrdList.make(component.getSlotPathOrd());
  }

  /**
   * Handles one batch of feed alarms. Each entry is converted, matched to a stored record by href,
   * and then inserted, updated or skipped.
   */
  protected void processFeed(Obj feed)
  {
    // set the last received time regardless of what we eventually do with the
    // contents of this feed
    setLastReceivedTime(Clock.time());

    BObixClient client = getObixClient();

    Obj[] alarms = feed.list();
    try
    {
      for (Obj i : alarms)
      {
        BAlarmRecord newAlarm = makeAlarm(i);
        BAlarmRecord existingAlarm =
          getExistingRecord(client.getRelativeUri(i.getHref()).get());

        BString sourceStationName =
          (BString)newAlarm.getAlarmFacet("sourceStation");

        // If the alarm has a source station name and the source station name matches 
        // the current station then this is a duplicate alarm record from another alarm 
        // source, the alarm originated on this station: don't process it here, it has 
        // been routed already.
        if (sourceStationName!=null &&
          sourceStationName.getString().equals(Sys.getStation().getStationName()))
        {
          getLog().trace("Duplicate alarm: skipping alarm processing for alarm " + i.toString());
          continue;
        }

        // A new href is routed as is. A known href is routed only when a compared field differs
        // and shouldRoute agrees. The update is applied to a copy made with `newCopy(true)` rather
        // than to the stored record object.
        if (existingAlarm == null)
        {
          getLog().trace("Alarm received - " + i.toString());
          route(newAlarm);
        }
        else if (!equivalent(existingAlarm, newAlarm))
        {
          if (shouldRoute(existingAlarm, newAlarm))
          {
            BAlarmRecord copy = (BAlarmRecord)existingAlarm.newCopy(true);
            getLog().trace("Alarm being updated - " + i.toString());
            route(updateAlarm(copy, newAlarm));
          }
        }
      }
    }
    catch (Exception x)
    {
      // One failing entry ends processing of the rest of this batch. lastReceivedTime has already
      // been set.
      getLog().error("Receiving alarm event", x);
    }
  }

  protected void setSource(BAlarmRecord rec, Obj obix) throws Exception
  {
    // For example, a client named `Srv1` and an import named `Zone` give the sourceName
    // `Srv1-Zone`. The record's source is this import's own slot path ord.
    rec.addAlarmFacet("sourceName", BString.make(getObixClient().getName() + '-' + getName()));
    rec.setSource(asSource());
  }

  protected boolean shouldRoute(BAlarmRecord existingRec, BAlarmRecord newRec) 
  { 
    // Hook for subclasses. Here every changed alarm is routed.
    return true;
  }
  
  protected void subscribeFail(String cause)
  {
    getLog().error("Subscribe failure (" + cause + ") " + toPathString());
    // On failure the subscription is marked unsubscribed, status becomes fault and faultCause
    // holds the cause text.
    setSubscription(BObixSubscription.unsubscribed);
    setStatus(BStatus.fault);
    setFaultCause(cause);
  }

  protected void subscribeOk(Obj sub)
  {
    try
    {
      // Recorded before any work is done so that the catch block below can release this same href.
      subscribedHref = getHref();
      getLog().trace("Subscribe success - " + getHref());
  
      // Retrieve the known open alarms for this source from the database
      Map existingAlarms = getOpenAlarms();
      getLog().trace("Existing record count = " + existingAlarms.size());
      // Retrieve the incoming alarms from the obix subscribe call
      Map subscribedAlarms = getAlarms(sub);
      getLog().trace("Incoming record count = " + subscribedAlarms.size());
  
      // Each known open alarm from the db is found against the incoming alarm set
      // if the incoming alarm set contains a match for the database open alarm then 
      // then the database open alarm is compared to the incoming alarm to see
      // if it needs to be updated in the database.  
      // If the incoming alarm set does not have a match for the database
      // open alarm the database open alarm is closed in the database.
      int alarmsClosed = 0;
      int alarmsUpdated = 0;
      String href = null;

      BAlarmRecord existing = null;
      BAlarmRecord subscribed = null;
      // Example: open database hrefs {a, b} and incoming {b, c}. Here a is closed and b is routed
      // only if a compared field differs; the second loop then inserts c if it is open.
      for (Iterator<String> i = existingAlarms.keySet().iterator(); i.hasNext();)
      {
        href = i.next();
        existing = (BAlarmRecord)existingAlarms.get(href);
        subscribed = (BAlarmRecord)subscribedAlarms.get(href);

        if (subscribed == null)
        {
          alarmsClosed++;
          close(existing);
        }
        else if (!equivalent(existing, subscribed))
          {
            alarmsUpdated++;
            route(updateAlarm(existing, subscribed));
        }
      }
  
      // Each alarm from then incoming alarm set is found against the set of open
      // database alarms, if there is no corresponding open database alarm then 
      // the subscribed alarm is routed to insert it into the database 
      int subscribedOpen = 0;
      for (Iterator<String> i = subscribedAlarms.keySet().iterator(); i.hasNext();)
      {
        href = i.next();
        if (existingAlarms.get(href) == null)
        {
          BAlarmRecord sa = (BAlarmRecord)subscribedAlarms.get(href);
          // Incoming alarms that are no longer open are not inserted, so an alarm that both starts
          // and ends while unsubscribed leaves no record.
          if (sa.isOpen())
          {
            route(sa);
            subscribedOpen++;
          }
        }
      }
      
      getLog().trace("Existing records closed = " + alarmsClosed);
      getLog().trace("Existing records updated = " + alarmsUpdated);
      getLog().trace("New open records = " + subscribedOpen);

      setSubscription(BObixSubscription.subscribed);
      setStatus(BStatus.ok);
      setFaultCause("");
    }
    catch (Exception x)
    {
      getLog().error("Failure creating subscription", x);
      subscribeFail(x.toString());
      // Any failure during reconciliation marks the import faulted and drops the subscription that
      // was just made.
      getObixAlarmDeviceExt().unsubscribe(subscribedHref, this, null);
    }
  }

  protected void unsubscribe()
  {
    setSubscription(BObixSubscription.unsubscribed);
    // Status is set to the down form of the current status rather than a fresh value.
    setStatus(BStatus.makeDown(getStatus(), true));
    if (isRunning())
    {
      getLog().trace("Unsubscribed - " + getHref());
    }
  }

  private final void close(BAlarmRecord rec)
  {
    // close ackState, set ref times, and source state
    rec.setAckState(BAckState.acked);
    rec.setAckTime(Clock.time());
    rec.setSourceState(BSourceState.normal);
    route(rec);
  }

  private final boolean equal(Object a, Object b)
  {
    // Null-safe equality: two nulls are equal, and null never equals a value.
    if (a == null)
    {
      boolean equal = false;
      if (b == null)
      {
        equal = true;
      }
      return equal;
    }
    else if (b == null)
    {
      return false;
    }
    else
    {
      return a.equals(b);
    }
  }

  private final boolean equivalent(BAlarmRecord thisAlarm, BAlarmRecord thatAlarm)
  {
    if (!thisAlarm.getTimestamp().equals(thatAlarm.getTimestamp()))
    {
      return false;
    }
    else if (thisAlarm.getAckRequired() != thatAlarm.getAckRequired())
    {
      return false;
    }
    else if (!thisAlarm.getSourceState().equals(thatAlarm.getSourceState()))
    {
      return false;
    }
    else if (!thisAlarm.getNormalTime().equals(thatAlarm.getNormalTime()))
    {
      return false;
    }
    else if (!thisAlarm.getAckTime().equals(thatAlarm.getAckTime()))
    {
      return false;
    }
    else if (!equal(thisAlarm.getUser(), thatAlarm.getUser()))
    {
      return false;
    }
    
    // The merge lays the incoming facets over the existing ones. The result differs only when
    // incoming adds a key or changes a value, so facets present only on the stored record do not
    // count as a change.
    BFacets f = BFacets.make(thisAlarm.getAlarmData(), thatAlarm.getAlarmData());
    if (!thisAlarm.getAlarmData().equals(f))
    {
      return false;
    }
    
    return true;
  }

  private final Map getAlarms(Obj obix)
  {
    // The TreeMap is keyed by href. Because the list is walked from last to first, the first
    // listed object wins when two share an href.
    Map map = new TreeMap();
    Obj[] objs = obix.list();

    for (int i = objs.length; --i >= 0; )
    {
      BAlarmRecord rec = makeAlarm(objs[i]);
      map.put(getHref(rec), rec);
    }

    return map;
  }

  private final String getHref(BAlarmRecord rec)
  {
    BString h = (BString)rec.getAlarmFacet("href");
    return (h != null) ? h.getString() : null;
  }

  private final Map getOpenAlarms() throws Exception
  {
    Map m = new TreeMap();

    // Only records whose source is this import are read. Open ones are copied so that later
    // updates do not touch the cursor's objects.
    Cursor c = svc().getAlarmDb().getAlarmsForSource(asSource());
    while (c.next())
    {
      // Skip non-open alarms
      BAlarmRecord rec = (BAlarmRecord)c.get();

      if (rec.isOpen())
      {
        m.put(getHref(rec), rec.newCopy(true));
      }
    }

    return m;
  }

  /**
   * Gives a Val's encoded form, a ref's toString, or otherwise the display string.
   */
  private final String getVal(Obj obj)
  {
    if (obj.isVal())
    {
      return ((Val)obj).encodeVal();
    }
    else if (obj.isRef())
    {
      return obj.toString();
    }
    else
    {
      return obj.toDisplayString();
    }
  }

  private final BAlarmRecord makeAlarm(Obj obj)
  {
    return updateAlarm(new BAlarmRecord(), obj);
  }

  private final void route(BAlarmRecord rec)
  {
    if (rec == null)
    {
      return;
    }
    
    svc().routeAlarm(rec);
  }

  private final BAlarmService svc()
  {
    // The service reference is static, so all imports share it. It is looked up again once it
    // stops running. If the lookup fails, the error is logged and whatever was cached, possibly
    // null, is returned.
    if ((service != null) && service.isRunning())
    {
      return service;
    }

    try
    {
      service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    }
    catch (ServiceNotFoundException x)
    {
      getLog().error("Cannot find AlarmService", x);
    }

    return service;
  }

  private final BAlarmRecord updateAlarm(BAlarmRecord existing, BAlarmRecord incoming)
  {
    // Copies each field that `equivalent` compares, plus ackState, from incoming onto existing,
    // then merges the facets so keys absent from incoming are kept.
    if (existing.getAckRequired() != incoming.getAckRequired())
    {
      existing.setAckRequired(incoming.getAckRequired());
    }

    if (!existing.getAckTime().equals(incoming.getAckTime()))
    {
      existing.setAckTime(incoming.getAckTime());
    }

    if (!existing.getAckState().equals(incoming.getAckState()))
    {
      existing.setAckState(incoming.getAckState());
    }

    if (!existing.getNormalTime().equals(incoming.getNormalTime()))
    {
      existing.setNormalTime(incoming.getNormalTime());
    }

    if (!existing.getSourceState().equals(incoming.getSourceState()))
    {
      existing.setSourceState(incoming.getSourceState());
    }
    
    if (!existing.getTimestamp().equals(incoming.getTimestamp()))
    {
      existing.setTimestamp(incoming.getTimestamp());
    }
    
    if (!equal(existing.getUser(), incoming.getUser()))
    {
      existing.setUser(incoming.getUser());
    }
    
    // merge any new alarm facets
    existing.setAlarmData(BFacets.make(existing.getAlarmData(), incoming.getAlarmData()));
  
    return existing;  
    

  }
  
  private final BAlarmRecord updateAlarm(BAlarmRecord rec, Obj obix)
  {
    // alarm copy will contain a href,
    // as it is used to match alarms from the db
    BObixClient client = getObixClient();
    // This `href` facet is the match key used by getExistingRecord, getOpenAlarms and getAlarms.
    rec.addAlarmFacet("href",
      BString.make(client.getRelativeUri(obix.getHref()).get()));

    try {
      // A failure to set the source is only printed, and conversion continues without it.
      setSource(rec, obix);
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }

    if (obix.getDisplay() != null)
    {
      rec.addAlarmFacet("msgText", BString.make(obix.getDisplay()));
    }

    rec.setAlarmClass(getAlarmClass());
    // The contracts set ackRequired and the starting source state. Children processed below can
    // override them: an Abstime normalTimestamp forces normal, and a positive ackTimestamp sets
    // acked.
    if (obix.is(ACK_ALARM))
    {
      rec.setAckRequired(true);
      rec.setAckState(BAckState.unacked);
    }
    else
    {
      rec.setAckRequired(false);
    }

    if (obix.is(STATEFUL_ALARM))
    {
      rec.setSourceState(BSourceState.offnormal);
    }
    else
    {
      rec.setSourceState(BSourceState.normal);
    }

    rec.addAlarmFacet("feedName",
      BString.make(getName()));

    Obj[] c = obix.list();
    String s;
    // Children are walked from last to first. Children whose value is null are skipped.
    for (int i = c.length; --i >= 0; )
    {
      s = c[i].getName();
      if (c[i].isNull())
      {
        continue;
      }

      if (s.equals("timestamp"))
      {
        if (c[i].isAbstime())
        {
          rec.setTimestamp(BAbsTime.make(((Abstime)c[i]).getMillis()));
        }
        else
        {
          rec.addAlarmFacet(s, BString.make(getVal(c[i])));
        }
      }
      else if (s.equals("normalTimestamp"))
      {
        if (c[i].isAbstime())
        {
          rec.setNormalTime(BAbsTime.make(((Abstime)c[i]).getMillis()));
          rec.setSourceState(BSourceState.normal);
        }
        else
        {
          rec.addAlarmFacet(s, BString.make(getVal(c[i])));
        }
      }
      else if (s.equals("ackTimestamp"))
      {
        if (c[i].isAbstime())
        {
          long l = ((Abstime)c[i]).getMillis();
          // An ackTimestamp of zero or less leaves ack time and ack state as they were.
          if (l > 0)
          {
            rec.setAckTime(BAbsTime.make(l));
            rec.setAckState(BAckState.acked);
          }
        }
        else
        {
          rec.addAlarmFacet(s, BString.make(getVal(c[i])));
        }
      }
      else if (s.equals("ackUser"))
      {
        rec.setUser(getVal(c[i]));
      }
      else if (s.equals("ack"))
      {
        // The relative href of the ack operation is stored for doAckAlarm to invoke later.
        rec.addAlarmFacet("ackHref",
          BString.make(client.getRelativeUri(c[i].getHref()).get()));
      }
      else if (s.equals("niagara-uuid") && (c[i].isStr()))
      {
        rec.setUuid(BUuid.make(((Str)c[i]).getStr()));
      }
      else if (s.equals("notificationClass"))
      {
        // For example, a value `hvac` that the service maps to the default class leaves the
        // import's own alarm class in place. The value `defaultAlarmClass` itself is always
        // accepted.
        String v = getVal(c[i]);
        // unknown classes resolve to the default class; keep the import's class then
        if (!svc().lookupAlarmClass(v).getName().equals("defaultAlarmClass") || v.equals("defaultAlarmClass"))
        {
          rec.setAlarmClass(v);
        }
      }
      else
      {
        // Any other child name is passed through SlotPath.escape so it is valid as a facet key,
        // with its value stored as a string.
        rec.addAlarmFacet(SlotPath.escape(s), BString.make(getVal(c[i])));
      }
    }

    return rec;
  }

  /**
   * Used as the record's alarm class unless the oBIX alarm names a class that the alarm service
   * knows.
   */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")));
  public static final Property href = newProperty(0, "", null);
  public static final Property lastReceivedTime = newProperty(9, BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));
  public static final Property subscription = newProperty(67, BObixSubscription.unsubscribed, null);
  public static final Property status = newProperty(1, BStatus.down, null);
  public static final Property faultCause = newProperty(3, "", null);
  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  public static final Type TYPE = Sys.loadType(BObixAlarmImport.class);

  /**
   * Contract URIs tested with `obix.is` to decide ackRequired and whether the alarm starts
   * offnormal.
   */
  static Uri ACK_ALARM = new Uri("obix:AckAlarm");
  static Uri STATEFUL_ALARM = new Uri("obix:StatefulAlarm");

  private static BAlarmService service = null;

  /**
   * Cached enclosing extension, cleared on stop.
   */
  private BObixAlarmDeviceExt deviceExt;
  /**
   * Cached source ord list, cleared on start.
   */
  private BOrdList source; 
  /**
   * Href of the last successful subscribe, used to unsubscribe after href changes, on stop and
   * after a failed subscribe.
   */
  protected String subscribedHref;

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private final void init()
  {
    deviceExt = null;
    source = null;
    subscribedHref = null;
  }

  public BObixAlarmImport()
  {
    init();
  }
}
