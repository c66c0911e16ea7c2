package javax.baja.history;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.BVector;

import com.tridium.history.BHistoryExtStatusJob;
import com.tridium.history.db.BLocalHistoryDatabase;

/**
 * BHistoryService is the station service that owns the local history database: it opens the
 * database when the service starts and closes it when it stops.
 */
public class BHistoryService
  extends BAbstractService
{
  /** Log of the history database. */
  public static final Log logger = Log.getLog("history");

  /** Slot for the <code>historyGroupings</code> property. */
  public static final Property historyGroupings = newProperty(0, new BHistoryGroupings(), null);
  public BHistoryGroupings getHistoryGroupings() { return (BHistoryGroupings)get(historyGroupings); }
  public void setHistoryGroupings(BHistoryGroupings v) { set(historyGroupings, v, null); }

  /** Slot for the <code>maxOpenTime</code> property: a history table left unused this long is closed. */
  public static final Property maxOpenTime = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getMaxOpenTime() { return (BRelTime)get(maxOpenTime); }
  public void setMaxOpenTime(BRelTime v) { set(maxOpenTime, v, null); }

  /** Slot for the <code>enableExtensions</code> action: enable the history extensions of a vector of ords in a job. */
  public static final Action enableExtensions = newAction(0, new BVector(), null);
  /** Enable the history extensions of the ords in a job; returns the ord of the job. */
  public BOrd enableExtensions(BVector extOrds) { return (BOrd)invoke(enableExtensions, extOrds, null); }

  /** Slot for the <code>disableExtensions</code> action: disable the history extensions of a vector of ords in a job. */
  public static final Action disableExtensions = newAction(0, new BVector(), null);
  /** Disable the history extensions of the ords in a job; returns the ord of the job. */
  public BOrd disableExtensions(BVector extOrds) { return (BOrd)invoke(disableExtensions, extOrds, null); }

  /**
   * The extensions are changed in a submitted job; the caller gets the job's ord, not a finished
   * result.
   */
  public BOrd doEnableExtensions(BVector extOrds, Context cx) { return new BHistoryExtStatusJob(this, extOrds, true).submit(cx); }

  public BOrd doDisableExtensions(BVector extOrds, Context cx) { return new BHistoryExtStatusJob(this, extOrds, false).submit(cx); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  public void serviceStarted()
    throws Exception
  {
    // The field is set only after open returns, so getDatabase never hands out an unopened
    // database. If open throws, the field stays null.
    BLocalHistoryDatabase db = makeDatabase();
    db.open();
    database = db;
  }

  public void serviceStopped()
    throws Exception
  {
    BHistoryDatabase db = database;
    // The field is cleared before close, so other threads see null rather than a closing database.
    // It is volatile for that reason.
    database = null;
    if (db != null) db.close();
  }

  /**
   * Make the database this service opens: by default the local database in the station's
   * runtime directory.
   */
  protected BLocalHistoryDatabase makeDatabase()
  {
    return new BLocalHistoryDatabase(this);
  }

  /** The open database, or null while the service is not started. */
  public BHistoryDatabase getDatabase()
  {
    return database;
  }

////////////////////////////////////////////////////////////////
// Groupings
////////////////////////////////////////////////////////////////

  /**
   * Names of the history groups of the running history service, or an empty array.
   */
  public static String[] getHistoryGroupNames(BObject node)
  {
    // The node argument is not used; the names come from the running service's groupings.
    BHistoryGroup[] groups = getGroups();
    String[] names = new String[groups.length];
    for (int i = 0; i < groups.length; ++i) names[i] = groups[i].getName();
    return names;
  }

  /**
   * The sort property names of the named group, or null if there is no such group.
   */
  public static String[] getSortPropertiesForGroup(BHistorySpace space, String groupName)
  {
    // The space argument is not used. Names match exactly, and the first match wins.
    BHistoryGroup[] groups = getGroups();
    for (int i = 0; i < groups.length; ++i)
      if (groups[i].getName().equals(groupName)) return groups[i].getSortPropertyNames();
    return null;
  }

  private static BHistoryGroup[] getGroups()
  {
    BHistoryService svc;
    try
    {
      svc = (BHistoryService)Sys.getService(TYPE);
    }
    catch (ServiceNotFoundException e)
    {
      // With no service running, callers get no groups instead of an exception.
      return new BHistoryGroup[0];
    }
    catch (RuntimeException e)
    {
      return new BHistoryGroup[0];
    }
    if (svc == null) return new BHistoryGroup[0];
    return (BHistoryGroup[])svc.getHistoryGroupings().getChildren(BHistoryGroup.class);
  }

////////////////////////////////////////////////////////////////
// Reports
////////////////////////////////////////////////////////////////

  /**
   * Reports posted to this service (kept in memory while the station runs):
   * fw(0, byte[] file) stores a report and returns its Integer id;
   * fw(1, Integer id) returns the report's bytes, or null if there is none.
   */
  public Object fw(int id, Object a, Object b, Object c)
  {
    // One lock guards both the map and the id counter, so ids are unique and increase: 1, 2, 3,
    // and so on.
    synchronized (reports)
    {
      if (id == 0)
      {
        Integer key = Integer.valueOf(++lastReportId);
        // The bytes are copied on store and on return, so no caller can change a stored report.
        reports.put(key, ((byte[])a).clone());
        return key;
      }
      if (id == 1)
      {
        byte[] r = (byte[])reports.get(a);
        return r == null ? null : r.clone();
      }
    }
    // Any other id is passed on to the five-argument form.
    return fw(id, a, b, c, null);
  }

  private final java.util.HashMap reports = new java.util.HashMap();
  private int lastReportId;
  private volatile BHistoryDatabase database;
}
