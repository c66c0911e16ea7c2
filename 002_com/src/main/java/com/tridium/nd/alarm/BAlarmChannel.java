/*
 * Carries alarm traffic between stations over a Fox session channel named "alarm". Outbound, the
 * public newAlarms, ackAlarms and updateAlarms methods encode a batch of records into one request
 * and send it. They then store either the failure time and cause, or the latest lastUpdate, on the
 * station's alarm device extension. Inbound, process dispatches the "new", "ack" and "update"
 * commands to private handlers. Each handler stamps the receive time, checks the session user's
 * permission on the alarm service, and decodes each tuple. New alarms are routed through their
 * alarm class and the response waits for those routings. Acks and updates are invoked one by one
 * as the alarmAck and alarmUpdate actions, whose doAlarmAck and doAlarmUpdate bodies reconcile
 * them with the local alarm database.
 */
package com.tridium.nd.alarm;

import com.tridium.alarm.AlarmClassRouteAlarmInvocation;
import com.tridium.alarm.BTextOp;
import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.data.BIDataValue;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;

/**
 *  AlarmChannel is the FOXup channel for alarm management.  It handles
 *  3 commands: new, ack, update.
 */
public class BAlarmChannel
  extends BFoxChannel
{
  /**
   * Invoking this action reaches doAlarmAck; when it is posted instead, post() diverts it to the
   * alarm service's queue.
   */
  public void alarmAck(BAlarmRecord record) { invoke(alarmAck, record, null);  }
  public static final Action alarmAck = newAction(4, (BValue)(new BAlarmRecord()), null);
  /**
   * Invoking this action reaches doAlarmUpdate; it has no special handling in post(), so posting
   * it takes the superclass path.
   */
  public void alarmUpdate(BAlarmRecord record) { invoke(alarmUpdate, record, null);  }
  public static final Action alarmUpdate = newAction(4, (BValue)(new BAlarmRecord()), null);

  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  /** Slot-o-matic type-safe factory. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmChannel.class);
	
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////
  public BAlarmChannel()
  {
    // Registers the channel under the name "alarm", the same name the outbound requests from
    // makeRequest use.
    super("alarm");
  }
  
//////////////////////////////////////////////////////////////////////////
// Verbs
//////////////////////////////////////////////////////////////////////////

  /**
   *  Process message.
   */
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    // The command string selects one of three handlers; a command that matches none falls through
    // to InvalidCommandException below.
    String command = req.command;

	if (logger.isTraceOn())
   	  logger.trace("AlarmChannel." + "command" + " = " + command);

    // Handler exceptions are printed and then rethrown, so the Fox session still sees the failure.
    try 
	{
	  if      (command == "new")     return newAlarms(req);
	  else if (command == "ack")     return ackAlarms(req);
	  else if (command == "update")  return updateAlarms(req);
	} catch(Exception e) { e.printStackTrace(); throw e; }
    throw new InvalidCommandException(command);
  }

  public IFuture post(Action action, BValue value, Context cx)
  {
    // Only alarmAck is diverted. The record is wrapped in an AlarmClassRouteAlarmInvocation and
    // enqueued on the queue the alarm service returns from fw, and the caller gets no future.
    if (action == alarmAck)
    {
      BAlarmService svc = (BAlarmService) Sys.getService(BAlarmService.TYPE);    
      Queue queue = (Queue) svc.fw(601);
      queue.enqueue(AlarmClassRouteAlarmInvocation.make(this, action, (BAlarmRecord)value, cx));
      return null;
    }
    else return super.post(action, value, cx);
  }
