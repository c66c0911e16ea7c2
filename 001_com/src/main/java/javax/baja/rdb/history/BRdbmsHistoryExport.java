package javax.baja.rdb.history;

import com.tridium.rdb.BRdbmsDeprecatedDialect;
import com.tridium.rdb.jdbc.RdbmsDialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.baja.driver.history.BHistoryExport;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsTimestampStorage;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BRdbmsHistoryExport is the RDBMS implementation of the BHistoryExport
 */
public abstract class BRdbmsHistoryExport extends BHistoryExport
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>userName</code> property.
   * Database user to execute as.
   * @see #getUserName
   * @see #setUserName
   */
  public static final Property userName = newProperty(0, "", null);

  /**
   * Get the <code>userName</code> property.
   * Database user to execute as.
   * @see #userName
   */
  public String getUserName() { return getString(userName); }

  /**
   * Set the <code>userName</code> property.
   * Database user to execute as.
   * @see #userName
   */
  public void setUserName(String v) { setString(userName, v, null); }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>password</code> property.
   * Password for connecting to the database.
   * @see #getPassword
   * @see #setPassword
   */
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the <code>password</code> property.
   * Password for connecting to the database.
   * @see #password
   */
  public BPassword getPassword() { return (BPassword)get(password); }

  /**
   * Set the <code>password</code> property.
   * Password for connecting to the database.
   * @see #password
   */
  public void setPassword(BPassword v) { set(password, v, null); }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>lastTimestamp</code> property.
   * Timestamp of the last record transferred to the database.
   * @see #getLastTimestamp
   * @see #setLastTimestamp
   */
  public static final Property lastTimestamp = newProperty(65, BAbsTime.NULL, null);

  /**
   * Get the <code>lastTimestamp</code> property.
   * Timestamp of the last record transferred to the database.
   * @see #lastTimestamp
   */
  public BAbsTime getLastTimestamp() { return (BAbsTime)get(lastTimestamp); }

  /**
   * Set the <code>lastTimestamp</code> property.
   * Timestamp of the last record transferred to the database.
   * @see #lastTimestamp
   */
  public void setLastTimestamp(BAbsTime v) { set(lastTimestamp, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The "static" type.
   */
  public Type getType() { return TYPE; }

  /**
   * The type information that manages this type.
   */
  public static final Type TYPE = Sys.loadType(BRdbmsHistoryExport.class);

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  /**
   * Copy this history's records not yet in the database.
   */
  @SuppressWarnings("unchecked")
  public void doExecute()
  {
    devicelet = (BRdbmsHistoryDeviceExt)getDeviceExt();
    db = (BRdbms)devicelet.getDevice();
    if (!db.getEnabled())
    {
      logTrace("database disabled, on thread " + Thread.currentThread().getName());
      setState(BDescriptorState.idle);
      updateStatus();
      return;
    }
    logTrace("begin export on thread " + Thread.currentThread().getName());
    long tot = System.currentTimeMillis();

    // execute in progress
    conn = null;
    boolean success = false;
    executeInProgress();
    try
    {
      // gather info
      dialect = BRdbmsDeprecatedDialect.make(db);
      final String userName = devicelet.getUserName(db, this);
      final BPassword password = devicelet.getPassword(db, this);
      conn = db.getConnection(userName, password);
      // Auto-commit is off so table creation, meta rows and record inserts are each committed
      // explicitly by the methods that make them.
      conn.setAutoCommit(false);
      stmt = conn.createStatement();
      final BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      history = historyService.getDatabase().resolveHistory(getHistoryId());
      config  = history.getConfig();
      template = config.makeRecord();

      // set the dialect timezone for the export time zone
      if (devicelet.getUseHistoryConfigTimeZone())
      {
        // Config-time-zone export depends on the stored lastTimestamp, because the table-maximum
        // query reads timestamps in that zone only when both flags are set; the combination with
        // useLastTimestamp off is refused before any export.
        if (!devicelet.getUseLastTimestamp())
          throw new BajaRuntimeException("Export failed: useHistoryConfigTimeZone=true and useLastTimestamp=false.");
        dialect.setTimeZone(config.getTimeZone());
      }

      exportRecords();
      stmt.close();
      conn.close();
      success = true;
      executeOk();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      executeFail(e);
    }
    finally
    {
      // Only the failure path closes here; on success the connection was already closed in the try
      // block.
      if ((conn != null) && (success == false))
      {
        try { conn.close(); } catch (Exception e) { logError("Couldn't close connection: " + e.getMessage()); }
      }
      long elapsed = System.currentTimeMillis() - tot;
      logTrace("end export (" + elapsed + "ms)");
    }
  }

  protected IFuture postExecute(Action action, BValue argument, Context cx)
  {
    BRdbms db = (BRdbms)getDevice();
    // Runs the action on the database's own worker; with no device nothing is queued and the
    // action is dropped.
    if (db != null)
      db.getWorker().postAsync(new Invocation(this, action, argument, cx));
    return null;
  }

  /**
   * Export all records not yet transferred.
   */
  private void exportRecords()
    throws Exception
  {
    // find the target table - see if it exists
    String metaTableName = getMetaTableName();
    // Must be decided before createMetaTable runs, since a missing meta table counts as the new
    // schema and makeMetaTemplate, insertMetaRecord and getMetaRecord all branch on it.
    isNewSchema = isNewSchema(metaTableName);
    if (dialect.tableExists(db, conn, metaTableName) == false)
    {
      logTrace("table '" + metaTableName + "' does not exist.");
      createMetaTable();
    }
    ResultSet rsmeta = getMetaRecord();
    String tableName = null;
    if (rsmeta.next())
    {
      // get the tableName
      tableName = rsmeta.getString("TABLE_NAME");

      // storage accommodation
      if (columnExists(metaTableName, "VALUEFACETS"))
      {
        String metaFacets = rsmeta.getString("VALUEFACETS");
        BValue value = config.get("valueFacets");
        if ((value != null) && (value instanceof BFacets))
        {
          String configFacets = value.asSimple().encodeToString();
          // A null stored value is left as is; only a differing non-null value is rewritten with
          // the config's current facets.
          if ((metaFacets != null) && (metaFacets.equals(configFacets) == false))
          {
            // default facets don't match, update it
            String updateStr = dialect.makeUpdateSql(
              metaTableName,
              new Property[] { config.getProperty("valueFacets") },
              new String[0],
              dialect.mangleIdentifier(BHistoryConfig.id.getName()));
            PreparedStatement updateStmt = conn.prepareStatement(updateStr);
            // Parameter order follows makeUpdateSql: the updated facets first, then the history id
            // used in the WHERE clause.
            updateStmt.setString(1, configFacets);
            updateStmt.setString(2, config.getId().toString());
            updateStmt.execute();
            updateStmt.close();
          }
        }
      }
      rsmeta.close();
    }
    else
    {
      // no meta record found, but other records may still exist

      // we need to create one
      rsmeta.close();
      insertMetaRecord();

      // let's find it, now!
      rsmeta = getMetaRecord();
      // Re-reading confirms the insert landed and gives the ID and TABLE_NAME it was stored with.
      if (rsmeta.next() == false)
      {
        throw new BajaRuntimeException(
          "Could not create metadata record for history " +
          config.getId().getDeviceName() + " ::: " + config.getId().getHistoryName());
      }

      // get the table name
      tableName = rsmeta.getString("TABLE_NAME");
      int id = rsmeta.getInt("ID");
      rsmeta.close();

      // now let's create the table
      if (!dialect.tableExists(db, conn, tableName))
      {
        logTrace("table '" + tableName + "' does not exist.");
        createTable(tableName, id);
      }
    }

    // insert the applicable records
    BAbsTime last = insertRecords(getLastTimestamp(), tableName);
    setLastTimestamp(last);
  }

  /**
   * Create the table identified by tableName.  The format of the
   * table is driven by the history record properties as well as
   * special columns for trend records.
   */
  @SuppressWarnings("unchecked")
  private void createTable(String tableName, int id) throws SQLException
  {
    // let's make some columns!
    Property[] props = template.getPropertiesArray();

    // let's reduce overhead when possible
    final Array names  = new Array(String.class);
    final Array types  = new Array(Type.class);
    final Array facets = new Array(BFacets.class);

    String historyIndex = null;
    // Trend records get extra string columns for flags and status; byHistoryType tables also get
    // HISTORY_ID because one table holds many histories.
    if (template instanceof BTrendRecord)
    {
      switch(db.getExportMode().getOrdinal())
      {
       case 0: // byHistoryId
         historyIndex = "ID";
         break;
       case 1: // byHistoryType
         historyIndex = "TP";
         names.add("HISTORY_ID");
         types.add(BString.TYPE);
         facets.add(BFacets.NULL);
         break;
       default:
         throw new IllegalStateException();
      }
      names.addAll(new String[] { "TRENDFLAGS_TAG", "STATUS_TAG" });
      types.addAll(new Type[] { BString.TYPE, BString.TYPE });
      facets.addAll(new BFacets[] { BFacets.NULL, BFacets.NULL });
    }
    String sql = dialect.makeCreateTableSql(tableName, props, (String[])names.trim(), (Type[])types.trim(), (BFacets[])facets.trim());
    stmt.executeUpdate(sql);

    // sequence setup
    if (dialect.hasSequences())
    {
      // Sequence is named table name plus "_Q", which is why inventTableName keeps names two
      // characters under the sequence limit.
      sql = "CREATE SEQUENCE " + tableName + "_Q";
      stmt.executeUpdate(sql);
    }

    // index on timestamps if our query method is by timestamp
    if ((devicelet.getUseLastTimestamp() == false) &&
      (template instanceof BTrendRecord))
    {
      StringBuffer sb = new StringBuffer();
      sb.append("CREATE INDEX ").
        append(historyIndex).append("_").append(id).append("_TS ON ").
        append(tableName).
        append("(TIMESTAMP)");
      stmt.executeUpdate(sb.toString());
    }

    // index on the history id
    switch(db.getExportMode().getOrdinal())
    {
     case 0: // byHistoryId
       break;
     case 1: // byHistoryType
       // Shared byHistoryType tables are filtered by HISTORY_ID in lookupMaxTimestamp, so that
       // column is indexed in the same case.
       if ((devicelet.getUseLastTimestamp() == false) &&
         (template instanceof BTrendRecord))
       {
         StringBuffer sb = new StringBuffer();
         sb.append("CREATE INDEX ").
           append("IDX_").append(id).append("_ID ON ").
           append(tableName).
           append("(HISTORY_ID)");
         stmt.executeUpdate(sb.toString());
       }
       break;
     default:
       throw new IllegalStateException();
    }

    conn.commit();

    // good - the table's been created
    logTrace("created table '" + tableName + "'.");
  }

  private boolean columnExists(String tableName, String columnName)
    throws SQLException
  {
    DatabaseMetaData meta = conn.getMetaData();
    ResultSet rs = meta.getColumns(null, null, tableName, columnName);
    boolean exists = rs.next();
    rs.close();
    return exists;
  }

  /**
   * Insert the history records newer than the most recent timestamp
   * in the table and return the most recent record timestamp seen,
   * or the given timestamp if none is newer.
   *
   * @throws SQLException propagated from the DB
   */
  private BAbsTime insertRecords(BAbsTime maxTimestamp, String tableName)
    throws SQLException
  {
    // find the most recent TS in the table; facilitates append semantics
    BAbsTime newTimestamp = maxTimestamp;
    // Unless useLastTimestamp is set, this ignores the stored lastTimestamp argument and queries
    // the table itself; the argument only seeds the value returned when no records are newer.
    maxTimestamp = lookupMaxTimestamp(tableName);
    if (maxTimestamp != null)
    {
      // Adds the dialect's timestamp accuracy so the query starts just past the newest stored row;
      // with 1000 ms accuracy and a stored 12:00:05.000, the query starts at 12:00:06.000,
      // skipping the row already exported. When the exact last exported timestamp falls within
      // that span, the query starts one millisecond after it instead.
      long start = maxTimestamp.getMillis() + dialect.getTimestampAccuracy();
      long last = newTimestamp.getMillis();
      if ((last >= maxTimestamp.getMillis()) && (last < start)) start = last + 1;
      maxTimestamp = BAbsTime.make(start);
      logTrace("maxTimestamp " + maxTimestamp.toString(SHOW_MILLIS));
    }

    // query starting at maxTimestamp, skipping dupes by using timeQuery
    Cursor cursor = history.timeQuery(maxTimestamp, null).cursor();

    // insert vars
    final Array columnNames = new Array(String.class);
    if (template instanceof BTrendRecord)
    {
      switch(db.getExportMode().getOrdinal())
      {
       case 1: // byHistoryType
         columnNames.add("HISTORY_ID");
         break;
       default:
         break;
      }
      columnNames.addAll(new String[] { "TRENDFLAGS_TAG", "STATUS_TAG" });
    }

    // the UTC offset column is currently disabled
    final boolean setUtcOffset = false;
    if (setUtcOffset) columnNames.add("UTC_OFFSET");
    final int dynamicValueCount = columnNames.size();

    // insert variable holders
    BObject[] dynamicValues = new BObject[dynamicValueCount];
    BFacets[] dynamicFacets = new BFacets[dynamicValueCount];

    // see which properties we need to set and let the dialect connect them up
    Property[] properties = template.getPropertiesArray();
    String insertStr = dialect.makeInsertSql(tableName, properties, (String[])columnNames.trim());

    // do the bulk insert
    int row = 0;
    int sql = 0;
    PreparedStatement pstmt = conn.prepareStatement(insertStr);
    while (cursor.next())
    {
      BHistoryRecord rec = (BHistoryRecord)cursor.get();
      BAbsTime ts = rec.getTimestamp();

      // keep the most recent record's timestamp
      if (newTimestamp.compareTo(ts) < 0) newTimestamp = ts;

      // set the dynamic data
      switch(db.getExportMode().getOrdinal())
      {
       case 0: // byHistoryId
         if (template instanceof BTrendRecord)
         {
           BTrendRecord trendRec = (BTrendRecord)rec;
           dynamicValues[0] = BString.make(trendRec.getTrendFlags().toString());
           dynamicValues[1] = BString.make(trendRec.getStatus().toString());
         }
         break;
       case 1: // byHistoryType
         // In byHistoryType the array holds HISTORY_ID only for trend records; for other records
         // it is empty, so the length check guards the write.
         if (dynamicValues.length > 0)
           dynamicValues[0] = BString.make(history.getId().toString());
         if (template instanceof BTrendRecord)
         {
           BTrendRecord trendRec = (BTrendRecord)rec;
           dynamicValues[1] = BString.make(trendRec.getTrendFlags().toString());
           dynamicValues[2] = BString.make(trendRec.getStatus().toString());
         }
         break;
       default:
         throw new IllegalStateException();
      }

      if (setUtcOffset)
      {
        // determine DST setting for the current record
        BTimeZone tz = ((RdbmsDialect)db.getRdbmsContext()).useUtcTimestamps() ? BTimeZone.UTC : devicelet.getUseHistoryConfigTimeZone() ? config.getTimeZone() : BTimeZone.getLocal();
        BLong ms = BLong.make(tz.getJavaTimeZone().getOffset(ts.getMillis()));
        dynamicValues[dynamicValues.length-1] = ms;
      }

      // insert the record - see impl of insertRecord() for dynamic data handling
      dialect.insertRecord(pstmt, rec, properties, dynamicValues, dynamicFacets);
      sql++;
      row++;

      // check if we need to send the batch
      if (sql >= 1000)
      {
        logTrace("sending batch at " + row + " records");
        pstmt.executeBatch();
        pstmt.close();
        pstmt = conn.prepareStatement(insertStr);
        sql = 0;
      }
    }
    // Skips an empty final batch; with exactly 1000 rows the last flush already ran inside the
    // loop and sql is 0 here.
    if (sql > 0) pstmt.executeBatch();
    pstmt.close();
    // Commit happens only after all batches, so lastTimestamp in exportRecords is advanced only
    // when every row reached the database.
    conn.commit();
    logTrace("inserted " + row + " records");
    return newTimestamp;
  }

  private BAbsTime lookupMaxTimestamp(String tableName) throws SQLException
  {
    // use the stored last timestamp when configured to
    if (devicelet.getUseLastTimestamp())
    {
      BAbsTime t = getLastTimestamp();
      return t.equals(BAbsTime.NULL) ? null : t;
    }

    // otherwise find the max timestamp from the specific table
    String sql = "SELECT MAX(TIMESTAMP) AS MAX_TIMESTAMP FROM " + tableName;
    switch(db.getExportMode().getOrdinal())
    {
      case 0: // byHistoryId
        break;
      case 1: // byHistoryType
        // Filters to this history's rows, since byHistoryType trend tables are shared; quotes are
        // doubled by fixQuotes before the id is embedded.
        sql += (template instanceof BTrendRecord ? " WHERE HISTORY_ID = '" + fixQuotes(history.getId().toString()) + "'" : "");
        break;
      default:
        throw new IllegalStateException();
    }
    Timestamp ts = null;
    ResultSet rs = stmt.executeQuery(sql);
    if (rs.next())
    {
      if (dialect.supportsTimestamp())
      {
        // see if we've got UTC or some other default timezone
        java.util.Calendar cal = null;
        // The calendar must match how timestamps were written, or the maximum would shift by the
        // zone offset and rows could be skipped or repeated.
        if (db.getTimestampStorage().equals(BRdbmsTimestampStorage.utcTimestamp))
        {
          // yes - it's UTC
          cal = Calendar.getInstance(BTimeZone.UTC.getJavaTimeZone());
        }
        else
        if (devicelet.getUseHistoryConfigTimeZone() && devicelet.getUseLastTimestamp())
        {
          // nope it's the configured history timezone
          cal = Calendar.getInstance(config.getTimeZone().getJavaTimeZone());
        }
        else
        {
          // nope, it's the local time zone
          cal = Calendar.getInstance();
        }
        ts = rs.getTimestamp("MAX_TIMESTAMP", cal);
        // MAX over an empty table yields one row with NULL, which means no prior export.
        if (ts == null) return null;
      }
      else
      {
        // Without timestamp support the column holds epoch milliseconds as text, parsed as a long.
        String timestamp = rs.getString("MAX_TIMESTAMP");
        if (timestamp == null) return null;
        ts = new Timestamp(Long.valueOf(timestamp).longValue());
      }
      return BAbsTime.make(ts.getTime());
    }
    return null;
  }

  private BTimeZone getExportTimeZone() throws SQLException
  {
    ResultSet rset = getMetaRecord();
    BTimeZone tz = BTimeZone.NULL;
    if (rset.next() && isNewSchema == true)
    {
      try
      {
        String timezone = rset.getString("DB_TIMEZONE");
        // Strip off everything after and including the open bracket, then find tz
        tz = BTimeZone.getTimeZone(timezone.substring(0, timezone.indexOf("(")).trim());
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else
    if (devicelet.getUseHistoryConfigTimeZone() && devicelet.getUseLastTimestamp())
    {
      tz = config.getTimeZone();
    }
    else
    {
      tz = BTimeZone.getLocal();
    }
    rset.close();
    return tz;
  }

  /**
   * Return the meta table name based on the export mode.
   */
  private String getMetaTableName()
  {
    switch(db.getExportMode().getOrdinal())
    {
      case 0: // byHistoryId
        // The meta table's DB_TIMEZONE column is how isNewSchema recognises the new layout, so it
        // must be kept in createMetaTable.
        return "HISTORY_CONFIG";  // NOTE!!! See handling of the existence of DB_TIMEZONE column for new schema identification
      case 1: // byHistoryType
        return "HISTORY_TYPE_MAP";
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Create the meta data table to keep track of history tables.
   */
  private void createMetaTable() throws SQLException
  {
    // names
    String tableName = getMetaTableName();

    // schema and table
    Property[] props = makeMetaTemplate();
    String sql = dialect.makeCreateTableSql(tableName, props, new String[] { "TABLE_NAME", "DB_TIMEZONE" }, new Type[] { BString.TYPE, BString.TYPE }, new BFacets[] { BFacets.NULL, BFacets.NULL });
    stmt.executeUpdate(sql);

    // sequence setup
    if (dialect.hasSequences())
    {
      sql = "CREATE SEQUENCE " + tableName + "_Q";
      stmt.executeUpdate(sql);
    }

    conn.commit();

    logTrace("created table '" + tableName + "'.");
  }

  private void insertMetaRecord() throws SQLException
  {
    try
    {
      Property[] props = makeMetaTemplate();
      // Old-schema meta tables lack DB_TIMEZONE, so the column list and values are shortened to
      // TABLE_NAME alone to match.
      String insertStr = dialect.makeInsertSql(getMetaTableName(), props, isNewSchema ? new String[] { "TABLE_NAME", "DB_TIMEZONE" }  : new String[] { "TABLE_NAME" });
      PreparedStatement pstmnt = conn.prepareStatement(insertStr);
      BString bogSqlTablename = BString.make(inventTableName());
      BString bogTimezoneStr = BString.make(((RdbmsDialect)db.getRdbmsContext()).useUtcTimestamps() ? BTimeZone.UTC.toString() : (devicelet.getUseHistoryConfigTimeZone() ? config.getTimeZone().toString() :  BTimeZone.getLocal().toString()));
      BObject[] bogValues = new BObject[] { bogSqlTablename, bogTimezoneStr };
      BObject[] bogValues1 = new BObject[] { bogSqlTablename };
      dialect.insertRecord(pstmnt, config, props, isNewSchema ? bogValues : bogValues1, isNewSchema ? new BFacets[] { BFacets.NULL, BFacets.NULL } : new BFacets[] { BFacets.NULL });
      pstmnt.executeBatch();
      pstmnt.close();
      conn.commit();
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  private ResultSet getMetaRecord() throws SQLException
  {
    // do lookup where clauses
    String sql = null;
    String metaTableName = getMetaTableName();
    // New-schema and byHistoryId meta tables hold one row per history keyed by ID_; old
    // byHistoryType tables hold one row per record type.
    if (db.getExportMode().equals(BRdbmsHistoryExportMode.byHistoryId) || isNewSchema)
    {
      sql = "SELECT * FROM " + metaTableName +
        " WHERE ID_ = '" +
        fixQuotes(config.getId().toString()) + "'";
    }
    else
    {
      sql = "SELECT * FROM " + metaTableName +
        " WHERE RECORDTYPE = '" +
        fixQuotes(config.getRecordType().toString()) + "'";
    }
    return stmt.executeQuery(sql);
  }

  /**
   * Query to see if the new schema metatable is in place
   * @param tableName meta table name
   * @return identifies if the new schema is in place
   * @throws SQLException
   */
  private boolean isNewSchema(String tableName) throws SQLException
  {
    // If table doesn't exist then it's new schema
    if (!dialect.tableExists(db, conn, tableName))
    {
      return true;
    }
    DatabaseMetaData dmd = conn.getMetaData();
    ResultSet rset = dmd.getColumns(null, null, tableName, "DB_TIMEZONE");
    boolean foundColumn = rset.next();
    rset.close();
    return foundColumn;
  }

  /**
   * Create a unique table name less than or equal to 'dialect.maxTableName'.
   */
  private String inventTableName()
    throws SQLException
  {
    int maxlen = dialect.getMaxTableName();
    // Leaves room for the "_Q" suffix so the sequence name fits its own length limit.
    if (dialect.hasSequences())
    {
      int seqlen = dialect.getMaxSequenceName();
      if (maxlen > seqlen-2) maxlen = seqlen-2;
    }

    // simplest name we could generate
    String tableName;

    // let's continue on with name mangling
    switch(db.getExportMode().getOrdinal())
    {
      case 0: // byHistoryId
        // created table name needs a unique name and should look like the history name ref
        String dev = SlotPath.unescape(config.getId().getDeviceName()).toUpperCase();
        String his = SlotPath.unescape(config.getId().getHistoryName()).toUpperCase();
        tableName = TextUtil.truncate(dialect.mangleIdentifier(dev) + "_" +
          dialect.mangleIdentifier(his), maxlen);
        break;
      case 1: // byHistoryType
        tableName = TextUtil.truncate(
          dialect.mangleIdentifier(config.getRecordType().toString()), maxlen);
        break;
      default:
        throw new IllegalStateException();
    }

    // see if we need to iterate
    if (metaRecordExists(tableName) && db.getExportMode().equals(BRdbmsHistoryExportMode.byHistoryId))
    {
      // find a spot for it
      String prefixTableName = tableName;
      int i = 1;
      do
      {
        String ids = Integer.toString(i++);
        // Numbered suffixes replace the tail to stay within maxlen; with maxlen 10 and prefix
        // "DEV_HIST_A", attempt 12 yields "DEV_HIST12".
        tableName = TextUtil.truncate(prefixTableName, maxlen-ids.length()) + ids;
      } while (metaRecordExists(tableName));
    }
    return tableName;
  }

  private boolean metaRecordExists(String tableName) throws SQLException
  {
    ResultSet rset = stmt.executeQuery(
      "SELECT * FROM " + getMetaTableName() + " WHERE TABLE_NAME = '" + fixQuotes(tableName) + "'");
    boolean exists = rset.next();
    rset.close();
    return exists;
  }

  private Property[] makeMetaTemplate()
    throws SQLException
  {
    // add a valueFacets property if one doesn't already exist
    // necessary to store storage accommodations
    if (config.getProperty("valueFacets") == null)
    {
      config.add("valueFacets", BFacets.NULL);
    }

    Array props = new Array(Property.class);
    final SlotCursor cursor = config.getProperties();
    final boolean byHistoryType = (db.getExportMode().equals(BRdbmsHistoryExportMode.byHistoryType));
    while (cursor.next())
    {
      final Property prop = cursor.property();
      final String name = prop.getName();
      if (byHistoryType)
      {
        if (isNewSchema)
        {
          if (name.equals(BHistoryConfig.id.getName()) ||
            name.equals(BHistoryConfig.timeZone.getName()) ||
            name.equals(BHistoryConfig.recordType.getName()))
          {
            props.add(prop);
          }
        }
        else
        {
          if (name.equals(BHistoryConfig.recordType.getName()))
          {
            props.add(prop);
          }
        }
      }
      else
      {
        if (name.equals(BHistoryConfig.id.getName()) ||
          name.equals(BHistoryConfig.historyName.getName()) ||
          name.equals(BHistoryConfig.source.getName()) ||
          name.equals(BHistoryConfig.sourceHandle.getName()) ||
          name.equals(BHistoryConfig.timeZone.getName()) ||
          name.equals(BHistoryConfig.interval.getName()) ||
          name.equals(BHistoryConfig.systemTags.getName()))
        {
          props.add(prop);
        }
      }

      // Add the dynamic valueFacets slot to the meta template,
      // unless an existing meta table lacks the column
      if (prop.isDynamic() && name.equals("valueFacets"))
      {
        String metaTableName = getMetaTableName();
        String mangledName = dialect.mangleIdentifier(name);
        // The slot joins the template when the meta table is about to be created or already has
        // the column, so old tables without it get no unknown column.
        if (!dialect.tableExists(db, conn, metaTableName) || columnExists(metaTableName, mangledName))
        {
          props.add(prop);
        }
      }
    }
    return (Property[])props.trim();
  }

  /**
   * Fix quotes in a string for SQL query
   */
  private static String fixQuotes(String str)
  {
    // Doubles single quotes so values can sit inside SQL string literals; "O'Neil" becomes
    // "O''Neil".
    return TextUtil.replace(str, "'", "''");
  }

  private void logTrace(String s)
  {
    LOG.trace("HistoryExport " + getHistoryId() + " " + s);
  }

  private void logError(String s)
  {
    LOG.error("HistoryExport " + getHistoryId() + " " + s);
  }

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////

  private BRdbmsHistoryDeviceExt devicelet;
  private BRdbms db;
  private BRdbmsDeprecatedDialect dialect;
  private Connection conn;
  private Statement stmt;
  private BIHistory history;
  private BHistoryConfig config;
  private BHistoryRecord template;

  private static final Log LOG = Log.getLog("rdb");
  private static final BHistoryConfig CFG = new BHistoryConfig();
  private static final BFacets SHOW_MILLIS = BFacets.make("showMilliseconds", true);

  private boolean isNewSchema;
}
