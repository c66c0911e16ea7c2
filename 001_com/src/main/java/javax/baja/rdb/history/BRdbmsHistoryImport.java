package javax.baja.rdb.history;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import com.tridium.rdb.BRdbmsOptionalColumnSelection;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.SlotPath;
import javax.baja.rdb.BRdbms;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BRdbmsHistoryImport reads the rows of a table of its database into a
 * history of this station (historyId): the timestamp column and value column
 * of each row (and its status column, when specified) become one trend
 * record; numeric value columns make a numeric history, boolean ones a
 * boolean history, others a string history. Each execute appends the rows
 * newer than the history's last record (all rows again with
 * fullImportOnExecute), optionally filtered by queryPredicate.
 */
public class BRdbmsHistoryImport
  extends BHistoryImport
{
  public static final Property rdbTableName = newProperty(0, "", null);
  public String getRdbTableName() { return getString(rdbTableName); }
  public void setRdbTableName(String v) { setString(rdbTableName, v, null); }

  public static final Property rdbCatalogName = newProperty(0, "", null);
  public String getRdbCatalogName() { return getString(rdbCatalogName); }
  public void setRdbCatalogName(String v) { setString(rdbCatalogName, v, null); }

  public static final Property rdbSchemaName = newProperty(0, "", null);
  public String getRdbSchemaName() { return getString(rdbSchemaName); }
  public void setRdbSchemaName(String v) { setString(rdbSchemaName, v, null); }

  public static final Property timestampColumn = newProperty(0, new BRdbmsColumnSelection(), null);
  public BRdbmsColumnSelection getTimestampColumn() { return (BRdbmsColumnSelection)get(timestampColumn); }
  public void setTimestampColumn(BRdbmsColumnSelection v) { set(timestampColumn, v, null); }

  public static final Property valueColumn = newProperty(0, new BRdbmsColumnSelection(), null);
  public BRdbmsColumnSelection getValueColumn() { return (BRdbmsColumnSelection)get(valueColumn); }
  public void setValueColumn(BRdbmsColumnSelection v) { set(valueColumn, v, null); }

  public static final Property statusColumn = newProperty(0, new BRdbmsOptionalColumnSelection(), null);
  public BRdbmsOptionalColumnSelection getStatusColumn() { return (BRdbmsOptionalColumnSelection)get(statusColumn); }
  public void setStatusColumn(BRdbmsOptionalColumnSelection v) { set(statusColumn, v, null); }

  /** an SQL condition the rows must meet (empty: all rows) */
  public static final Property queryPredicate = newProperty(0, "", null);
  public String getQueryPredicate() { return getString(queryPredicate); }
  public void setQueryPredicate(String v) { setString(queryPredicate, v, null); }

  /** clear the history and read every row on each execute */
  public static final Property fullImportOnExecute = newProperty(0, false, null);
  public boolean getFullImportOnExecute() { return getBoolean(fullImportOnExecute); }
  public void setFullImportOnExecute(boolean v) { setBoolean(fullImportOnExecute, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsHistoryImport.class);

  /** The import runs on the database's worker. */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    BRdbms db = (BRdbms)getDevice();
    // Without a device nothing is posted and the import does not run. Returning null means there
    // is no future to wait on.
    if (db != null) db.getWorker().postAsync(new Invocation(this, action, arg, cx));
    return null;
  }

  public void doExecute()
  {
    executeInProgress();
    BRdbms db = (BRdbms)getDevice();
    BHistoryId id = getHistoryId();
    // A null id fails before any connection is opened.
    if (id.isNull()) { executeFail("History id is null."); return; }
    try (Connection c = db.getConnection())
    {
      BHistoryDatabase hdb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
      // A full import clears the records but keeps the history and its config. With no records
      // left, after stays null and every row is read.
      if (getFullImportOnExecute() && hdb.exists(id)) hdb.clearAllRecords(id, null);
      BIHistory h = hdb.exists(id) ? hdb.getHistory(id) : null;
      // Only rows strictly newer than the last record are read. A row with the same timestamp as
      // the last record is never imported.
      BAbsTime after = h != null && h.getRecordCount() > 0 ? h.getLastTimestamp() : null;

      DatabaseMetaData md = c.getMetaData();
      // A driver without quoting support returns " ", which trim turns into "", so names then go
      // in bare.
      String q = md.getIdentifierQuoteString().trim();
      boolean status = !getStatusColumn().getUnspecified();
      StringBuilder sql = new StringBuilder("SELECT ")
        .append(quote(q, column(getTimestampColumn()))).append(", ")
        .append(quote(q, column(getValueColumn())));
      if (status) sql.append(", ").append(quote(q, column(getStatusColumn())));
      sql.append(" FROM ");
      // Catalog and schema are added only when set, e.g. "cat"."sch"."tbl" when the quote is a
      // double quote.
      if (getRdbCatalogName().length() > 0) sql.append(quote(q, getRdbCatalogName())).append('.');
      if (getRdbSchemaName().length() > 0) sql.append(quote(q, getRdbSchemaName())).append('.');
      sql.append(quote(q, getRdbTableName()));
      String where = getQueryPredicate().trim();
      // The predicate is wrapped in parentheses so an OR in it cannot escape the time condition:
      // a=1 OR b=2 becomes (a=1 OR b=2) AND "ts" > ?.
      if (after != null) where = (where.length() > 0 ? "(" + where + ") AND " : "") + quote(q, column(getTimestampColumn())) + " > ?";
      if (where.length() > 0) sql.append(" WHERE ").append(where);
      // Ordering by time makes the records append oldest first.
      sql.append(" ORDER BY ").append(quote(q, column(getTimestampColumn())));

      int count = 0;
      try (PreparedStatement ps = c.prepareStatement(sql.toString()))
      {
        // The last timestamp is the statement's only parameter, passed as its milliseconds.
        if (after != null) ps.setTimestamp(1, new Timestamp(after.getMillis()));
        ResultSet rs = ps.executeQuery();
        // The record kind comes from the result's metadata for column 2, the value column, so even
        // an empty result fixes the kind of a new history.
        BTrendRecord template = makeRecord(rs.getMetaData().getColumnType(2));
        if (h == null)
        {
          // The history is made only after the select succeeds, so a failing select creates no
          // history.
          hdb.createHistory(makeLocalConfig(new BHistoryConfig(id, template.getType().getTypeSpec())));
          h = hdb.getHistory(id);
        }
        while (rs.next())
        {
          BAbsTime ts = BAbsTime.make(rs.getTimestamp(1).getTime());
          BStatus st = status ? status(rs.getObject(3)) : BStatus.ok;
          BTrendRecord rec = (BTrendRecord)template.newCopy();
          // JDBC gives 0 for a NULL numeric value and false for a NULL boolean.
          if (rec instanceof BNumericTrendRecord) ((BNumericTrendRecord)rec).set(ts, rs.getDouble(2), st);
          else if (rec instanceof BBooleanTrendRecord) ((BBooleanTrendRecord)rec).set(ts, rs.getBoolean(2), st);
          else ((BStringTrendRecord)rec).set(ts, String.valueOf(rs.getString(2)), st);
          h.append(rec);
          ++count;
        }
      }
      LOG.trace("HistoryImport " + id + ": " + count + " rows");
      executeOk();
    }
    catch (Exception e)
    {
      LOG.error("HistoryImport " + id + ": " + e.getMessage(), e);
      // Any failure, including one bad status or timestamp, fails the whole execute. Records
      // appended before the failure stay in the history.
      executeFail(e);
    }
  }

  /** The record kind of a value column of the SQL type. */
  static BTrendRecord makeRecord(int sqlType)
  {
    // BIT counts as boolean. Dates, text and every type not listed make string records.
    switch (sqlType)
    {
      case Types.BIT: case Types.BOOLEAN:
        return new BBooleanTrendRecord();
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
        return new BNumericTrendRecord();
      default:
        return new BStringTrendRecord();
    }
  }

  /** A status column holds status bits or a status as text (as exports write it). */
  static BStatus status(Object v)
    throws Exception
  {
    // A null status is ok, and a number is taken as status bits. Text is decoded from the status's
    // string form, and if decoding throws, the import fails.
    if (v == null) return BStatus.ok;
    if (v instanceof Number) return BStatus.make(((Number)v).intValue());
    return (BStatus)BStatus.DEFAULT.decodeFromString(v.toString().trim());
  }

  /** The column name chosen in the selection. */
  static String column(BRdbmsColumnSelection s)
  {
    // Selection tags are slot-path escaped; unescaping gives the column's real name back.
    return SlotPath.unescape(s.getColumn().getTag());
  }

  static String quote(String q, String name)
  {
    // Quote characters inside the name are doubled, so with q = " the name a"b becomes "a""b".
    // With an empty q the name comes back unchanged.
    return q + name.replace(q, q + q) + q;
  }

  private static final javax.baja.log.Log LOG = javax.baja.log.Log.getLog("rdb");
}