//////////////////////////////////////////////////////////////////////////
// New
//////////////////////////////////////////////////////////////////////////

  private final FoxResponse newAlarms(FoxRequest req)
    throws Exception
  {
	if (logger.isTraceOn())
     logger.trace("recieved: new");

    // The user comes from the Fox session, so permissions are judged for the remote peer's login
    // rather than a local caller.
    BUser user = getSessionContext().getUser();
    FoxResponse res = new FoxResponse(req);
    BAlarmService svc = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    
    // The receive time is stamped before the permission check, so even a refused request updates
    // it.
    BNiagaraAlarmDeviceExt device = getDeviceExt();
    device.setLastReceivedTime( BAbsTime.make() );
    
    // check for required permissions
    if (logger.isTraceOn())
      logger.trace("checking required permissions");
    try 
	{
      // Adding new alarms requires adminWrite on the alarm service; a failed check throws and no
      // alarm is decoded.
      user.check(svc, BPermissions.adminWrite);
      if (logger.isTraceOn())
        logger.trace("AlarmChannel: " + user + " has valid permissions");
		  
	}catch(Exception e) { e.printStackTrace(); throw e; }
    
    // decode the alarms
    FoxTuple[] recs = req.list("alarm");

    if (logger.isTraceOn())
      logger.trace("received " + recs.length + " alarms");
	BAlarmRecord[] alarms = new BAlarmRecord[recs.length];

	AlarmClassRouteAlarmInvocation alarmAI[] = new AlarmClassRouteAlarmInvocation[0];
	  
    Array a = new Array(AlarmClassRouteAlarmInvocation.class);
    AlarmClassRouteAlarmInvocation t;
  
	// Each record is decoded, its class is rewritten by the device pattern, and its source list
	// gains the device path. Its sourceName and hyperlink are then adjusted, and it is posted for
	// routing.
	for (int i=0; i<recs.length; ++i)
	{
      alarms[i] = FoxAlarmCodec.decodeAlarm((FoxMessage)recs[i]);
      modifyAlarmClass(alarms[i], device);
      // The device extension's slot path is appended to whatever source ords the sender supplied.
      alarms[i].setSource( BOrdList.add( alarms[i].getSource(), BOrd.make( device.getSlotPath() ) ) );

      if (isTraceOn())
         trace( "BAlarmChannel: new -> routeAlarm " +
              alarms[i].getTimestamp() + ' ' + alarms[i].getSource().encodeToString());

      // A present sourceName is customized by the device's text op; when it is absent and the op
      // is replace, one is created from the empty string.
      BString sourceName = (BString)alarms[i].getAlarmData().get("sourceName");
      if (sourceName != null)
      {
        String result = getDeviceExt().getSourceName().customize(sourceName.toString());
        alarms[i].setAlarmData(BFacets.make(alarms[i].getAlarmData(),
                                                  "sourceName", BString.make(result)));
      }
      else if (getDeviceExt().getSourceName().getOp() == BTextOp.replace)
      {
        String result = getDeviceExt().getSourceName().customize("");
        alarms[i].setAlarmData(BFacets.make(alarms[i].getAlarmData(),
                                                 "sourceName", BString.make(result)));
      }
      BObject hyperlinkValue = alarms[i].getAlarmData().get("hyperlinkOrd");
      if (hyperlinkValue != null)
      {
        // The hyperlink gets the station session ord segment as a prefix unless it already starts
        // with it, so a value that already carries the prefix is not prefixed twice.
        final String stationName = AlarmWorker.makeStationSessionOrdSegment((BNiagaraStation)getDeviceExt().getParent());
        BString hl = (BString)hyperlinkValue;
        if (!hyperlinkValue.toString().startsWith( stationName ))
          hl = BString.make(stationName + hyperlinkValue.toString());
        alarms[i].setAlarmData(BFacets.make(alarms[i].getAlarmData(),
            "hyperlinkOrd", hl));
      }
      // The class looked up is the one after modifyAlarmClass. The routeAlarm post returns an
      // invocation that is kept so completion can be awaited.
      t = (AlarmClassRouteAlarmInvocation) svc.lookupAlarmClass(alarms[i].getAlarmClass()).post(BAlarmClass.routeAlarm, alarms[i], null);
  
      a.add(t);

    }// for
     
    // Trimming yields an array typed as AlarmClassRouteAlarmInvocation, sized to the number of
    // alarms received.
    alarmAI = (AlarmClassRouteAlarmInvocation[])a.trim();
	boolean finished = false;
	// Polls every invocation at 10 ms intervals and only leaves once all report finished. With no
	// alarms it makes one pass, sleeps once, and exits.
	while (!finished)
	{
	  finished = true;
  	  for (int j=0; j<alarmAI.length; j++)
        if (!alarmAI[j].isFinished())
		  finished = false;
 	  Thread.sleep(10);
	}


	// Any failed invocation marks the batch failed; if several fail, the exception of the last one
	// in the array is the one reported.
	boolean dbWriteSuccess = true;
	Exception ex = null;
	for (int j=0; j<alarmAI.length; j++)
	{
	  Exception invocationEx = alarmAI[j].getException();
	  if (invocationEx != null)
	  {
		dbWriteSuccess = false;
		ex = invocationEx;
	  }
	}
	  
	// The result fields are added only when the sender asked for them, as
	// newAlarms(BAlarmRecord[]) does. Otherwise the response is empty.
	if (req.getBoolean("dbWriteSuccessEnabled", false))
	{
	  res.add("dbWriteSuccess", dbWriteSuccess);
	  if (!dbWriteSuccess)
		res.add("failureCause", ex.getMessage());
	}
	return res;
  }
  
  /**
   * Replaces %alarmClass% in the device's alarm class pattern with the alarm's own class. For
   * example, pattern "Remote_%alarmClass%" with class "Default" gives "Remote_Default". Both
   * values are unescaped first and the result is escaped again. A null or empty pattern leaves the
   * class unchanged.
   */
  private static final void modifyAlarmClass(BAlarmRecord alarm, BNiagaraAlarmDeviceExt device)
  {
    String alarmClassPattern = device.getAlarmClass();
    if (alarmClassPattern == null || alarmClassPattern.equals(""))
      return;
    // perform replacement
    alarmClassPattern = SlotPath.unescape(alarmClassPattern);
    String alarmClassValue = SlotPath.unescape(alarm.getAlarmClass());
    String keyToReplace = "%alarmClass%";
    String result = TextUtil.replace(alarmClassPattern, keyToReplace, alarmClassValue);
    // set new alarmClass
    alarm.setAlarmClass(SlotPath.escape(result));
  }

  /**
   * Sends all records in one synchronous "new" request and waits for the peer's verdict on its
   * database writes.
   */
  public void newAlarms(BAlarmRecord[] alarms)
    throws Exception
  {
    FoxRequest req = makeRequest("new");
    req.add("dbWriteSuccessEnabled", true);
    
    // Tracks the latest lastUpdate in the batch: lastUpdates of 10:00 and 10:05 leave 10:05. An
    // empty array leaves BAbsTime.NULL.
    BAbsTime maxWhen = BAbsTime.NULL;
    if (logger.isTraceOn())
      logger.trace("sending " + alarms.length + " alarms");

    for(int i=0; i<alarms.length; ++i)
	{
      req.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
      if (alarms[i].getLastUpdate().isAfter(maxWhen))
         maxWhen = alarms[i].getLastUpdate();
    }

    try {
      FoxResponse res = sendSync(req);
	  // A missing dbWriteSuccess defaults to true, so a peer that does not report the result
	  // counts as success.
	  if (!res.getBoolean("dbWriteSuccess", true))
        throw new Exception(res.getString("failureCause", "Remote Alarm Database Failure"));
    } catch(Exception e) {
      e.printStackTrace();
      // The failure time and cause are stored on the device extension before rethrowing, and
      // lastSendTime is left untouched.
      getDeviceExt().setLastSendFailureTime( BAbsTime.make() );
      getDeviceExt().setLastSendFailureCause( e.toString() );
      throw e;
    }
    // Reached only when the send succeeded, so lastSendTime advances to the newest lastUpdate that
    // was delivered.
    getDeviceExt().setLastSendTime(maxWhen);

  }

