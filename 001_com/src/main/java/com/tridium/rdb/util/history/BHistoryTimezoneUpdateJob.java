/*
 * Migrates the history tables of a relational database so that stored timestamps are kept in UTC,
 * and records for each data table which time zone its timestamps were written in. The updater's
 * getUpdateJob creates the job and passes itself in, and the job reads the updater's storage
 * policy. getTableNamesToUpdate picks whichever of the two history meta tables exist, and
 * updateTable dispatches each one to its upgrade routine. Each upgrade adds a DB_TIMEZONE column
 * if it is missing and fills it. It then rewrites every data table's timestamps from that zone to
 * UTC, and finally marks every row as UTC. updateEnding switches the database to UTC timestamp
 * storage, but only once the transaction has committed.
 */
package com.tridium.rdb.util.history;

import com.tridium.rdb.jdbc.trans.BSqlType;
import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BStoredTimeZone;
import com.tridium.rdb.util.BTimezoneUpdateJob;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbmsTimestampStorage;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BHistoryTimezoneUpdateJob
  extends BTimezoneUpdateJob
{
  public Type getType()
  {
    return TYPE;
  }

  /**
   * @exclude
   * Null constructor used for serialization.
   */
  public BHistoryTimezoneUpdateJob() {}

  public BHistoryTimezoneUpdateJob(BRdbmsUpdater updater)
  {
    super(updater);

    // The cast requires the updater to be a BHistoryTimezoneUpdater; the storage policy read in
    // both upgrade routines comes from this reference.
    historyUpdater = (BHistoryTimezoneUpdater)updater;
  }

  protected void updateEnding()
  {
    super.updateEnding();

    // Settings change only after a successful commit, so a failed migration leaves the database on
    // its previous timestamp handling.
    if (transactionCommitted)
    {
      // Use UTC timestamp storage
      database.setTimestampStorage(BRdbmsTimestampStorage.utcTimestamp);
      BRdbmsHistoryDeviceExt historyExt =
        (BRdbmsHistoryDeviceExt)database.get("histories");
      // With the data now in UTC, neither the last-timestamp option nor the per-history-config
      // zone is used any more.
      historyExt.setUseLastTimestamp(false);
      historyExt.setUseHistoryConfigTimeZone(false);
    }
  }

  protected String[] getTableNamesToUpdate()
    throws Exception
  {
    Array<String> names = new Array<String>(String.class);

    // Only meta tables are returned; the data tables they list are reached through
    // addUtcOffsetsForMetaTable, not through updateTable.
    if (dialect.tableExists(database, conn, HISTORY_CONFIG_TABLE))
      names.add(HISTORY_CONFIG_TABLE);

    if (dialect.tableExists(database, conn, HISTORY_TYPE_MAP_TABLE))
      names.add(HISTORY_TYPE_MAP_TABLE);

    return names.trim();
  }

  private String[] getHistoryTableNames(String tableName) throws Exception
  {
    Array<String> tableNames = new Array<String>(String.class);
    String sql = "SELECT * FROM " + tableName;
    ResultSet rs = statement.executeQuery(sql);

    while (rs.next())
    {
      tableNames.add(rs.getString(TABLE_NAME_COLUMN));
    }

    rs.close();

    return tableNames.trim();
  }

  protected void updateTable(String tableName) throws Exception
  {
    // Any other table name is ignored.
    if (tableName.equals(HISTORY_CONFIG_TABLE))
      upgradeHistoryConfigTable();
    else if (tableName.equals(HISTORY_TYPE_MAP_TABLE))
      upgradeHistoryTypeMapTable();
  }

  private void upgradeHistoryConfigTable() throws SQLException
  {
    // Schema upgrade only when the DB_TIMEZONE column is missing
    if (schemaUpgradeRequired(HISTORY_CONFIG_TABLE))
    {
      // Add DB TimeZone column
      String sql = getAddDbTimezoneColumnSql(HISTORY_CONFIG_TABLE);
      // The column is added with BTimeZone.NULL's text as its default value.
      statement.execute(sql);
      // If the default history setting is station time zone,
      // populate the timezone with the current time zone
      BTimeZone tz = historyUpdater.getCurrentTimestampStoragePolicy().equals(
        BStoredTimeZone.stationTimeZone) ? BTimeZone.getLocal() : null;
      // When tz is null the right-hand side is the unquoted column name, so the statement reads
      // SET DB_TIMEZONE = TIMEZONE and copies each row's own history-config zone. Otherwise every
      // row gets the same quoted station zone.
      String dbTimezone = tz == null ? HISTORY_CONFIG_TIMEZONE_COLUMN : "'" + tz + "'";
      sql = "UPDATE " + HISTORY_CONFIG_TABLE + " SET " + DB_TIMEZONE_COLUMN + " = " + dbTimezone;
      statement.execute(sql);
    }
    else
      log().message("No schema upgrades required for table " + HISTORY_CONFIG_TABLE);

    // This must run before the UTC update below, because it reads each data table's zone from
    // DB_TIMEZONE; running it after would convert nothing.
    addUtcOffsetsForMetaTable(HISTORY_CONFIG_TABLE);

    // Update DB time zones
    String sql = "UPDATE " + HISTORY_CONFIG_TABLE + " SET " + DB_TIMEZONE_COLUMN +
                 " = '" + BTimeZone.UTC + "'";
    statement.execute(sql);
  }

  private void upgradeHistoryTypeMapTable() throws SQLException
  {
    // Schema upgrade only when the DB_TIMEZONE column is missing
    if (schemaUpgradeRequired(HISTORY_TYPE_MAP_TABLE))
    {
      Array<String> tableCategories;
      ResultSet rs;
      String sql;
      // Read data from HISTORY_TYPE_MAP table into memory
      // ID_ and TIMEZONE will be added later
      tableCategories = new Array<String>(String.class);
      sql = "SELECT * FROM " + HISTORY_TYPE_MAP_TABLE;
      // Each row is kept as "table&recordType", for example "T1&R1", so both values can be
      // recovered later by splitting at the last '&'.
      rs = statement.executeQuery(sql);

      while (rs.next())
        tableCategories.add(rs.getString(TABLE_NAME_COLUMN) + "&" +
                            rs.getString(RECORD_TYPE_COLUMN));

      rs.close();
      // Drop all existing records
      sql = "DELETE FROM " + HISTORY_TYPE_MAP_TABLE;
      // All rows are deleted and then rebuilt with one row per history id, because the new ID_
      // column makes the table per-history instead of per-table.
      statement.execute(sql);
      // Add ID and time zone columns
      String addId = dialect.makeAddColumnSql(HISTORY_TYPE_MAP_TABLE,
        HISTORY_ID_COLUMN, BSqlType.sqlNVarchar, 100, "<id>");
      String addTimezone = dialect.makeAddColumnSql(HISTORY_TYPE_MAP_TABLE,
        HISTORY_CONFIG_TIMEZONE_COLUMN, BSqlType.sqlNVarchar, 100, BTimeZone.NULL.toString());
      statement.addBatch(addId);
      statement.addBatch(addTimezone);
      statement.addBatch( getAddDbTimezoneColumnSql(HISTORY_TYPE_MAP_TABLE) );
      statement.executeBatch();
      // Get all HISTORY_IDs from associated history category tables
      String[] tableCategoryList = tableCategories.trim();
      // Keys come from the "table&recordType" strings, so a repeated pair collapses into one
      // entry. HashMap iteration order is unspecified, so rows are inserted in no fixed table
      // order.
      HashMap<String, String[]> table_Ids = new HashMap<String, String[]>();

      for (int i = 0; i < tableCategoryList.length; i++)
      {
        // Retrieve table name from Table_Category
        int endIndex = tableCategoryList[i].lastIndexOf("&");
        // With "T1&R1", endIndex is 2 and tableName is "T1".
        String tableName = tableCategoryList[i].substring(0, endIndex);
        Array<String> historyIdArray = new Array<String>(String.class);
        sql = "SELECT DISTINCT HISTORY_ID FROM " + tableName;
        rs = statement.executeQuery(sql);

        while (rs.next())
          historyIdArray.add(rs.getString("HISTORY_ID"));

        rs.close();
        table_Ids.put(tableCategoryList[i], historyIdArray.trim());
      }
      // Insert corresponding HISTORY_IDs into HISTORY_TYPE_MAP records and add TIMEZONE
      for (Iterator<Map.Entry<String, String[]>> it = table_Ids.entrySet().iterator();
        it.hasNext();)
      {
        Map.Entry<String, String[]> entry = it.next();
        String tableCategory = entry.getKey().toString();
        int endIndex = tableCategory.lastIndexOf("&");
        String tableName = tableCategory.substring(0, endIndex);
        String typeSpec = tableCategory.substring(endIndex + 1);
        // timezone is declared once per table, so when a history id has no history in the space,
        // its row takes the zone of the previous id in the same table, or NULL for the first one.
        BTimeZone timezone = BTimeZone.NULL;
        // If the default history setting is station time zone,
        // populate the timezone with the current time zone
        BStoredTimeZone storage = historyUpdater.getCurrentTimestampStoragePolicy();
        // Under stationTimeZone every row gets the local zone. Under historyConfigTimeZone it
        // starts as NULL and is replaced inside the loop by each history's own zone. Any other
        // policy leaves it NULL.
        BTimeZone dbTimezone =
          storage.equals(BStoredTimeZone.stationTimeZone) ? BTimeZone.getLocal() :
          storage.equals(BStoredTimeZone.historyConfigTimeZone) ? timezone : BTimeZone.NULL;
        String[] historyIds = entry.getValue();

        for (int i = 0; i < historyIds.length; i++)
        {
          BIHistory history = getHistorySpace().getHistory(BHistoryId.make(historyIds[i]));

          if (history != null)
            timezone = history.getConfig().getTimeZone();

          if (storage.equals(BStoredTimeZone.historyConfigTimeZone))
            dbTimezone = timezone;

          String[] columns = {RECORD_TYPE_COLUMN, TABLE_NAME_COLUMN, HISTORY_ID_COLUMN,
            HISTORY_CONFIG_TIMEZONE_COLUMN, DB_TIMEZONE_COLUMN};
          BString[] values = {BString.make(typeSpec), BString.make(tableName),
            BString.make(historyIds[i]), BString.make(timezone.toString()),
            BString.make(dbTimezone.toString())};
          // The array has one entry per value and every entry is null.
          BFacets[] facets = new BFacets[values.length];
          // Use prepared statement to add record
          PreparedStatement ps = conn.prepareStatement(dialect.makeInsertSql(
            HISTORY_TYPE_MAP_TABLE, new Property[0], columns));
          dialect.insertRecord(ps, null, new Property[0], values, facets);
          ps.executeBatch();
          ps.close();
        }
      }
    }
    else
      log().message("No schema upgrades required for table " + HISTORY_TYPE_MAP_TABLE);

    // As with the config table, the conversion reads DB_TIMEZONE before the UTC update overwrites
    // it.
    addUtcOffsetsForMetaTable(HISTORY_TYPE_MAP_TABLE);

    // Update DB time zones
    String sql = "UPDATE " + HISTORY_TYPE_MAP_TABLE + " SET " + DB_TIMEZONE_COLUMN +
                 " = '" + BTimeZone.UTC + "'";
    statement.execute(sql);
  }

  // Go through each table and update the timestamps of every record
  // using the table time zone (DB_TIMEZONE from HISTORY_CONFIG or
  // HISTORY_TYPE_MAP)
  private void addUtcOffsetsForMetaTable(String tableName) throws SQLException
  {
    // DISTINCT on the pair yields one row per table and zone. If a table appears with several
    // zones, the map keeps whichever row came last, and the table is converted only once.
    String sql = "SELECT DISTINCT " + TABLE_NAME_COLUMN + ", " + DB_TIMEZONE_COLUMN +
                 " FROM " + tableName;
    ResultSet rs = statement.executeQuery(sql);
    HashMap<String, String> tableNameTimeZoneMap = new HashMap<String, String>();

    while(rs.next())
    {
      String name = rs.getString(TABLE_NAME_COLUMN);
      String timezone = rs.getString(DB_TIMEZONE_COLUMN);
      tableNameTimeZoneMap.put(name, timezone);
    }
    rs.close();

    for(Iterator<Map.Entry<String, String>> it = tableNameTimeZoneMap.entrySet().iterator();
        it.hasNext();)
    {
      Map.Entry<String, String> entry = it.next();
      String name = entry.getKey();
      String timezone = entry.getValue();
      addUtcOffsetsToTable(name, timezone);
    }
  }

  // Rewrite the timestamp of every record in the history data table,
  // reading it in the given time zone and storing it as UTC
  private void addUtcOffsetsToTable(String tableName, String timezone) throws SQLException
  {
    // Dialects without timestamp support are skipped, and their data tables keep their stored
    // values.
    if( !dialect.supportsTimestamp() )
    {
      log().message("UTC offset column update not required for table " +
        tableName);
      return;
    }

    // The time zone id is the part of DB_TIMEZONE before the parenthesis
    timezone = timezone.substring(0, timezone.indexOf("("));
    // TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
    TimeZone tz = TimeZone.getTimeZone(timezone.trim());
    Calendar cal = Calendar.getInstance(tz);

    String sql = "UPDATE " + tableName + " SET " + TIMESTAMP_COLUMN + " = ? " +
                 "WHERE " + ID_COLUMN + " = ?";
    // Updates match rows on the integer ID column, so one batched update is queued per record.
    PreparedStatement ps = conn.prepareStatement(sql);

    sql = "SELECT " + ID_COLUMN + ", " + TIMESTAMP_COLUMN + " FROM " + tableName;
    ResultSet rs = statement.executeQuery(sql);

    while(rs.next())
    {
      int index = rs.getInt(ID_COLUMN);
      // The stored wall-clock value is read as local time in the table's zone and then written as
      // the same instant in UTC. For example, 12:00 in a zone at UTC-5 is rewritten as 17:00.
      Timestamp ts = rs.getTimestamp(TIMESTAMP_COLUMN, cal);
      ps.setTimestamp(1, ts, UTC_CALENDER);
      ps.setInt(2, index);
      ps.addBatch();
    }

    rs.close();
    // The batch is executed only after the result set is closed, so all updates go in one round.
    ps.executeBatch();
    ps.close();
  }

  private boolean schemaUpgradeRequired(String tableName) throws SQLException
  {
    // Asks the JDBC metadata for a DB_TIMEZONE column on the table. No row means the column is
    // missing and the upgrade is required.
    ResultSet columns = metadata.getColumns(null, null, tableName, DB_TIMEZONE_COLUMN);
    boolean retVal = columns.next() ? false : true;
    columns.close();

    return retVal;
  }

  private String getAddDbTimezoneColumnSql(String tableName)
  {
    return dialect.makeAddColumnSql(tableName, DB_TIMEZONE_COLUMN,
      BSqlType.sqlNVarchar, 100, BTimeZone.NULL.toString());
  }

  private String getAddUtcOffsetColumnSql(String tableName)
  {
    return dialect.makeAddColumnSql(tableName, UTC_OFFSET_COLUMN, BSqlType.sqlLong, -1, "0");
  }

  private BHistorySpace getHistorySpace()
  {
    // Histories are looked up in the database of the station's registered history service.
    return ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryTimezoneUpdateJob.class);

  /**
   * Set only by the updater constructor; it is null after the no-argument constructor.
   */
  private BHistoryTimezoneUpdater historyUpdater;
  private static final String HISTORY_CONFIG_TABLE = "HISTORY_CONFIG";
  private static final String HISTORY_TYPE_MAP_TABLE = "HISTORY_TYPE_MAP";
  private static final String RECORD_TYPE_COLUMN = "RECORDTYPE";
  private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
  /**
   * ID_ holds the history id in HISTORY_TYPE_MAP, unlike ID_COLUMN, which is the integer row key
   * of a data table.
   */
  private static final String HISTORY_ID_COLUMN = "ID_";
  /**
   * TIMEZONE holds the history config's zone, while DB_TIMEZONE holds the zone the stored
   * timestamps are in.
   */
  private static final String HISTORY_CONFIG_TIMEZONE_COLUMN = "TIMEZONE";
  private static final String DB_TIMEZONE_COLUMN = "DB_TIMEZONE";
  private static final String UTC_OFFSET_COLUMN = "UTC_OFFSET";
  private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
  private static final String ID_COLUMN = "ID";
  /**
   * Shared by all calls and used only as the target calendar when timestamps are written back.
   */
  private static final Calendar UTC_CALENDER = Calendar.getInstance(BTimeZone.UTC.getJavaTimeZone());
}
