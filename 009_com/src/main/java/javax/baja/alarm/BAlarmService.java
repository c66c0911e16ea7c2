package javax.baja.alarm;

import com.tridium.alarm.db.file.BFileAlarmDatabase;

import javax.baja.log.Log;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BAlarmService is the station's alarm service. Its alarm classes (children, also
 * inside alarm class folders) route alarm records: routeAlarm hands a record to
 * the class it names (the default class when none matches), the class stores it in
 * the service's alarm database and passes it on to its recipients. ackAlarm routes
 * an acknowledgement back to the alarm's source, or acks the record itself when
 * the source cannot take it.
 * <p>
 * Routing runs on the service's own worker thread through its route queue, so the
 * caller of routeAlarm does not wait for the database. The database is made by
 * createAlarmDb (a file database here; subclasses give others) and opened when the
 * service starts.
 */
public class BAlarmService
  extends BAbstractService
  implements BIAlarmClassFolder
{
  /** When true, alarm routes of equal invocations are coalesced in the queue. */
  public static final Property coalesceAlarms = newProperty(0, false, null);
  public boolean getCoalesceAlarms() { return getBoolean(coalesceAlarms); }
  public void setCoalesceAlarms(boolean v) { setBoolean(coalesceAlarms, v, null); }

  /** The class of every alarm whose alarm class is not found. */
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);
  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass)get(defaultAlarmClass); }
  public void setDefaultAlarmClass(BAlarmClass v) { set(defaultAlarmClass, v, null); }

  public static final Property masterAlarmInstructions = newProperty(0, BAlarmInstructions.DEFAULT, null);
  public BAlarmInstructions getMasterAlarmInstructions() { return (BAlarmInstructions)get(masterAlarmInstructions); }
  public void setMasterAlarmInstructions(BAlarmInstructions v) { set(masterAlarmInstructions, v, null); }

  /** Acknowledge an alarm: the record goes back to its source. */
  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  public void ackAlarm(BAlarmRecord rec) { invoke(ackAlarm, rec, null); }

  /** Clear an alarm by force (acked and normal), noting the user in its alarm data. */
  public static final Action auditForceClear = newAction(0, new BAlarmRecord(), null);
  public void auditForceClear(BAlarmRecord rec) { invoke(auditForceClear, rec, null); }

  public Type getType() { return TYPE; }

  /**
   * Every alarm service, a subclass too, is found as the alarm service.
   */
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  public static final Log logger = Log.getLog("alarm");

////////////////////////////////////////////////////////////////
// Alarm database
////////////////////////////////////////////////////////////////

  /**
   * The alarm database of this service, made by createAlarmDb on first use.
   */
  public synchronized BAlarmDatabase getAlarmDb()
  {
    // synchronized, so concurrent first calls create only one database.
    if (alarmDb == null) alarmDb = createAlarmDb();
    return alarmDb;
  }

  /**
   * Make the alarm database; this service keeps its alarms in a file database.
   */
  protected BAlarmDatabase createAlarmDb()
  {
    return new BFileAlarmDatabase();
  }