//////////////////////////////////////////////////////////////////////////
// Ack
//////////////////////////////////////////////////////////////////////////
  public void ackAlarms(BAlarmRecord[] alarms)
    throws Exception
  {
    // Acks are sent asynchronously without reading a response, so only an exception thrown by
    // sendAsync itself is recorded as a failure.
    FoxRequest req = makeRequest("ack");

    if (logger.isTraceOn())
      logger.trace("sending " + alarms.length + " alarm acks");

    BAbsTime maxWhen = BAbsTime.NULL;
    for(int i=0; i<alarms.length; ++i)
     {
           req.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
           if (alarms[i].getLastUpdate().isAfter(maxWhen))
             maxWhen = alarms[i].getLastUpdate();
    }

   if (logger.isTraceOn())
     logger.trace("sending: ack");
 
    try {
      sendAsync(req);
    } catch(Exception e) { 
    	e.printStackTrace();
    	getDeviceExt().setLastSendFailureTime( BAbsTime.make() );
    	getDeviceExt().setLastSendFailureCause( e.toString() );
    	throw e; 
    }
    getDeviceExt().setLastSendTime(maxWhen);

  }

  private final FoxResponse ackAlarms(FoxRequest req)
    throws Exception
  {
   if (logger.isTraceOn()) 
    logger.trace("received: ack");

	// Handling acks also requires adminWrite, the same level as new alarms.
	BUser user = getSessionContext().getUser();;

    FoxResponse res = new FoxResponse(req);
    BAlarmService svc = (BAlarmService) Sys.getService(BAlarmService.TYPE);

    BNiagaraAlarmDeviceExt device = getDeviceExt();
    device.setLastReceivedTime( BAbsTime.make() );

    // check for required permissions
    if (logger.isTraceOn())
      logger.trace("checking required permissions");
    try 
	{
      user.check(svc, BPermissions.adminWrite);
      if (logger.isTraceOn())
        logger.trace("AlarmChannel: " + user + " has valid permissions");
		
    } catch(Exception e) { e.printStackTrace(); throw e; }

    // decode the alarms
    FoxTuple[] recs = req.list("alarm");
    
    if (logger.isTraceOn())
	 logger.trace("received " + recs.length + " alarm acks");

    for(int i=0; i<recs.length; ++i)
	{
	  BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)recs[i]);
	  if (isTraceOn())
	    trace( "BAlarmChannel: ack -> routeAlarm: "
		         + alarm.getTimestamp() + ' ');

	  // Each ack is handed to the alarmAck action one record at a time; the response returns
	  // without waiting for them to be applied.
	  alarmAck(alarm); // queued on the alarm service by post()

 	}

    return res;
  }
  /**
   * Reconciles a remote ack with the local database by uuid, in one of three cases: unknown alarms
   * are appended, already-acked ones are sent back, and others are updated.
   */
  public void doAlarmAck(BAlarmRecord ackedAlarm)
    throws Exception
  {
    BAlarmService svc = (BAlarmService) Sys.getService(BAlarmService.TYPE);
	BAlarmDatabase al = svc.getAlarmDb();
	BAlarmRecord alarm = al.getRecord( ackedAlarm.getUuid() );
	if (alarm == null)
	{
	  if (logger.isTraceOn())
	    logger.trace("add new alarm");
	  // An alarm not yet known locally is stored as received, with lastUpdate set to now.
	  ackedAlarm.setLastUpdate(BAbsTime.now());
	  al.append(ackedAlarm);
	}
	else if (alarm.getAckState() == BAckState.acked)
	{
	  //notify sender that alarm was already acknowledged
	  if (logger.isTraceOn())
	    logger.trace("already have ack for " + ackedAlarm.getUuid() + " notifying sender...");

	  // The stored record is routed back through the device extension so the sender receives the
	  // acked state; svc.ackAlarm is skipped by the return.
	  getDeviceExt().doRouteAlarm(alarm);
	  return;
	}
	else
	{
	  if (logger.isTraceOn())
	    logger.trace("update alarm ackState = " + ackedAlarm.getAckState());
	  ackedAlarm.setLastUpdate(BAbsTime.now());
	  // The locally stored sourceName replaces the sender's value before the update is written.
	  BObject sourceName = alarm.getAlarmData().get("sourceName");
	  if (sourceName!=null)
		ackedAlarm.setAlarmData(BFacets.make(ackedAlarm.getAlarmData(),
							"sourceName", (BIDataValue)sourceName));
	  al.update(ackedAlarm);
	}
	// When a local record exists, the ack is raised under its stored alarm class rather than the
	// class the sender used.
	if (alarm!=null)
      ackedAlarm.setAlarmClass(alarm.getAlarmClass());
    svc.ackAlarm(ackedAlarm);
  }
    
