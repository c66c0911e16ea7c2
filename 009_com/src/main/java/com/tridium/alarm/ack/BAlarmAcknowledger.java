package com.tridium.alarm.ack;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BITable;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * The abstract superclass of acknowledgers.  Subclasses acknowledge alarm
 * records through the alarm service and keep daily totals of acks,
 * failures and received messages.  All instances share one worker thread.
 *
 * @see javax.baja.alarm.BAlarmService
 */
public abstract class BAlarmAcknowledger
  extends BComponent
  implements BIStatus
{
  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(2051, BStatus.ok, null);

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Slot for the {@code ackAlarmsFromSameSource} property.
   * @see #getAckAlarmsFromSameSource
   * @see #setAckAlarmsFromSameSource
   */
  public static final Property ackAlarmsFromSameSource = newProperty(0, true, null);

  /**
   * Slot for the {@code lastAlarmAcked} property.
   * @see #getLastAlarmAcked
   * @see #setLastAlarmAcked
   */
  public static final Property lastAlarmAcked      = newProperty(2115, "", null);

  /**
   * Slot for the {@code lastAlarmAckedTime} property.
   * @see #getLastAlarmAckedTime
   * @see #setLastAlarmAckedTime
   */
  public static final Property lastAlarmAckedTime  = newProperty(2115, BAbsTime.NULL, null);

  /**
   * Slot for the {@code lastAlarmAckedFailureTime} property.
   * @see #getLastAlarmAckedFailureTime
   * @see #setLastAlarmAckedFailureTime
   */
  public static final Property lastAlarmAckedFailureTime = newProperty(2115, BAbsTime.NULL, null);

  /**
   * Slot for the {@code lastAlarmAckedFailureCause} property.
   * @see #getLastAlarmAckedFailureCause
   * @see #setLastAlarmAckedFailureCause
   */
  public static final Property lastAlarmAckedFailureCause        = newProperty(2115, "", null);

  /**
   * Slot for the {@code totalAlarmsAckedToday} property.
   * @see #getTotalAlarmsAckedToday
   * @see #setTotalAlarmsAckedToday
   */
  public static final Property totalAlarmsAckedToday = newProperty(2115, 0, null);

  /**
   * Slot for the {@code totalAlarmAckedFailures} property.
   * @see #getTotalAlarmAckedFailures
   * @see #setTotalAlarmAckedFailures
   */
  public static final Property totalAlarmAckedFailures = newProperty(2115, 0, null);

  /**
   * Slot for the {@code totalMessagesReceivedToday} property.
   * @see #getTotalMessagesReceivedToday
   * @see #setTotalMessagesReceivedToday
   */
  public static final Property totalMessagesReceivedToday  = newProperty(2115, 0, null);

  /**
   * Slot for the {@code resetTotals} action.  This resets the daily totals.
   * @see #resetTotals
   */
  public static final Action resetTotals = newAction(20, null);

  /**
   * Slot for the {@code alarmAcked} event.  This event is fired whenever
   * an alarm record is acknowledged.
   * @see #fireAlarmAcked
   */
  public static final Topic alarmAcked = newTopic(0, null);

  ////////////////////////////////////////////////////////////////
  // Property accessors
  ////////////////////////////////////////////////////////////////
  
  /** READONLY - Get the acknowledger status */
  public BStatus getStatus() { return (BStatus)get(status); }

  /** READONLY - Set the acknowledger status */
  public void setStatus(BStatus v) { set(status, v, null); }
  
  /** Is the acknowledger enabled or not? */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /** Set the flag to enable the acknowledger or not */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  /** Do we ack all alarms from the same source? */
  public boolean getAckAlarmsFromSameSource() { return getBoolean(ackAlarmsFromSameSource); }
  
  /** Set whether we ack all alarms from the same source? */
  public void setAckAlarmsFromSameSource(boolean v) { setBoolean(ackAlarmsFromSameSource, v, null); }
  
  /** READONLY - Last alarm uuid acked */
  public String getLastAlarmAcked() { return getString(lastAlarmAcked); }

  /** READONLY - Set the last alarm uuid acked */
  public void setLastAlarmAcked(String v) { setString(lastAlarmAcked, v, null); }
  
  /** READONLY - Last alarm time successfully ack'd */
  public BAbsTime getLastAlarmAckedTime() { return (BAbsTime) get(lastAlarmAckedTime); }

  /** READONLY - Set the last alarm time successfully ack'd */
  public void setLastAlarmAckedTime(BAbsTime v) { set(lastAlarmAckedTime, v, null); }
  
  /** READONLY - Last alarm time failed to ack */
  public BAbsTime getLastAlarmAckedFailureTime() { return (BAbsTime) get(lastAlarmAckedFailureTime); }

  /** READONLY - Set the last alarm time failed to ack */
  public void setLastAlarmAckedFailureTime(BAbsTime v) { set(lastAlarmAckedFailureTime, v, null); }

  /** READONLY - Last failure message detail */
  public String getLastAlarmAckedFailureCause() { return getString(lastAlarmAckedFailureCause); }

  /** READONLY - Set the last failure message detail */
  public void setLastAlarmAckedFailureCause(String v) { setString(lastAlarmAckedFailureCause, v, null); }
  
  /** READONLY - Total alarms ack'd today */
  public int getTotalAlarmsAckedToday() { return getInt(totalAlarmsAckedToday); }

  /** READONLY - Set the total alarms ack'd today */
  public void setTotalAlarmsAckedToday(int v) { setInt(totalAlarmsAckedToday, v, null); }

  /** READONLY - Total alarm ack failures today */
  public int getTotalAlarmAckedFailures() { return getInt(totalAlarmAckedFailures); }

  /** READONLY - Set the total alarm ack failures today */
  public void setTotalAlarmAckedFailures(int v) { setInt(totalAlarmAckedFailures, v, null); }

  /** READONLY - Total messages received today */
  public int getTotalMessagesReceivedToday() { return getInt(totalMessagesReceivedToday); }

  /** READONLY - Set the total messages received today */
  public void setTotalMessagesReceivedToday(int v) { setInt(totalMessagesReceivedToday, v, null); }
  
  /** Zeros out the daily totals */
  public void resetTotals() { invoke(resetTotals, null, null); }

  /** Fire the alarmAcked event for an acknowledged alarm record */
  public void fireAlarmAcked(BAlarmRecord record) { fire(alarmAcked, record, null); }
  
  ////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Slot for the type.
   */
  public static final Type TYPE = Sys.loadType(BAlarmAcknowledger.class);

  ////////////////////////////////////////////////////////////////
  // Framework Methods
  ////////////////////////////////////////////////////////////////
  
  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // The numeric ids are framework callback codes: 2 for a property change, 11 for started and 12
    // for stopped. Each case still falls through to super.fw.
    switch(id)
    {
      // If an enabled value has changed on the acker, then change the status as a result
      case 2:
        fwChanged((Property)a);
        break;
        
      // On started, setup the midnight runner, and start up the worker thread if necessary
      case 11:
        fwStarted();
        break;
        
      // On stopped, kill the worker thread if needed
      case 12:
        fwStopped();
        break;
        
    }
    
    return super.fw(id, a, b, c, d);
  }
  
  /**
   * Set the status, start the shared worker for the first instance
   * and schedule the midnight reset of the totals
   */
  private final void fwStarted()
  {
    // The status follows the enabled flag from the start, because fwChanged only reacts to changes
    // made while the component is running.
    setStatus(getEnabled() ? BStatus.ok : BStatus.disabled);
    
    // Increase the number of active instances
    int num;
    // The count is shared by all acknowledger instances; the lock keeps concurrent start and stop
    // calls from losing an update.
    synchronized (compRefCountMonitor)
    {
      num = ++compRefCount;
    }

    // If this is the first acknowledger instance then we need to start the worker thread
    if (num == 1)
    {
      if (log.isTraceOn())
      {
        log.trace("Starting Alarm Acknowledger Worker");
      }
      
      // Start up the worker thread
      worker = new Worker(new Queue(512));
      // Only the first instance creates the shared worker; its queue holds up to 512 pending
      // tasks.
      worker.start("alarmAcknowledger");
    }    
    
    startMidnightReset();
  }
  
  /**
   * Shutdown the worker thread if this is the last instance to get stopped
   */
  private final void fwStopped()
  {
    // Cancels the pending midnight reset so a stopped component is not invoked by the clock.
    if (resetTicket != null)
    {
      resetTicket.cancel();
      resetTicket = null;
    }
    
    // Decrease the number of active instances
    int num;
    synchronized (compRefCountMonitor)
    {
      // The worker is stopped and cleared outside the lock, so a start and a stop running at the
      // same moment can race over the shared worker field.
      num = --compRefCount;
    }
    
    // If we are left with no running acknowledger instances, we can exit the thread
    if (num <= 0)
    {
      if (log.isTraceOn())
      {
        log.trace("Stopping Alarm Acknowledger Worker");
      }
      
      // Shutdown the worker
      worker.stop();
      worker = null;
    }
  }
  
  /**
   * Handle possible change of enabled flag status property
   */
  private final void fwChanged(Property prop)
  {
    // If the acknowledger is running, and the enabled flag has changed, 
    // then set the status accordingly
    if (isRunning() && prop == enabled)
    {
      // Re-evaluated only for the enabled slot, so that status changes and other property writes
      // do not loop back into this handler.
      setStatus(getEnabled() ? BStatus.ok : BStatus.disabled);
    }
  }
  
  // Post self-scheduled stuff ///////////////////////////////////////////////
 
  /**
   * Override post for the resetTotals action.
   */
  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // resetTotals is run on the shared acknowledger worker rather than the default action thread,
    // so it is handled in the same queue as the ack tasks.
    if (action == resetTotals)
    {
      post(new Invocation(this, action, arg, cx));
      
      // No future is returned for resetTotals, so callers cannot wait for it to finish.
      return null;
    }
    else
    {
      return super.post(action, arg, cx);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Totals
  ////////////////////////////////////////////////////////////////

  private final void incTotalAlarmsAckedToday()
  {
    // Increment the alarms acked today
    int totalToday = getTotalAlarmsAckedToday();
    totalToday++;
    // The counter wraps to zero at Integer.MAX_VALUE instead of overflowing into negative numbers.
    if (totalToday >= Integer.MAX_VALUE)
    {
      totalToday = 0;
    }
    setTotalAlarmsAckedToday(totalToday);
  }
  
  protected final void incTotalAlarmAckedFailures()
  {
    // Increment the ack failures
    int totalFailures = getTotalAlarmAckedFailures();
    totalFailures++;
    if (totalFailures >= Integer.MAX_VALUE)
    {
      totalFailures = 0;
    }
    setTotalAlarmAckedFailures(totalFailures);
  }
  
  protected final void incTotalMessagesReceivedToday()
  {
    // Increment the messages received today
    int totalMessages = getTotalMessagesReceivedToday();
    totalMessages++;
    if (totalMessages >= Integer.MAX_VALUE)
    {
      totalMessages = 0;
    }
    setTotalMessagesReceivedToday(totalMessages);
  }
  
  /**
   * Resets all daily totals to zero and schedules the next midnight reset.
   */
  public final void doResetTotals()
  {
    setTotalAlarmsAckedToday(0);
    setTotalAlarmAckedFailures(0);
    setTotalMessagesReceivedToday(0);

    // Each reset schedules the following midnight, so one reset runs per day for as long as the
    // component is running.
    startMidnightReset();
  }
  
  protected final void doFail(String message)
  {
    setLastAlarmAckedFailureCause(message);
    setLastAlarmAckedFailureTime(BAbsTime.now());
    incTotalAlarmAckedFailures();
  }
  
  protected final void ackAlarm(BUuid uuid, String message)
  {
    try
    {
      BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);

      BAlarmRecord record = service.getAlarmDb().getRecord(uuid);

      if (record == null)
      {
        // A UUID with no stored record is counted as a failure rather than treated as an error.
        doFail("Could not find alarm record to ack ("+getType()+")");        
        return;
      }
      // The stored record is copied before it is changed, so it is updated only through the
      // database update call.
      record = (BAlarmRecord)record.newCopy(true);

      // No need for re-ack type stuff
      if (!record.isAcknowledged())
      {
        // Ack the alarm and set status to ackPending.
        record.ackAlarm(message);
        // The ackPending state is set before the database update and the service ack, so the
        // stored record reflects the pending state first.
        record.setAckState(BAckState.ackPending);
        service.getAlarmDb().update(record);
        setLastAlarmAcked(record.getUuid().encodeToString());

        // The event fires only after the service has been asked to ack; an exception from the
        // service skips the event and the counters.
        service.ackAlarm(record);
        fireAlarmAcked(record);

        incTotalAlarmsAckedToday();
        setLastAlarmAckedTime(BAbsTime.now());
        
        if (log.isTraceOn())
        {
          log.trace(getType() + " acknowledged " + record.getUuid());
        }
      }
      else
      {
        if (log.isTraceOn())
        {
          log.trace(getType() + " already acknowledged " + record.getUuid());
        }
      }

      // This runs even when the primary record was already acked, so an ack message still sweeps
      // the other open alarms from that source.
      if (getAckAlarmsFromSameSource() == true)
      {
        // Now ack any alarms from the source.
        StringBuffer query = new StringBuffer();
        query.append("alarm:|bql:select from openAlarms where ackState != 'acked' and source = OrdList '");
        // The source ord is escaped so that it fits inside the quoted literal of the query ord; the
        // OrdList literal unescapes it, so it matches the source of the other records.
        query.append(SlotPath.escape(record.getSource().encodeToString()));
        query.append("'");
        BITable openAlarms = (BITable)BOrd.make(query.toString()).get(this);
        
        Cursor cursor = openAlarms.cursor();
        Array<BAlarmRecord> arr = new Array<BAlarmRecord>(BAlarmRecord.class);
        while(cursor.next()) 
        {
          // All matches are copied into a list before any is acked, so updating records does not
          // disturb the open cursor.
          arr.add((BAlarmRecord)cursor.get().asValue().newCopy(true));
        }        

        boolean bAltered = false;
        BAlarmRecord[] records = arr.trim();

        for (int i = 0; i < records.length; i++)
        {
          // The query has already excluded acked records; the record handled above may still be
          // pending, so it is skipped here.
          if (records[i].getUuid().equals(uuid))
          {
            continue;
          }
          record = (BAlarmRecord)records[i].newCopy(true);

          // Ack the alarm and set status to ackPending.
          record.ackAlarm(message);
          record.setAckState(BAckState.ackPending);
          service.getAlarmDb().update(record);

          service.ackAlarm(record);
          fireAlarmAcked(record);

          setLastAlarmAcked(records[i].getUuid().encodeToString());

          incTotalAlarmsAckedToday();
          bAltered = true;

          if (log.isTraceOn())
          {
            log.trace(getType() + " also acknowledged " + records[i].getUuid());
          }
        }

        // The time is stamped once after the sweep, and only if at least one extra record was
        // acked.
        if (bAltered == true)
        {
          setLastAlarmAckedTime(BAbsTime.now());
        }
      }
    }
    catch(Exception e)
    {
      // Any failure, including the query, ends the whole ack and records the failure. Records
      // acked before the failure stay acked.
      String s = "Failure to acknowledge alarm ("+getType()+")";
      log.error(s, e);
      doFail(s);
      return;
    }
  }

  ///////////////////////////////////////////////////////////////
  // Misc Methods
  ////////////////////////////////////////////////////////////////

  /** Queue a task on the shared worker */
  protected final void post(Runnable task)
  {
    ((Queue)worker.getTodo()).enqueue(task);
  }
  
  /**
   * Schedules the resetTotals action for the next midnight, replacing
   * any previously scheduled reset.
   */
  private final void startMidnightReset()
  {
    // Cancel the old ticket if necessary
    if (resetTicket != null)
    {
      // The previous ticket is cancelled so that restarts or manual resets never leave two
      // midnight resets scheduled.
      resetTicket.cancel();
    }

    // Schedule it for the next midnight
    resetTicket = Clock.schedule(this, 
                                 BAbsTime.now().nextDay().timeOfDay(0, 0, 0, 0), 
                                 resetTotals, 
                                 null);
  }

  ////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////
  
  /**
   * The common tag used to prefix to the beginning of an 
   * alarm UUID contained in the text.
   */
  protected static final String UUID_TEXT = "UUID:";
  /**
   * Length of the UUID encoded string.
   */
  protected static final int UUID_LENGTH = 36; 
  /** The log instance to which this acknowledger posts activity */
  protected final static Log log = Log.getLog("alarm.acknowledger");

  /** Threading mechanism queues tasks */
  private static Worker worker = null;

  /**
   * A dedicated lock object guards the static instance count across all acknowledger instances.
   */
  private static final Object compRefCountMonitor = new Object();

  /** Number of active acknowledger instances */
  private static int compRefCount = 0;

  /**
   * This ticket belongs to each instance; it is null when no reset is scheduled or after the
   * component has stopped.
   */
  private Clock.Ticket resetTicket;
}
