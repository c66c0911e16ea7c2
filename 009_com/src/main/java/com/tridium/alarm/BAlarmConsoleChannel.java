package com.tridium.alarm;

import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Queue;

/**
 ** The AlarmConsoleChannel is an implementation of
 ** the FoxChannel abstract class.
 **/
public class  BAlarmConsoleChannel
  extends  BFoxChannel
{ 

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////
  private final void initFields()
  {
    // Alarms buffered by newAlarm() and by failed acks wait here until the worker sends them in
    // batches; acks wait in ackQueue until doRouteAlarmAcks() runs on the alarm service's queue.
    newQueue = new LinkedList();
    ackQueue = new LinkedList();
    // Maps each recipient to its registration count; being weak, a recipient that is no longer
    // referenced elsewhere drops out without an unregister call.
    registeredConsoleRecipients = new WeakHashMap();
    workerMonitor = new Object();
  }


  /** Class Constructor */
  public BAlarmConsoleChannel()
  {
    this("alarmui");
  }

  /** Visible Constructor */
  protected BAlarmConsoleChannel(String channelName)
  {
    super(channelName);
    
    initFields();
  }

//////////////////////////////////////////////////////////////////////////
// Component
//////////////////////////////////////////////////////////////////////////

  /** Stop any worker */
  public void stopWorker()
  {
    synchronized (workerMonitor)
    {
      if (worker != null)
      {
        worker.kill();
        worker = null;
        if (isTraceOn()) trace("Stopped alarm console channel worker");
      }
    }
  }

  /** Start worker if we aren't already running */
  public void startWorker()
  {
    synchronized (workerMonitor)
    {
      // The worker only runs while there is a connection with no parent station, so it is started
      // lazily from registerAlarmHandler rather than at construction.
      if (worker == null && getConnection() != null && getConnection().getParentStation() == null) 
      {
        worker = new Worker();
        worker.start();
        if (isTraceOn()) trace("Started alarm console channel worker");
      }
    }
  }

  public void stopped()
    throws java.lang.Exception
  {
    // The worker is stopped first so that it sends nothing while recipients are being detached;
    // every recipient is then detached whatever its count.
    stopWorker();
    synchronized (workerMonitor)
    {
      Iterator iter = registeredConsoleRecipients.keySet().iterator();
      while (iter.hasNext())
      {
        BConsoleRecipient cr = (BConsoleRecipient)iter.next();
        cr.unregisterAlarmHandler(this);
      }
      registeredConsoleRecipients.clear();
    }
  } 
  
//////////////////////////////////////////////////////////////////////////
// Action Routing
//////////////////////////////////////////////////////////////////////////
  /** Route alarm action.
   *  Internal use only. */
  public void routeAlarmAcks() { invoke(routeAlarmAcks,null,null); }
  
  /** Route alarm action ord.
   *  Internal use only. */
  public static final Action routeAlarmAcks = newAction(4,null); 

//////////////////////////////////////////////////////////////////////////
// Functions
//////////////////////////////////////////////////////////////////////////

  /** AlarmConsole Channel Class Override */
  public Type getType() { return TYPE; }
  
  /** Process requests received on this channel */
  public FoxResponse process(FoxRequest request) throws Exception
  {
    String command = request.command;
    
    if (isTraceOn()) trace(new StringBuffer("AlarmConsoleChannel: command = ").append(command).toString());

    // Identity comparison of strings, so this only matches when the command string is the interned
    // literal.
    if (command == "ack")
    {
      return ackAlarms(request);
    }
    else if (command == "updateAlarm")
    {
      return updateAlarm(request);
    }
    else if (command == "getInitialAlarmQuery")
    {
      return getInitialAlarmQuery(request);
    } 
    else if (command == "unregister")
    {
      return unregister(request);
    }

    throw new InvalidCommandException(command);
  } 

  /** Queue a new alarm to be sent to the console */
  private final void newAlarm(BConsoleRecipient dr, BAlarmRecord record)
    throws Exception
  {
    BAlarmService dbs = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmClass ac = dbs.lookupAlarmClass(record.getAlarmClass());
    if (ac == null) ac = dbs.getDefaultAlarmClass();
    // Throws PermissionException when the session user may not read this alarm class; accept()
    // then drops the alarm, so the console never sees it.
    getSessionContext().getUser().check(ac, BPermissions.operatorRead);

    // Tag the message with the recipient's ord in session
    FoxMessage message = new FoxMessage("alarmRec");
    message.add("alarm", FoxAlarmCodec.encodeAlarm(record));
    message.add("ord", dr.getOrdInSession().encodeToString());
    
    // newQueue is a plain LinkedList filled here and drained by the worker thread, both under its
    // own lock.
    synchronized (newQueue) { newQueue.add(message); }
  }

  /* accept - buffer a new alarm for the given recipient */
  public void accept(BConsoleRecipient dr, BAlarmRecord record) 
  { 
    try { newAlarm(dr, record); } 
    catch (Exception e) 
    { 
      if (LOG.isTraceOn()) LOG.trace("Cannot buffer new alarm", e);
    }
  }

  /** Process ack alarm request */
  private final FoxResponse   ackAlarms(FoxRequest request)
    throws Exception
  {
    if (isTraceOn()) trace("received: ack");
    
    BUser user = getSessionContext().getUser();

    BAlarmService dbs = null;
    // Without an alarm service no ack can be checked or routed, so the whole request is ignored.
    try { dbs = (BAlarmService)Sys.getService(BAlarmService.TYPE); }
    catch (ServiceNotFoundException snfe) { return null; }

    // Queue up alarms that have changed.  Will be processed in 
    // the doRouteAlarmAcks() call.
    FoxTuple[] tuples = request.list("alarm");
    Array exceptions = new Array(String.class);  // Record Exceptions for logging
    for(int i = 0; i < tuples.length; i++)
    {
      BAlarmRecord record = null;
      try 
      {
        // A tuple that fails to decode leaves record null and lands in the generic catch, so it is
        // only printed and skipped.
        record = FoxAlarmCodec.decodeAlarm((FoxMessage) tuples[i]);
      
        // Are we allowed to set an ack for this alarmClass?
        checkAlarmWrite(user, dbs, record);
  
        synchronized (ackQueue) { ackQueue.add(record); }
      }
      // The alarm could not be acked, so we need to resend it so the console will re-display it
      catch (PermissionException pe) 
      {
        // A rejected ack is sent back to the console as unacked under the request's ord, so the
        // console shows the alarm again rather than treating it as acked.
        record.setAckState(BAckState.unacked);
        FoxMessage message = new FoxMessage("alarmRec");
        message.add("alarm", FoxAlarmCodec.encodeAlarm(record));
        message.add("ord", request.getString("ord"));
        synchronized (newQueue) { newQueue.add(message); }
        
        // Only one error is reported per alarm class per request; with 50 rejected alarms in the
        // same class the console gets one message, not 50.
        if (!exceptions.contains(record.getAlarmClass()))
        {
          exceptions.add(record.getAlarmClass());
          error(request.getString("ord"), new StringBuffer().append("Cannot ack alarms from Alarm Class: ").append(record.getAlarmClass()).toString(), pe);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    // Route the queued acks through doRouteAlarmAcks()
    routeAlarmAcks();

    return null;
  }
  
  /**
   ** post - called to invoke actions on the component.
   ** Ack routing is run on the alarm service's queue.
   **/  
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Ack routing goes on the alarm service's own queue so database updates and acks run off the
    // Fox session thread; the future is always null for this action.
    if (action == routeAlarmAcks)
    {
      ((Queue)((BAlarmService)Sys.getService(BAlarmService.TYPE)).fw(601)).enqueue(new Invocation(this, action, arg, cx));
      return null;
    }
    else
      return super.post(action, arg, cx);    
  }

  
  /** Update acked alarms in the alarm database and ack them in the alarm service */
  public void doRouteAlarmAcks()
  {
    BAlarmService dbs = (BAlarmService)Sys.getService(BAlarmService.TYPE);

    // Grab messages to route from the ackQueue so we don't hold up the channel
    // Messages queued in this.ackAlarms
    ArrayList list = new ArrayList();
    
    // Records are moved to a local list first so acks arriving from ackAlarms during routing are
    // left for the next call.
    synchronized (ackQueue)
    {
      while (ackQueue.size() > 0 && ackQueue.getFirst() != null)
      {
        list.add(ackQueue.removeFirst());
      }
    }

    // Process each alarm, will add (update) the alarm to the database and 
    // ack it through the alarm service.
    for (int i = 0; i < list.size(); ++i)
    {
      BAlarmRecord record = (BAlarmRecord)list.get(i);
      try 
      {
        if (isTraceOn()) trace(new StringBuffer().append("BAlarmChannel: ack -> routeAlarm: ").append(record.getTimestamp()).append(' ').toString());

        // Look up the stored record; it is only updated if not yet acked.
        BAlarmRecord old = dbs.getAlarmDb().getRecord(record.getUuid());
        // A stored record that is already acked is not rewritten, but doAckAlarm below still runs
        // for it.
        if (old == null || old.getAckState() != BAckState.acked)
        {
          // Update last update time in new record
          // merge alarm data from new record and old record
          // use notes from new record if set
          // update the new record
          record.setLastUpdate(BAbsTime.now());
          
          BFacets data = record.getAlarmData();
          // When a stored record exists, its alarm data is merged with the new record's; the note
          // is then reapplied from the new record so a client-supplied note is kept.
          if (old != null) 
            data = BFacets.make(record.getAlarmData(), old.getAlarmData());
          
          String note = record.getAlarmData().gets("notes", null);
          if (note != null) data = BFacets.make(data, BFacets.make("notes", note));
          record.setAlarmData(data);

          // The normal time never moves backwards: if the client sent an earlier normal time than
          // the stored one, the stored value is kept.
          if (old != null && record.getNormalTime().isBefore(old.getNormalTime()))
            record.setNormalTime(old.getNormalTime());

          dbs.getAlarmDb().update(record);
        } // END (if == null...) 
        dbs.doAckAlarm(record);
      } 
      catch (Exception e) 
      { 
        e.printStackTrace(); 
      }
    }
  }

  /**
   * Check write permission on the alarm class of the given record and,
   * if the alarm is already stored, on the alarm class of the stored record.
   */
  private static void checkAlarmWrite(BUser user, BAlarmService dbs, BAlarmRecord record)
    throws Exception
  {
    // An unknown alarm class falls back to the default class, so every record is checked against
    // some class.
    BAlarmClass ac = dbs.lookupAlarmClass(record.getAlarmClass());
    if (ac == null) ac = dbs.getDefaultAlarmClass();
    user.check(ac, BPermissions.operatorWrite);

    // The stored record's class is checked too, so a client cannot gain write access to an alarm
    // by sending it under a class it may write.
    BAlarmRecord stored = dbs.getAlarmDb().getRecord(record.getUuid());
    if (stored != null)
    {
      BAlarmClass storedAc = dbs.lookupAlarmClass(stored.getAlarmClass());
      if (storedAc == null) storedAc = dbs.getDefaultAlarmClass();
      if (storedAc != ac) user.check(storedAc, BPermissions.operatorWrite);
    }
  }

  public void error(BConsoleRecipient dr, String message, Throwable cause)
    throws Exception
  {
    // The error is tagged with the recipient's ord in session so the client can route it to the
    // right console.
    error(dr.getOrdInSession().encodeToString(), message, cause);
  }
  
  private final void error(String ordInSession, String message, Throwable cause)
    throws Exception
  {
    FoxRequest request = makeRequest("error");
    request.add("msg", message);
    request.add("error", cause.toString());
    request.add("ord", ordInSession);
    
    sendAsync(request);
  }

  /** Get initial console alarm query */ 
  private final FoxResponse getInitialAlarmQuery(FoxRequest request)
    throws Exception
  {
    FoxResponse response = new FoxResponse(request);
    
    BConsoleRecipient dr = null;
    try 
    {
      // A bad ord or a failure to register returns only an error entry, with no query.
      BOrd ord = (BOrd)BOrd.DEFAULT.decodeFromString(request.getString("ord"));
      dr  = (BConsoleRecipient)ord.resolve().get();
      // Each successful call raises this recipient's count by one, and it has to be matched by one
      // unregister.
      registerAlarmHandler(dr);
    } 
    catch (Exception e) { response.add("error", e.toString());  return response; }
    
    response.add("query", dr.getInitialAlarmQuery(getSessionContext().getUser()));
    
    return response;
  }
  
  private final FoxResponse unregister(FoxRequest request)
    throws Exception
  {
    FoxResponse response = new FoxResponse(request);

    try
    {
      BOrd ord = (BOrd)BOrd.DEFAULT.decodeFromString(request.getString("ord"));
      BConsoleRecipient dr  = (BConsoleRecipient)ord.resolve().get();
      unregisterAlarmHandler(dr);
    }
    catch (Exception e) { response.add("error", e.toString()); }

    return response;
  }

  /** Update alarm from alarm client */
  private final FoxResponse updateAlarm(FoxRequest request) throws Exception
  {
    if (isTraceOn()) trace("received: updateAlarm");
    
    FoxResponse response = new FoxResponse(request);

    BAlarmService dbs = null;
    // Starts empty so the permission error message still has a value when decoding fails before
    // the class is read.
    String alarmClass = "";
    
    try { dbs =(BAlarmService)Sys.getService(BAlarmService.TYPE); }
    catch (ServiceNotFoundException snfe) { response.add("error", "Could not find AlarmService");  return response; }

    try
    {
      BAlarmRecord record = FoxAlarmCodec.decodeAlarm(request.getMessage("alarm"));
      alarmClass = record.getAlarmClass();
        
      // Are we allowed to update this alarm?
      checkAlarmWrite(getSessionContext().getUser(), dbs, record);

      if (isTraceOn())
        trace(new StringBuffer().append("BAlarmChannel: ack -> updateAlarm: ").append(record.getTimestamp()).append(' ').append(record.getSourceState()).append(' ').append(record.getAlarmClass()).toString());
      
      // Add (or update) the alarm to the database.
      // Route the new record to the alarm source.
      record.setLastUpdate(BAbsTime.now());
      // The record is stored and routed first; the source then gets a separate copy, so changes
      // made to one are not seen through the other.
      dbs.routeAlarm(record);
      dbs.doRouteToSource((BAlarmRecord)record.newCopy());
    }
    catch (PermissionException pe) 
    {
      response.add("error", new StringBuffer().append("Invalid Permissions: ").append(pe).toString());
      error(request.getString("ord"), new StringBuffer().append("Cannot update alarms from Alarm Class: ").append(alarmClass).toString(), pe);
    }
    catch (Exception e) 
    {
      response.add("error", new StringBuffer().append("Could Not Route Alarm Update Request").toString());
    }

    return response;
  }

  /**
   * Add the console to the list of registered recipients
   * so we can push alarms to the client.
   */
  public final void registerAlarmHandler(BConsoleRecipient recipient)
  {
    synchronized (workerMonitor)
    {
      // Counts let several consoles share one recipient: with two registrations, the first
      // unregister only lowers the count to 1.
      if (registeredConsoleRecipients.containsKey(recipient))
      {
        Integer cnt = (Integer)registeredConsoleRecipients.get(recipient);
        int newCnt = cnt.intValue();
        ++newCnt;
        registeredConsoleRecipients.put(recipient, new Integer(newCnt));
      }
      else registeredConsoleRecipients.put(recipient, new Integer(1));
      
      // Called on every registration, not just the first, while unregistering detaches only when
      // the count reaches zero.
      recipient.registerAlarmHandler(this);
  
      // Now that the console recipient is in the list,
      // make sure the worker is running 
      startWorker();
    }
  }

  /**
   * Remove the console from the list of registered recipients,
   * stopping the worker when no recipients are left.
   */
  public final void unregisterAlarmHandler(BConsoleRecipient recipient)
  {
    synchronized (workerMonitor)
    {
      if (registeredConsoleRecipients.containsKey(recipient))
      {
        Integer cnt = (Integer)registeredConsoleRecipients.get(recipient);
        int newCnt = cnt.intValue();
        // Reaching zero removes the entry and detaches the recipient; unknown recipients change
        // nothing.
        if (--newCnt <= 0)
        {
          registeredConsoleRecipients.remove(recipient);
          recipient.unregisterAlarmHandler(this);
        }
        else registeredConsoleRecipients.put(recipient, new Integer(newCnt));
      }

      // The worker stops when no recipients are left, including after a call for a recipient that
      // was never registered.
      if (registeredConsoleRecipients.isEmpty())
      { 
        stopWorker();
      }
    }
  }

  public final int getAlarmHandlerCount(BConsoleRecipient recipient)
  {
    synchronized (workerMonitor)
    {
      if (registeredConsoleRecipients.containsKey(recipient))
      {
        Integer cnt = (Integer)registeredConsoleRecipients.get(recipient);
        return cnt.intValue();
      }
      return 0;
    }
  }
  
  public final boolean isRegisteredConsoleRecipientEmpty() 
  { 
    synchronized (workerMonitor)
    {
      return registeredConsoleRecipients.isEmpty();  
    }
  }

  public String toString(Context cx)
  {
    return new StringBuffer().append(super.toString(cx))
      .append(" -> Console Recipients registered: ")
      .append(registeredConsoleRecipients.size())
      .append(" -> ")
      .append(getHandleOrd())
      .toString();
  }

  public final class Worker
    implements Runnable
  {
  
  //////////////////////////////////////////////////////////////////////////
  // Worker Construction (inner class)
  //////////////////////////////////////////////////////////////////////////

    private final void initFields()
    {
      isAlive = true;
      alarms = new ArrayList();
    }

    public Worker()
    {
      initFields();
    }

  //////////////////////////////////////////////////////////////////////////
  // Runnable Interface
  //////////////////////////////////////////////////////////////////////////

    public final void start()
    {
      isAlive = true;
      thread = new Thread(this, "AlarmConsoleChannel:Worker");
      thread.start();
    }

    public final void kill()
    {
      isAlive = false;
      // The interrupt cuts the one-second sleep short so the thread sees isAlive false at once;
      // the reference is cleared so start() creates a new thread.
      if (thread != null) thread.interrupt();
      thread = null;
    }
  
  //////////////////////////////////////////////////////////////////////////
  // Worker run method
  //////////////////////////////////////////////////////////////////////////
  
    public final void run()
    {
      // Run a loop that sends batches of new alarms until we die
      while (isAlive)
        try
        {
          // Sleep for a second
          Thread.sleep(WORKER_SLEEP);
  
          // Grab new alarm messages queued by newAlarm()
          synchronized (newQueue)
          {
            while (newQueue.size() > 0 && newQueue.getFirst() != null)
              alarms.add(newQueue.removeFirst());
          }

          // Alarms go out in requests of at most 100: 250 queued alarms give requests for 0-99,
          // 100-199 and 200-249.
          int limit = 100;
          int index = 0;
          int len = (limit < alarms.size() ? limit : alarms.size());
          
          // Send alarms
          if (alarms.size() > 0)
          {
            while (index < alarms.size()) 
            {
              FoxRequest request = makeRequest("new");
              for (int i = index; i < len; i++)
              {
                request.add("alarmRec", (FoxMessage)(alarms.get(i)));
              }
              sendAsync(request);
              index = len;
              len = (len + limit < alarms.size() ? len + limit : alarms.size());
            }
          }
        }
        catch (InterruptedException ie) { /*NOP*/ }  // killed
        catch (Throwable e)             { e.printStackTrace(); }
        finally
        {
          // The batch is cleared even when sending fails, so alarms are never resent and a failed
          // send loses that batch.
          alarms.clear();
        }
    }
  
  //////////////////////////////////////////////////////////////////////////
  // Worker Fields
  //////////////////////////////////////////////////////////////////////////

    /* Worker saves alarms here */
    private List alarms;
    
    /* Sleep for this many milliseconds between batches */
    public static final int WORKER_SLEEP = 1000;
    
    /* Shutdown worker? */
    private volatile boolean isAlive;
  
    /* Worker thread */
    private volatile Thread thread;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  private LinkedList newQueue;
  private LinkedList ackQueue;

  public static final Type TYPE = Sys.loadType(BAlarmConsoleChannel.class);
  public static final Object CHANNEL_MUTEX = new Object();
  private static final Log LOG = Log.getLog("alarmConsoleChannel.newAlarms");

  /** List of console recipients registered with this channel */
  private Map registeredConsoleRecipients;

  /** Worker thread reference */
  private volatile Worker worker;
  private Object workerMonitor;
}