//////////////////////////////////////////////////////////////////////////
// Update
//////////////////////////////////////////////////////////////////////////
  public void updateAlarms(BAlarmRecord[] alarms)
    throws Exception
  {
    // The batch is sent asynchronously like acks.
    FoxRequest req = makeRequest("update");

    if (logger.isTraceOn())
      logger.trace("sending " + alarms.length + " alarm updates");

    BAbsTime maxWhen = BAbsTime.NULL;
    for(int i=0; i<alarms.length; ++i) 
	{
      req.add("alarm", FoxAlarmCodec.encodeAlarm(alarms[i]));
      if (alarms[i].getLastUpdate().isAfter(maxWhen))
        maxWhen = alarms[i].getLastUpdate();
    }

   if (logger.isTraceOn())
     logger.trace("sending: update");  
 
    try {
      // An InvalidCommandException from the peer is ignored, and lastSendTime is still advanced
      // below.
      sendAsync(req);
    } catch(InvalidCommandException e) {
    	// the remote side does not support the update command; ignore
    } catch(Exception e) { 
    	e.printStackTrace();
    	getDeviceExt().setLastSendFailureTime( BAbsTime.make() );
    	getDeviceExt().setLastSendFailureCause( e.toString() );
    	throw e; 
    }
    getDeviceExt().setLastSendTime(maxWhen);
  }

  private final FoxResponse updateAlarms(FoxRequest req)
    throws Exception
  {
   if (logger.isTraceOn()) 
    logger.trace("received: update");

	BUser user = getSessionContext().getUser();;

    FoxResponse res = new FoxResponse(req);
    BAlarmService svc = (BAlarmService) Sys.getService(BAlarmService.TYPE);

    BNiagaraAlarmDeviceExt device = getDeviceExt();
    device.setLastReceivedTime( BAbsTime.make() );

    // check for required permissions
    if (logger.isTraceOn())
      logger.trace("checking required permissions");
    try 
	{
      // Updates need only operatorWrite, a lower bar than new alarms and acks.
      user.check(svc, BPermissions.operatorWrite);
      if (logger.isTraceOn())
        logger.trace("AlarmChannel: " + user + " has valid permissions");
		
    } catch(Exception e) { e.printStackTrace(); throw e; }

    // decode the alarms
    FoxTuple[] recs = req.list("alarm");
    
    if (logger.isTraceOn())
	 logger.trace("received " + recs.length + " alarm updates");

    for(int i=0; i<recs.length; ++i)
	{
	  BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)recs[i]);
	  if (isTraceOn())
	    trace( "BAlarmChannel: update -> routeToSource: "
		         + alarm.getTimestamp() + ' ');

	  // Each update is handed to the alarmUpdate action one record at a time; the response does
	  // not wait for them.
	  alarmUpdate(alarm); // invokes the alarmUpdate action

 	}

    return res;
  }
  /**
   * An unknown uuid is appended and routed. For a known alarm, only a changed, non-null "notes"
   * value is copied into the stored record and routed. Any other difference is dropped and nothing
   * is routed.
   */
  public void doAlarmUpdate(BAlarmRecord updatedAlarm)
    throws Exception
  {
    BAlarmService svc = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    boolean routeToSource = true;
	BAlarmDatabase al = svc.getAlarmDb();
	BAlarmRecord alarm = al.getRecord( updatedAlarm.getUuid() );
	if (alarm == null)
	{
	  if (logger.isTraceOn())
	    logger.trace("add updated alarm");
	  updatedAlarm.setLastUpdate(BAbsTime.now());
	  al.append(updatedAlarm);
	  alarm = updatedAlarm;
	}
	else
	{
	  if (logger.isTraceOn())
	    logger.trace("update updated alarm");
	  if (updatedAlarm.getAlarmData().get("notes") != null &&
			!updatedAlarm.getAlarmData().get("notes").equals(alarm.getAlarmData().get("notes")))
	  {
	    alarm.setAlarmData(BFacets.make(alarm.getAlarmData(),
									"notes", (BIDataValue)updatedAlarm.getAlarmData().get("notes")));
	    alarm.setLastUpdate(BAbsTime.now());
	    al.update(alarm);
	  }
	  else
	    routeToSource = false;
	}

	if (routeToSource)
	{
	  // The alarm is routed to its source first and then through the service's general alarm
	  // routing.
	  svc.doRouteToSource(alarm);
  	  svc.doRouteAlarm(alarm);
	}
  }
    
  /**
   * Resolves the alarm extension of the station that owns this channel's connection. If that
   * lookup throws, for example because the parent is not a BNiagaraStation, it prints the error
   * and returns null.
   */
  public final BNiagaraAlarmDeviceExt getDeviceExt()
  {
    try 
	{
      BNiagaraStation s = ((BNiagaraStation)getConnection().getParent());
      return s.getAlarms();
    } catch (Exception e) {e.printStackTrace(); return null;}
  }
  
//////////////////////////////////////////////////////////////////////////
//Utility
//////////////////////////////////////////////////////////////////////////
	static Class class_(String s, boolean isArray) {
		  // With isArray true the named class itself is returned; otherwise the component type of
		  // the named class is returned.
		  try {
	 	  if (isArray)
			return Class.forName(s);
		  else
			return Class.forName(s).getComponentType();
		} catch(ClassNotFoundException e) {
		  // A missing class surfaces as NoClassDefFoundError carrying the lookup's message.
		  throw new NoClassDefFoundError(e.getMessage());
  
	}
}
	/**
	 * Shared "niagara.alarms" log; trace output throughout the class is built only when trace is
	 * on.
	 */
	public final static Log logger = Log.getLog("niagara.alarms");
	BUser lastUser;

}