////////////////////////////////////////////////////////////////
// Routing
////////////////////////////////////////////////////////////////

  /**
   * The alarm class of that name below this service (also inside folders), or the
   * default alarm class.
   */
  public BAlarmClass lookupAlarmClass(String name)
  {
    if (name != null && name.length() > 0)
    {
      // A null or empty name goes straight to the default class.
      BAlarmClass c = find(this, name);
      if (c != null) return c;
    }
    return getDefaultAlarmClass();
  }

  private static BAlarmClass find(BComponent folder, String name)
  {
    BComponent[] kids = folder.getChildComponents();
    for (int i=0; i<kids.length; ++i)
    {
      // Children are searched in order, and a folder is searched as soon as it is met. With
      // duplicate names, a class inside an earlier folder wins over a later one at this level.
      if (kids[i] instanceof BAlarmClass && name.equals(kids[i].getName())) return (BAlarmClass)kids[i];
      if (kids[i] instanceof BIAlarmClassFolder)
      {
        BAlarmClass c = find(kids[i], name);
        if (c != null) return c;
      }
    }
    return null;
  }

  /** The display name of the alarm class of that name. */
  public String getAlarmClassDisplayName(String name)
  {
    BAlarmClass c = lookupAlarmClass(name);
    return c.getDisplayName(null);
  }

  /** The display name, in the context, of the alarm class of that name. */
  public BString getAlarmClassDisplayName(BString name, Context cx)
  {
    return BString.make(lookupAlarmClass(name.getString()).getDisplayName(cx));
  }

  /**
   * Route a record to its alarm class.
   */
  public void routeAlarm(BAlarmRecord rec)
  {
    lookupAlarmClass(rec.getAlarmClass()).routeAlarm(rec);
  }

  /**
   * Route a record to its alarm class (the routeAlarm action's body).
   */
  public void doRouteAlarm(BAlarmRecord rec)
  {
    routeAlarm(rec);
  }

  /**
   * Route an acknowledgement to the alarm's source: a source that is an alarm
   * source acks it itself (and routes the acked record); otherwise the record is
   * acked here and routed again to its class.
   */
  public void doAckAlarm(BAlarmRecord rec)
    throws Exception
  {
    BIAlarmSource src = resolveSource(rec.getSource());
    if (src != null)
    {
      // The source acks the alarm and routes it itself, so it is not routed here as well.
      src.ackAlarm(rec);
      return;
    }
    // No reachable source: ack here and route again so the class stores the acked state.
    rec.setAckState(BAckState.acked);
    rec.setAckTime(BAbsTime.now());
    routeAlarm(rec);
  }

  /**
   * Pass an acknowledgement on to the alarm's source only.
   */
  public void doRouteToSource(BAlarmRecord rec)
    throws Exception
  {
    BIAlarmSource src = resolveSource(rec.getSource());
    if (src != null) src.ackAlarm(rec);
  }

  public void doAuditForceClear(BAlarmRecord rec, Context cx)
  {
    // Without a user in the context the clear still happens; it just is not noted.
    if (cx != null && cx.getUser() != null)
      rec.addAlarmFacet("forceCleared", BString.make(cx.getUser().getUsername()));
    rec.setAckState(BAckState.acked);
    rec.setAckTime(BAbsTime.now());
    rec.setSourceState(BSourceState.normal);
    // A normal time already set is kept.
    if (rec.getNormalTime().isNull()) rec.setNormalTime(BAbsTime.now());
    routeAlarm(rec);
  }

  private static BIAlarmSource resolveSource(BOrdList source)
  {
    if (source == null || source.isNull()) return null;
    try
    {
      // Only the first ord is resolved. A failure to resolve counts as no source.
      BObject obj = source.get(0).get();
      return obj instanceof BIAlarmSource ? (BIAlarmSource)obj : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
    // The database is opened before the route worker starts.
    getAlarmDb().open();
    startRouting();
    // a station save also saves the alarm database
    if (saveListener == null)
    {
      saveListener = new AlarmServiceSaveListener(this);
      com.tridium.sys.station.Station.addSaveListener(saveListener);
    }
  }

  public void serviceStopped()
    throws Exception
  {
    // Routing is stopped before the database is flushed and closed.
    stopRouting();
    if (saveListener != null)
    {
      com.tridium.sys.station.Station.removeSaveListener(saveListener);
      saveListener = null;
    }
    BAlarmDatabase db = alarmDb;
    if (db != null)
    {
      db.flush();
      db.close();
      // Cleared so that the next getAlarmDb makes a new database through createAlarmDb.
      alarmDb = null;
    }
    super.serviceStopped();
  }

  private synchronized void startRouting()
  {
    // Nothing to do while a worker runs; a stopped worker is replaced.
    if (worker != null && worker.isRunning()) return;
    // The queue is kept across stop and start. Its kind is chosen once, so a later change of
    // coalesceAlarms has no effect on this service.
    if (routeQueue == null) routeQueue = getCoalesceAlarms() ? new CoalesceQueue() : new Queue();
    worker = new Worker(routeQueue);
    worker.start("AlarmService:route");
  }

  private synchronized void stopRouting()
  {
    if (worker != null) worker.stop();
    worker = null;
  }

  /**
   * fw(601) is the route queue of the alarm classes; it is served by the
   * service's worker thread, started on first use if the service is not running.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    if (id == 601)
    {
      // A caller may reach the queue before serviceStarted; routing starts here then.
      startRouting();
      return routeQueue;
    }
    return super.fw(id, a, b, c, d);
  }


  private BAlarmDatabase alarmDb;
  private AlarmServiceSaveListener saveListener;
  private Queue routeQueue;
  private Worker worker;
}
