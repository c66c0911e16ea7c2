package javax.baja.rdb.point;

import java.sql.Connection;
import java.util.ArrayList;

import com.tridium.rdb.BResultSetTable;

import javax.baja.collection.ColumnList;
import javax.baja.control.BControlPoint;
import javax.baja.log.Log;
import javax.baja.rdb.BRdbms;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BRdbmsPointQuery is a select run on its database: its proxy points each
 * read one column (valueColumn) of the row whose key columns (keyColumn1,
 * keyColumn2, ...) hold their key values. The query runs on the database's
 * worker when executed and, while any of its points is subscribed (its poll
 * group), every updateFrequency.
 */
public class BRdbmsPointQuery
  extends BRdbmsPointFolder
{
  /**
   * Status and last update are transient: they are not saved and start as ok and null again.
   */
  public static final Property status = newProperty(Flags.READONLY|Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property lastUpdate = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  /** the select; %...% parts are formatted against this query */
  public static final Property sql = newProperty(0, BFormat.make(""), BFacets.make("multiLine", true));
  public BFormat getSql() { return (BFormat)get(sql); }
  public void setSql(BFormat v) { set(sql, v, null); }

  public static final Property keyColumn1 = newProperty(0, "", null);
  public String getKeyColumn1() { return getString(keyColumn1); }
  public void setKeyColumn1(String v) { setString(keyColumn1, v, null); }

  public static final Property keyColumn2 = newProperty(0, "", null);
  public String getKeyColumn2() { return getString(keyColumn2); }
  public void setKeyColumn2(String v) { setString(keyColumn2, v, null); }

  /**
   * The minimum frequency is one second.
   */
  public static final Property updateFrequency = newProperty(0, BRelTime.makeMinutes(1), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1)));
  public BRelTime getUpdateFrequency() { return (BRelTime)get(updateFrequency); }
  public void setUpdateFrequency(BRelTime v) { set(updateFrequency, v, null); }

  /** Run the select now and give the result to the points. */
  public static final Action execute = newAction(Flags.ASYNC, null);
  public void execute() { invoke(execute, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsPointQuery.class);

  public Log getLog() { return LOG; }

  public BRdbms getRdbms() { return (BRdbms)getDevice(); }

////////////////////////////////////////////////////////////////
// Poll group
////////////////////////////////////////////////////////////////

  /** The proxy is subscribed: poll while any is; run now. */
  public void addToPollGroup(BRdbmsProxyExt ext)
  {
    synchronized (pollGroup)
    {
      // A proxy already in the group is not added twice and does not trigger another run.
      if (pollGroup.contains(ext)) return;
      pollGroup.add(ext);
      // The schedule starts only with the first proxy; later ones join the running schedule.
      if (pollGroup.size() == 1) reschedule();
    }
    // This runs outside the lock, so a new proxy gets a value without waiting a full period.
    execute();
  }

  public void removeFromPollGroup(BRdbmsProxyExt ext)
  {
    synchronized (pollGroup)
    {
      // The schedule stops only when the last proxy leaves.
      if (pollGroup.remove(ext) && pollGroup.isEmpty()) ticket.cancel();
    }
  }

  private void reschedule()
  {
    // Cancelling first keeps a reschedule from leaving two tickets running. Callers hold the
    // pollGroup lock.
    ticket.cancel();
    if (isRunning() && !pollGroup.isEmpty())
      ticket = Clock.schedulePeriodically(this, getUpdateFrequency(), execute, null);
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // A new frequency takes effect at once, but only while some proxy is polling.
    if (p == updateFrequency && isRunning()) synchronized (pollGroup) { if (!pollGroup.isEmpty()) reschedule(); }
  }

  public void stopped()
    throws Exception
  {
    // Polling stops; the proxies stay in pollGroup.
    ticket.cancel();
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Execute
////////////////////////////////////////////////////////////////

  /** The select runs on the database's worker. */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    BRdbms db = getRdbms();
    // Only execute goes to the worker, and only while the worker runs. Other actions, and execute
    // with no running worker, go the default way.
    if (action == execute && db != null && db.getWorker().isRunning())
    {
      db.getWorker().postAsync(new Invocation(this, action, arg, cx));
      return null;
    }
    return super.post(action, arg, cx);
  }

  /**
   * Run the select with the database's login and hand the rows to the proxy
   * points below; a failure faults the query and its points.
   */
  public void doExecute()
  {
    BRdbms db = getRdbms();
    // Points are gathered from the whole device extension. A point is kept only when this is the
    // query nearest above it, so points of a nested query belong to that query.
    BControlPoint[] points = db == null ? new BControlPoint[0] : ((BRdbmsPointDeviceExt)getDeviceExt()).getPoints();
    ArrayList<BRdbmsProxyExt> exts = new ArrayList<>();
    for (int i = 0; i < points.length; ++i)
      if (points[i].getProxyExt() instanceof BRdbmsProxyExt && queryOf(points[i]) == this)
        exts.add((BRdbmsProxyExt)points[i].getProxyExt());
    BResultSetTable result;
    try (Connection c = db.getConnection())
    {
      // The select is formatted against this query, and newlines become spaces. The rows are used
      // after the connection closes.
      result = new BResultSetTable(c, getSql().format(this).replace('\n', ' '), db.getRdbmsContext());
    }
    catch (Exception e)
    {
      LOG.error(getName() + ": " + e.getMessage(), e);
      // A failure leaves lastUpdate and the columns of the last good result unchanged.
      setStatus(BStatus.fault);
      for (BRdbmsProxyExt ext : exts) ext.readFail(e.getMessage());
      return;
    }
    setStatus(BStatus.ok);
    setLastUpdate(Clock.time());
    // The columns change only after a successful run.
    columns = result.getColumns();
    for (BRdbmsProxyExt ext : exts) ext.execute(result);
  }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  /** The number of columns of the result (the select runs when it has not yet). */
  public BInteger getColumnCount()
  {
    // With no result yet, the select runs here on the calling thread, not on the worker. A failed
    // run leaves columns null, which counts as 0.
    if (columns == null) doExecute();
    return BInteger.make(columns == null ? 0 : columns.size());
  }

  /** The name of the result's column at the index. */
  public BString getColumnName(BInteger index)
  {
    if (columns == null) doExecute();
    // The index counts from 0 in the result's column order.
    return BString.make(columns.get(index.getInt()).getName());
  }

  /** The query the point sits in. */
  static BRdbmsPointQuery queryOf(BControlPoint p)
  {
    // Only the point's direct parent is looked at, so a point outside any folder has no query.
    return p.getParent() instanceof BRdbmsPointFolder ? ((BRdbmsPointFolder)p.getParent()).getQuery() : null;
  }

  private ColumnList columns;
  /**
   * pollGroup is also the lock under which the ticket is changed.
   */
  private final ArrayList<BRdbmsProxyExt> pollGroup = new ArrayList<>();
  /**
   * The ticket starts expired so cancel can be called before any schedule exists.
   */
  private Clock.Ticket ticket = Clock.expiredTicket;
  static final Log LOG = Log.getLog("rdb.point");
}
