package com.tridium.nd.alarm;

import com.tridium.alarm.BIUpdatableAlarmSource;
import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;

/**
 * BNiagaraAlarmDeviceExt is the alarm extension for a remote niagara device.
 */
public class BNiagaraAlarmDeviceExt
  extends BAlarmDeviceExt
  implements BINiagaraDeviceExt, BFoxClientConnection.Interest, BIUpdatableAlarmSource
{

//////////////////////////////////////////////////////////////////
// Property: alarmClass
//////////////////////////////////////////////////////////////////

public static final Property alarmClass = newProperty(0, "defaultAlarmClass",
  BFacets.make("fieldEditor", BString.make("alarm:DeviceExtAlarmClassFE")));

/**
 * Get the AlarmClass property for this device ext.
 *
 * @see #alarmClass
 */
public String getAlarmClass() { return getString(alarmClass); }

/**
 * Set the AlarmClass property for this device ext.
 *
 * @see #alarmClass
 */
public void setAlarmClass(String v) { setString(alarmClass, v, null); }

//////////////////////////////////////////////////////////////////
// Property: sourceName
//////////////////////////////////////////////////////////////////

public static final Property sourceName = newProperty(0,
  new BTextCustomizer(BTextOp.prepend, BFormat.make("%parent.parent.displayName%:")), null);

/**
 * Get the SourceName property for this device ext.
 *
 * @see #sourceName
 */
public BTextCustomizer getSourceName() { return (BTextCustomizer)get(sourceName); }

/**
 * Set the SourceName property for this device ext.
 *
 * @see #sourceName
 */
public void setSourceName(BTextCustomizer v) { set(sourceName, v, null); }

//////////////////////////////////////////////////////////////////
// Property: workerState
//////////////////////////////////////////////////////////////////

public static final Property workerState = newProperty(3, "", null);

/**
 * Get the WorkerState property for this device ext.
 *
 * @see #workerState
 */
public String getWorkerState() { return getString(workerState); }

/**
 * Set the WorkerState property for this device ext.
 *
 * @see #workerState
 */
public void setWorkerState(String v) { setString(workerState, v, null); }

//////////////////////////////////////////////////////////////////
// Property: lastSendTime
//////////////////////////////////////////////////////////////////

public static final Property lastSendTime = newProperty(9, BAbsTime.NULL,
  BFacets.make("showMilliseconds", BBoolean.TRUE));

/**
 * Get the LastSendTime property for this device ext.
 *
 * @see #lastSendTime
 */
public BAbsTime getLastSendTime() { return (BAbsTime)get(lastSendTime); }

/**
 * Set the LastSendTime property for this device ext.
 *
 * @see #lastSendTime
 */
public void setLastSendTime(BAbsTime v) { set(lastSendTime, v, null); }

//////////////////////////////////////////////////////////////////
// Property: lastSendFailureTime
//////////////////////////////////////////////////////////////////

public static final Property lastSendFailureTime = newProperty(9, BAbsTime.NULL,
  BFacets.make("showMilliseconds", BBoolean.TRUE));

/**
 * Get the LastSendFailureTime property for this device ext.
 *
 * @see #lastSendFailureTime
 */
public BAbsTime getLastSendFailureTime() { return (BAbsTime)get(lastSendFailureTime); }

/**
 * Set the LastSendFailureTime property for this device ext.
 *
 * @see #lastSendFailureTime
 */
public void setLastSendFailureTime(BAbsTime v) { set(lastSendFailureTime, v, null); }

//////////////////////////////////////////////////////////////////
// Property: lastSendFailureCause
//////////////////////////////////////////////////////////////////

public static final Property lastSendFailureCause = newProperty(1, "", null);

/**
 * Get the LastSendFailureCause property for this device ext.
 *
 * @see #lastSendFailureCause
 */
public String getLastSendFailureCause() { return getString(lastSendFailureCause); }

/**
 * Set the LastSendFailureCause property for this device ext.
 *
 * @see #lastSendFailureCause
 */
public void setLastSendFailureCause(String v) { setString(lastSendFailureCause, v, null); }

//////////////////////////////////////////////////////////////////
// Action: updateAlarm
//////////////////////////////////////////////////////////////////

public static final Action updateAlarm = newAction(4, new BAlarmRecord(), null);

/**
 * Invoke the UpdateAlarm action.
 *
 * @see #updateAlarm
 */
public void updateAlarm(BAlarmRecord v) { invoke(updateAlarm, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BNiagaraAlarmDeviceExt.class);

  public void updateStatus()
  {
    BStatus nowStatus = getDevice().getStatus();
    // The checks cascade from disabled, to fault, to down. A transition into disabled or fault
    // kills the worker. A down device leaves the worker as it is. Coming out of stale, or a
    // non-down status after down, restarts the worker, and a recovery from fault or disabled into
    // ok reruns the init jobs.
    if ((!oldStatus.isStale() && !oldStatus.isDisabled()) || nowStatus.isDisabled())
    {
      if (!oldStatus.isDisabled() && nowStatus.isDisabled())
      {
        if (worker!=null) worker.kill("disabled");
      }
      else if ((!oldStatus.isStale() && !oldStatus.isFault()) || nowStatus.isFault())
      {
        if ( !oldStatus.isFault() && nowStatus.isFault() )
        {
          if (worker!=null) worker.kill("fault");
        }
        else if ((!oldStatus.isStale() && !oldStatus.isDown()) || nowStatus.isDown())
        {
          if (!oldStatus.isDown())
          {
            nowStatus.isDown();
          }
        }
        else
        {
          // Reached when the status was down or stale and is now none of disabled, fault or down.
          // The init jobs resend anything updated since lastSendTime.
          initWorker(true);
        }
      }
      else
      {
        // Reached when the previous status was disabled and the new one is not. The queue is
        // cleared and no init jobs are queued.
        initWorker(false);
      }
    }
    else
    {
      // Reached only for the first update after construction, when oldStatus is still stale and
      // the device is not disabled.
      initWorker(false);
    }
    // Later calls compare against this value, so it must be saved after every branch has run.
    oldStatus = nowStatus;
  }

  @Override
  public void started() throws Exception
  {
    // only updates here if the station is already started;
    // otherwise updateStatus() is called on stationStarted()
   if (Sys.isStationStarted()) updateStatus();
  }

  @Override
  public void stationStarted() throws Exception
  {
    updateStatus();
  }

  private final void initWorker(boolean doInit)
  {
    // The queue is cleared and refilled while its lock is held, so other threads cannot see it in
    // a half-filled state. The three jobs run in order: new alarms, then updates that carry notes,
    // then pending acks.
    synchronized(workQueue)
    {
      workQueue.clear();

      if (doInit)
      {
        // All three jobs use the same lastSendTime, read once at the moment this call is made.
        workQueue.enqueue(new InitNewAlarms(getLastSendTime()));
        workQueue.enqueue(new InitAlarmUpdates(getLastSendTime()));
        workQueue.enqueue(new InitAckPending());
      }
    }
    if (worker == null)
    {
      worker = new AlarmWorker(this, workQueue);
    }
    // A worker that was killed and then left in this field is restarted here, not replaced.
    if (!worker.isRunning())
    {
      worker.start();
    }
  }

  /**
   * If the extension is being stopped, we are no longer
   * running, shutting down the worker thread.  Don't attempt
   * to send alarms.
   */
  public void stopped()
  {
    if (worker!=null)
    {
      worker.kill("ext stopped");
      // Clearing the field makes the next initWorker create a fresh AlarmWorker.
      worker=null;
    }
  }

  public void doUpdateAlarm(BAlarmRecord fromSub) throws Exception
  {
    if (logger.isTraceOn())
      logger.trace(new StringBuffer("BNiagaraAlarms.doUpdateAlarm: ").append(fromSub.getTimestamp()).append(' ').append(fromSub.getAlarmClass()).append(' ').append(fromSub.getSource()).toString());
    // Routing uses the status cached at the last updateStatus, not the live device status. When
    // the device is down or disconnected, the init jobs are queued again before the new record, so
    // the resync runs first.
    if ( !oldStatus.isDisabled() && !oldStatus.isFault() )
    {
      if ( oldStatus.isDown()
          || !((BNiagaraStation)getDevice()).getClientConnection().isConnected())
      {
        initWorker(true);
      }
      workQueue.enqueue(makeAlarmRecordQueueItem(fromSub));
    }
  }

  public BBoolean doAckAlarm(BAlarmRecord fromSub) throws Exception
  {
    BAlarmRecord fromRemote = (BAlarmRecord)fromSub.newCopy();

    if (logger.isTraceOn())
      logger.trace(new StringBuffer("BNiagaraAlarms.doAckAlarm: ").append(fromRemote.getTimestamp()).append(' ').append(fromRemote.getAlarmClass()).append(' ').append(fromRemote.getSource()).toString());

    // drop the last element of the route (the source remote station)
    BOrdList source = fromRemote.getSource();
    // The source list must hold at least one element; when it is empty, size()-1 is -1.
    fromRemote.setSource(BOrdList.remove(source, source.size()-1));

    // look for an hyperlinkOrd (facet) in the alarmData (baja:Map)
    // if found, and it starts with this station's session ord segment, strip
    // off the excess before adding the hyperlinkOrd to the remote server...
    //
    BObject o = fromRemote.getAlarmData().get("hyperlinkOrd");
    // The hyperlink is rewritten only when it starts with the session segment for this station.
    // Any other hyperlink is forwarded unchanged.
    if (o != null)
    {
      String originatingStationHyperlinkPrefix = AlarmWorker.makeStationSessionOrdSegment((BNiagaraStation)getParent());
      if (o.toString().startsWith(originatingStationHyperlinkPrefix))
      {
        // strip off the prefix
        String newHyperlinkOrd = o.toString().substring(originatingStationHyperlinkPrefix.length());

        // put the modified hyperlinkOrd back in...
        fromRemote.setAlarmData(
            BFacets.make(fromRemote.getAlarmData(),
                         "hyperlinkOrd",
                         BString.make(newHyperlinkOrd)));
      }
    }

    if ( !oldStatus.isDisabled() && !oldStatus.isFault() )
    {
      if ( oldStatus.isDown()
           || !((BNiagaraStation)getDevice()).getClientConnection().isConnected())
      {
        initWorker(true);
      }
      workQueue.enqueue(makeAlarmRecordQueueItem(fromRemote));
    }

    // Returns true whether or not the ack was queued. When the device is disabled or in fault, the
    // ack is dropped silently.
    return BBoolean.make(true); // we are ok with the acknowledgement from the remote station
  }

  public void doRouteAlarm(BAlarmRecord fromSub) throws Exception
  {
    if ( !oldStatus.isDisabled() && !oldStatus.isFault() )
    {
      if ( oldStatus.isDown()
           || !((BNiagaraStation)getDevice()).getClientConnection().isConnected())
      {
        initWorker(true);
      }
      workQueue.enqueue(makeAlarmRecordQueueItem(fromSub));
    }
  }

  public BStationRecipient[] getRegisteredStationRecipients()
  {
    try
    {
      Array recipients = new Array(BStationRecipient.class);
      doGetRegisteredRecipients(Sys.getService(BAlarmService.TYPE),
                                recipients);
      return (BStationRecipient[])recipients.trim();
    }
    catch (Exception e)
    {
      // A lookup failure, for example when no alarm service is registered, gives an empty array
      // instead of an exception.
      return new BStationRecipient[0];  // keep going with no subscribers
    }
  }

  /**
   * Walks alarm class folders recursively under the service, collecting every station recipient
   * whose remoteStation matches this device's name.
   */
  private final void doGetRegisteredRecipients(BComponent root, Array result)
  {
    BComponent[] comps = root.getChildComponents();
    for (int i = 0; i < comps.length; ++i)
    {
      if (comps[i] instanceof BAlarmClassFolder)
      {
        doGetRegisteredRecipients(comps[i], result);
      }
      else if (comps[i] instanceof BStationRecipient
               && getDevice() != null
               && ((BStationRecipient)comps[i]).getRemoteStation().equals(getDevice().getName()))
      {
        result.add(comps[i]);
      }
    }
  }

  public void serverOpened() { }
  public void serverClosed() { }

  public void clientOpened() { }
  public void clientClosed() { }

  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("NiagaraAlarmDeviceExt");
    out.prop("deviceStatus", "" + oldStatus);
    out.prop("queueSize", "" + workQueue.size());
    // At most the first three queued entries are listed, by class only. For example, with 7
    // entries queued, sigSize is 3.
    int sigSize = workQueue.size() > 3 ? 3 : workQueue.size();
    Object[] elems = workQueue.toArray();
    for (int i=0; i<sigSize; ++i)
      out.prop( "queueElem" + i, "" + elems[i].getClass()) ;
    if (worker == null)
      out.prop("worker", "null");
    else
      out.prop("worker", getWorkerState());
    out.endProps();

    super.spy(out);
  }

  /**
   * Construct an alarm record queue item.  If the alarm service is
   * coalescing alarm records then construct a coalescable queue item.
   */
  private final AlarmRecordQueueItem makeAlarmRecordQueueItem(BAlarmRecord alarm)
  {
    // This is checked each time an item is created, so changing the service setting affects only
    // records queued afterwards.
    boolean coalesce = ((BAlarmService)Sys.getService(BAlarmService.TYPE)).getCoalesceAlarms();
    if (coalesce) {
      return(new CoalesceableAlarmRecordQueueItem(alarm));
    } else {
      return(new AlarmRecordQueueItem(alarm));
    }
  }

  interface InitJob { public void execute(); }

  class InitNewAlarms implements InitJob
  {
    public void execute()
    {
      String bqlQuery = new StringBuffer("alarm:|bql:select * where lastUpdate > AbsTime '").append(startTime.encodeToString()).append('\'').toString();

      BStationRecipient[] recipients = getRegisteredStationRecipients();

      // When no recipient on the alarm service is bound to this device, nothing is routed, so the
      // query is never run.
      if (recipients.length <= 0) return;

      BICollection alarms = (BICollection)BOrd.make(bqlQuery).resolve().get();
      Cursor ac = alarms.cursor();

      // Index 0 holds the plain subscribed classes, and indices 1 to 3 hold the classes subscribed
      // at each escalation level, so escLevel can index the array directly.
      Array[] subLists = new Array[4];
      int enqueued = 0;

      while (ac.next())
      {
        BAlarmRecord alarm = (BAlarmRecord)ac.get();
        String esc = alarm.getAlarmData().gets(BAlarmClass.ESCALATED, null);
        int escLevel = 0;
        if (esc != null)
        {
          if (esc.equals(BAlarmClass.LEVEL_1))
            escLevel = 1;
          else if (esc.equals(BAlarmClass.LEVEL_2))
            escLevel = 2;
          else if (esc.equals(BAlarmClass.LEVEL_3))
            escLevel = 3;
        }

        for (int j = 0; j < recipients.length; j++)
        {
          // init the sublists
          subLists[0] = new Array(recipients[j].getSubscribedAlarmClasses());
          subLists[1] = new Array(recipients[j].getSubscribedEscalatedAlarmClasses(1));
          subLists[2] = new Array(recipients[j].getSubscribedEscalatedAlarmClasses(2));
          subLists[3] = new Array(recipients[j].getSubscribedEscalatedAlarmClasses(3));

          // Escalation is cumulative: an alarm escalated to level 2 is checked against the plain
          // subscription list and the level 1 and level 2 lists. A recipient that matches on
          // several levels enqueues the same alarm more than once. With a coalescing queue those
          // copies collapse into one entry, because they share a key.
          for (int k = 0; k <= escLevel; ++k)
          {
            if (subLists[k].contains(alarm.getAlarmClass()))
            {
              if (recipients[j].accept(alarm))
              {
                workQueue.enqueue(makeAlarmRecordQueueItem(alarm));
                ++enqueued;
              }
            }
          }
        }
      }

      if (logger.isTraceOn()) { logger.trace(new StringBuffer("enqueued ").append(enqueued).append(" alarms").toString()); }
    }

    public InitNewAlarms(BAbsTime whenStarted)
    {
      startTime = whenStarted;
    }

    BAbsTime startTime;
  }

  class InitAlarmUpdates implements InitJob
  {
    public void execute()
    {
      String bqlQuery = new StringBuffer("alarm:|bql:select * where lastUpdate > AbsTime '").append(startTime.encodeToString()).append('\'').toString();

      // Only alarms whose source ends with this extension's slot path, that carry notes and that
      // are not ack pending are resent. Ack pending ones are handled by InitAckPending.
      bqlQuery = new StringBuffer().append(bqlQuery).append(" AND source LIKE '%").append(getSlotPath()).append("' AND alarmData LIKE '%notes=%' AND ackState != alarm:AckState.ackPending").toString();

      BICollection alarms = (BICollection)BOrd.make(bqlQuery).resolve().get();
      Cursor ac = alarms.cursor();
      int enqueued = 0;
      while (ac.next())
      {
        BAlarmRecord alarm = (BAlarmRecord)ac.get();
        workQueue.enqueue(makeAlarmRecordQueueItem(alarm));
        ++enqueued;
      }

      if (logger.isTraceOn()) { logger.trace(new StringBuffer("enqueued ").append(enqueued).append(" alarms").toString()); }
    }

    public InitAlarmUpdates(BAbsTime whenStarted)
    {
      startTime = whenStarted;
    }

    BAbsTime startTime;
  }

  class InitAckPending implements InitJob
  {
    public void execute()
    {
      String bqlQuery = "alarm:|bql:select * from ackPendingAlarms";

      BICollection alarms = (BICollection)BOrd.make(bqlQuery).resolve().get();
      Cursor ac = alarms.cursor();
      int enqueued = 0;
      while (ac.next())
      {
        BAlarmRecord alarmRecord = (BAlarmRecord)ac.get();

        // check the source to see whether we should send this back
        // to remote station...
        BOrdList source = alarmRecord.getSource();

        // A record with an empty source route cannot have come through this extension, so it is
        // skipped. This also keeps source.size()-1 from going negative.
        if (source.size() == 0) continue; // no source route
        BOrd lastSourceElem = source.get(source.size()-1);
        // Only records whose last route element is this extension are acks that came from the
        // remote station, and only those are sent back to it.
        if (lastSourceElem.toString().equals(getSlotPath().toString()))
        {
          BAlarmRecord fromRemote = (BAlarmRecord)alarmRecord.newCopy();
          fromRemote.setSource(BOrdList.remove(source, source.size()-1));
          // look for an hyperlinkOrd (facet) in the alarmData (baja:Map)
          // if found, and it starts with the hyperlink prefix strip
          // off the excess before adding the hyperlinkOrd to the remote server...
          //
          BObject o = fromRemote.getAlarmData().get("hyperlinkOrd");
          if (o != null)
          {
            String origStationPrefix = AlarmWorker.makeStationSessionOrdSegment((BNiagaraStation)getParent());
            if (o.toString().startsWith(origStationPrefix))
            {
              // strip off the prefix
              String newHyperlinkOrd = o.toString().substring(origStationPrefix.length());

              // put the modified hyperlinkOrd back in...
              fromRemote.setAlarmData(
                                      BFacets.make(fromRemote.getAlarmData(),
                                                   "hyperlinkOrd",
                                                   BString.make(newHyperlinkOrd)));
            }
          }
          workQueue.enqueue(makeAlarmRecordQueueItem(fromRemote));
          ++enqueued;
        }
      }
      if (logger.isTraceOn()) { logger.trace(new StringBuffer("enqueued ").append(enqueued).append(" alarm acks").toString()); }
    }
  }

  static class CoalesceableAlarmRecordQueueItem extends AlarmRecordQueueItem implements ICoalesceable
  {
    CoalesceableAlarmRecordQueueItem(BAlarmRecord alarm) { super(alarm); }

    /**
     * Keep this item if the existing item is older, otherwise keep
     * the existing item.
     */
    public ICoalesceable coalesce(ICoalesceable existing)
    {
      // Ties keep the existing item: this item replaces the queued one only when the queued
      // record's lastUpdate is strictly earlier than this record's.
      if ((existing instanceof AlarmRecordQueueItem) &&
        ( ((AlarmRecordQueueItem)existing).record.getLastUpdate().isBefore(record.getLastUpdate()) ) )
        return(this);

      return(existing);
    }

    /**
     * The key is the uuid alone, so every update for one alarm coalesces into a single entry
     * holding the record with the latest lastUpdate, whatever its source state.
     */
    public Object getCoalesceKey() { return(record.getUuid()); }
  }

  /**
   * A queue item for pushing alarms to the client thread.
   */
  static class AlarmRecordQueueItem implements ICoalesceable
  {
    AlarmRecordQueueItem(BAlarmRecord record)
    {
      // because record is mutable (and is probably already in a queue
      // for some other active subscriber), we should copy it before
      // enqueueing.
      //
      this.record = (BAlarmRecord)record.newCopy();
    }

    /**
     * Keep this item if the existing item is older, otherwise keep
     * the existing item.
     */
    public ICoalesceable coalesce(ICoalesceable existing)
    {
      if ((existing instanceof AlarmRecordQueueItem) &&
        ( ((AlarmRecordQueueItem)existing).record.getLastUpdate().isBefore(record.getLastUpdate()) ) )
        return(this);

      return(existing);
    }

    public Object getCoalesceKey() { return(record.getUuid().toString() + record.getSourceState().toString()); }

    BAlarmRecord record;
  }

  private final void initState()
  {
    workQueue = new CoalesceQueue();

    // Starting as stale makes the first updateStatus take the restart path.
    oldStatus = BStatus.stale;
  }

  public BNiagaraAlarmDeviceExt()
  {
    initState();
  }

  private Queue workQueue;
  AlarmWorker                worker;
  private BStatus              oldStatus;

  public static final Log logger = Log.getLog("niagara.alarms");
}
