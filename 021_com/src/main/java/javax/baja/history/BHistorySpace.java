package javax.baja.history;

import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.util.PatternFilter;
import javax.baja.space.BSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BHistorySpace is the space of histories, mounted as "history:" in a session. Its histories
 * are grouped by device (the station they came from). A local database or a remote proxy
 * implements the operations.
 */
public abstract class BHistorySpace
  extends BSpace
  implements BIDataRecoverySource, BIProtected
{
  public BHistorySpace()
  {
    super("history", LexiconText.make("history", "history"), BOrd.make("history:"));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySpace.class);

////////////////////////////////////////////////////////////////
// Devices and histories
////////////////////////////////////////////////////////////////

  /** Name of the device (station) whose histories are local to this space. */
  public abstract String getDeviceName();

  /** The devices that have histories in this space. */
  public abstract BHistoryDevice[] listDevices();

  /** The histories of a device. */
  public abstract BIHistory[] listHistories(BHistoryDevice device);

  /** True if a device with that name has histories here. */
  public abstract boolean deviceExists(String deviceName);

  /** The device of that name, or null. */
  public abstract BHistoryDevice getDevice(String deviceName);

  /** True if the history exists. */
  public abstract boolean exists(BHistoryId id);

  /** The history with that id, or null if there is none. */
  public abstract BIHistory getHistory(BHistoryId id);

  /**
   * The history with that id; HistoryNotFoundException if there is none.
   */
  public BIHistory resolveHistory(BHistoryId id)
  {
    BIHistory h = getHistory(id);
    // Use getHistory instead where a missing history is not an error.
    if (h == null) throw new HistoryNotFoundException(id);
    return h;
  }

  /**
   * The ids of the histories that a "history:" ord names: one history, every history of a
   * device, or every history of the space. A device or history name may hold '*' wildcards.
   */
  public Cursor getHistoryIds(BOrd filter)
  {
    OrdQuery[] queries = filter.parse();
    HistoryQuery q = null;
    // The search runs from the last query back, so the last history query of the ord is used. A
    // raw "history" query is parsed here.
    for (int i = queries.length - 1; i >= 0 && q == null; --i)
      if (queries[i] instanceof HistoryQuery) q = (HistoryQuery)queries[i];
      else if (queries[i].getScheme().equals("history")) q = new HistoryQuery(queries[i].getBody());
    ArrayList ids = new ArrayList();
    // A folder query and an ord with no history query both give an empty cursor.
    if (q != null && !q.isHistoryFolderQuery())
    {
      PatternFilter devFilter = q.isSpaceQuery() ? null : new PatternFilter(
        q.getDeviceName().equals("^") ? getDeviceName() : q.getDeviceName());
      // Without a history part, every history of each matching device is included.
      PatternFilter hisFilter = q.isHistoryQuery() ? new PatternFilter(q.getHistoryName()) : null;
      BHistoryDevice[] devices = listDevices();
      // A null array from listDevices is taken as no devices; the same holds for listHistories.
      for (int d = 0; devices != null && d < devices.length; ++d)
      {
        if (devFilter != null && !devFilter.accept(devices[d].getDeviceName())) continue;
        BIHistory[] hs = listHistories(devices[d]);
        for (int h = 0; hs != null && h < hs.length; ++h)
        {
          BHistoryId id = hs[h].getId();
          if (hisFilter == null || hisFilter.accept(id.getHistoryName())) ids.add(id);
        }
      }
    }
    return new IdListCursor((BObject[])ids.toArray(new BObject[ids.size()]));
  }

  /**
   * Cursor over a list of ids.
   */
  private static final class IdListCursor
    implements Cursor
  {
    IdListCursor(BObject[] items) { this.items = items; }
    public Context getContext() { return null; }
    /**
     * The index starts at -1, so get() is valid only after next() has returned true.
     */
    public boolean next() { return ++index < items.length; }
    public boolean nextComponent() { return false; }
    public boolean next(Class type)
    {
      while (next()) if (type.isInstance(items[index])) return true;
      return false;
    }
    public BObject get() { return items[index]; }
    private final BObject[] items;
    private int index = -1;
  }

  /** The configuration of the history with that id. */
  public abstract BHistoryConfig getConfig(BHistoryId id);

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  public abstract void createHistory(BHistoryConfig config);

  public abstract void deleteHistory(BHistoryId id, Context cx);

  public abstract void deleteHistories(BOrd[] histories, Context cx);

  public abstract void renameHistory(BHistoryId id, String newName);

  public abstract void clearAllRecords(BHistoryId id, Context cx);

  public abstract void clearAllRecords(BOrd[] histories, Context cx);

  public abstract void clearOldRecords(BHistoryId id, BAbsTime cutoff, Context cx);

  public abstract void clearOldRecords(BOrd[] histories, BAbsTime cutoff, Context cx);

////////////////////////////////////////////////////////////////
// BIProtected
////////////////////////////////////////////////////////////////

  public BCategoryMask getCategoryMask()
  {
    return BCategoryService.getService().getCategoryMask(getOrdInSession());
  }

  public BCategoryMask getAppliedCategoryMask()
  {
    return BCategoryService.getService().getAppliedCategoryMask(getOrdInSession());
  }

  /** A missing context or user grants all permissions. */
  public BPermissions getPermissions(Context cx)
  {
    // With no context, or no user in it, every permission is granted. Otherwise the user's
    // permissions for the space apply.
    return (cx == null || cx.getUser() == null) ? BPermissions.all : cx.getUser().getPermissionsFor(this);
  }

  /**
   * Reading needs operator read, while writing and invoking need admin rights.
   */
  public boolean canRead(OrdTarget target) { return target.getPermissionsForTarget().hasOperatorRead(); }

  public boolean canWrite(OrdTarget target) { return target.getPermissionsForTarget().hasAdminWrite(); }

  public boolean canInvoke(OrdTarget target) { return target.getPermissionsForTarget().hasAdminInvoke(); }

////////////////////////////////////////////////////////////////
// Data recovery
////////////////////////////////////////////////////////////////

  /**
   * Replay one recorded history event; a space without a local store (such as a proxy of a
   * remote station's space) has nothing to restore into and returns false.
   */
  public boolean dataRecoveryRestore(IDataRecoveryRecord record)
    throws Exception
  {
    // Returning false tells the caller that nothing was restored.
    return false;
  }

  public void dataRecoveryRestoreComplete()
  {
  }

  /**
   * Write the recorded events that the iterator gives, one line each.
   */
  public void dataRecoverySpy(SpyWriter out, Iterator records)
    throws Exception
  {
    while (records.hasNext()) out.w(String.valueOf(records.next())).w("<br/>\n");
  }
}
