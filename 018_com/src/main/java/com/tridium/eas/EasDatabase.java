/*
 * Manages the EAS configuration tables over JDBC for a BEasService: it opens the database, brings
 * the table schema to version 5 and seeds default groups. open() picks a DBSpecific dialect from
 * the configured database type. It then runs checkTableSchema, which reads the stored version and
 * either creates every table or applies the upgradeSchemaFromN steps in order, and then
 * addDefaults. Connections come from the service's BDatabaseConfiguration through getConnection
 * and go back through freeConnection. It also forwards licence checks to the service and looks up
 * histories to count data points and to decide whether a history needs delta queries.
 */
package com.tridium.eas;

import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.enums.BDatabaseTypeEnum;
import com.tridium.eas.util.DBSpecific;
import com.tridium.eas.util.DBSpecificFactory;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.util.SqlUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

public class EasDatabase
{
  /**
   * Taken lazily from the service by open() or getConnection(); freeConnection relies on it
   * already being set.
   */
  private BDatabaseConfiguration dbConfig;
  private BEasService eas;
  /**
   * SQL dialect that supplies qualified table names and column type names; it is assigned only in
   * open(), so every schema and query method here needs open() to have run first.
   */
  private DBSpecific dbs;
  /**
   * Shared generator behind getNewId.
   */
  private java.util.Random rand = new java.util.Random();  

  /**
   * Dimension that requiresDeltaQuery compares against a history's unit dimension when no explicit
   * useDelta flag is set.
   */
  private static BDimension consumptionDimension = BDimension.make(2, 1, -2, 0, 0, 0, 0);

  private final static Log log = Log.getLog("eas");

  public EasDatabase(BEasService eas)
  {
    this.eas = eas;
  }

  /**
   * These licence queries all forward to the service unchanged and keep no state of their own.
   */
  public final int getLicensedDataPointCount()
  {
    return eas.getLicensedDataPointCount();
  }

  public final int getLicensedMeterCount()
  {
    return eas.getLicensedMeterCount();
  }

  public final boolean isEasE2Licensed()
  {
    return eas.isEasE2Licensed();
  }  

  public final boolean isEasCostLicensed()
  {
    return eas.isEasCostLicensed();
  }

  public final boolean isReportLicensed(String reportName)
  {
    return eas.isReportLicensed(reportName);
  }

  public boolean isCustomRateComponentUnlocked(String rateComponent)
  {
    return eas.isCustomRateComponentUnlocked(rateComponent);
  }

  /**
   * Reads every NAME in DATA_POINT, resolves each to a history through getLog, and counts the rows
   * for which the service's isEasStationLicensed returns false.
   */
  public final int getDataPointCount()
  {
    // If getConnection returns null, createStatement throws, the catch below prints the error and
    // the method returns 0.
    Connection cnx = getConnection();
    Statement st = null;
    ResultSet ps = null;
    String sql = null;
    try
    {
      st = cnx.createStatement();
      sql = "select NAME from " + getDBSpecific().getFullTableName("EAS", "DATA_POINT");
      ps = st.executeQuery(sql);
      int count = 0;
      // A name that resolves to no history passes null to isEasStationLicensed; what that returns
      // decides whether the row is counted.
      while (ps.next())
        if (!eas.isEasStationLicensed(getLog(ps.getString(1))))
          ++count;    
      return count;
    }
    catch (Exception e)
    {  
      // The failing SQL goes to standard output and the method reports 0 rather than throwing.
      System.out.println(sql);
      e.printStackTrace();
      return 0;
    }
    finally
    {
      // Closed in reverse order of creation: result set, then statement, then the connection goes
      // back to the configuration.
      if (ps != null) try{ps.close();} catch (java.sql.SQLException ex){ex.printStackTrace();}
      if (st != null) try{st.close();} catch (java.sql.SQLException ex){ex.printStackTrace();}
      freeConnection(cnx);    
    }
  }

  /**
   * Needs a service; without one it fails with IOException before touching the database.
   */
  public void open() throws SQLException, IOException
  {
    if (eas == null) throw new IOException("Cannot find EasService");
    if (dbConfig == null) dbConfig = eas.getDatabaseConfiguration();

    BDatabaseTypeEnum dbase = dbConfig.getDatabaseType();
    String dbname = dbConfig.getDatabaseName();
    // Only oracle gets its own dialect; sqlServer and every other database type use the sqlserver
    // dialect.
    if (dbase == BDatabaseTypeEnum.sqlServer)
      dbs = DBSpecificFactory.getDBSpecific("sqlserver");
    else if (dbase == BDatabaseTypeEnum.oracle)
      dbs = DBSpecificFactory.getDBSpecific("oracle");
    else
      dbs = DBSpecificFactory.getDBSpecific("sqlserver");//MSSQL
    // The dialect must know the database name before checkTableSchema asks it for table names.
    dbs.setDbName(dbname);
    // Schema creation or upgrade runs before addDefaults, because the defaults insert into GROUPS,
    // GROUP_PROP and DYN_GROUP_FIELD.
    checkTableSchema();
    addDefaults();
  }  

  /**
   * Returns a connection from the configuration, or null when none can be had; callers must pass
   * whatever they get to freeConnection.
   */
  public Connection getConnection()
  {
    // the configuration is the service's, also before the database was first opened
    if (dbConfig == null) dbConfig = eas.getDatabaseConfiguration();
    try
    {
      return dbConfig.getConnection();
    }
    catch (Exception e)
    {
      // Database Config will throw exception saying no connection if not in
      // justInTime (thats okay) but want to log actual error.
      if (dbConfig.getDatabaseConnected())
      {
        // A single close and reopen is tried, followed by one more request; if that also fails
        // both errors are logged and null is returned.
        try
        {
          // the database config thinks that it is connected, 
          // but can't give us a connection so reopen it.
          dbConfig.doCloseDatabase();
          dbConfig.doOpenDatabase();
          return dbConfig.getConnection();
        }
        catch (Exception e2)
        {
          log.error("Cannot open the database connection.", e2);
        }
      }  
      // Reached when the configuration reports not connected, or when the reopen attempt failed.
      log.error("Can't retrieve connection from the Database Configuration.", e);
      return null;
    }
  }

  /**
   * A null connection is ignored, and any error while handing it back is swallowed so that cleanup
   * code in finally blocks never throws from here.
   */
  public void freeConnection(Connection conn)
  {
    if (conn == null) return;
    try
    {
      dbConfig.freeConnection(conn);
    }
    catch (Exception e)
    {
    }
  }

  public DBSpecific getDBSpecific()
  {
    return this.dbs;
  }

  /**
   * Returns Math.abs of the next value from the shared Random, with no database lookup.
   */
  public int getNewId()
  {
    return java.lang.Math.abs(rand.nextInt());
  }

  /**
   * Moves from schema version 0: each data point takes the group of its station, the STATION table
   * is dropped, and SCHEMA_VERSION is created holding 1.
   */
  public void upgradeSchemaFrom0(Statement st, Connection cnx) throws SQLException
  {
    // Add the GROUP_ID to the DATA_POINT table and copy in the Data from
    // the STATION table

    String sql = "SELECT S.GROUP_ID, D.ID FROM " +
        dbs.getFullTableName("EAS", "STATION") + " S, " +
        dbs.getFullTableName("EAS", "DATA_POINT") + " D " +
        "WHERE S.ID = D.STATION_ID" +
     "";

    // The station-to-group mapping is read into memory first, because STATION is dropped before
    // this method ends. For example, data point 7 on a station whose GROUP_ID is 12 is stored as 7
    // -> 12.
    java.util.Hashtable ht = new java.util.Hashtable();
    ResultSet ps = st.executeQuery(sql);
    while (ps.next())
    {
      ht.put(new Integer(ps.getInt(2)), new Integer(ps.getInt(1)));
    }

    // The new column starts at -1 for every row, so a data point whose station had no match in the
    // join keeps -1.
    st.executeUpdate("ALTER TABLE " + dbs.getFullTableName("EAS", "DATA_POINT") +
      " ADD GROUP_ID " + dbs.typeInt32() + " DEFAULT -1 NOT NULL");
    java.util.Enumeration en = ht.keys();
    while (en.hasMoreElements())
    {
      Object key = en.nextElement();
      Object value = ht.get(key);
      // For the example above this runs UPDATE ... SET GROUP_ID = 12 WHERE ID = 7, one statement
      // per data point.
      st.executeUpdate("UPDATE " + dbs.getFullTableName("EAS", "DATA_POINT") +
          " SET GROUP_ID = " + value + " WHERE ID = " + key);
    }
    st.executeUpdate("DROP TABLE " + dbs.getFullTableName("EAS", "STATION"));
    String qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "SCHEMA_VERSION") + " (" +
      "VERSION " + dbs.typeInt8() + " DEFAULT 0 NOT NULL, " +
      "UNIQUE (VERSION)" +
    ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      // An already-existing SCHEMA_VERSION table is tolerated under the same error-code check used
      // by checkTableSchema; other failures are logged, not thrown.
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }
    // VERSION is unique, so if the table already held a 1 this insert throws and the whole upgrade
    // stops with an SQLException.
    st.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "SCHEMA_VERSION") +
        " (VERSION) VALUES (1)");
  }

  /**
   * Moves from version 1 to 2 by adding FLAGS with default 1, then replacing the single version
   * row.
   */
  public void upgradeSchemaFrom1(Statement st, Connection cnx) throws SQLException
  {
    st.executeUpdate("ALTER TABLE " + dbs.getFullTableName("EAS", "DATA_POINT") +
        " ADD FLAGS " + dbs.typeInt8() + " DEFAULT " + 1);
    // Deleting before inserting keeps exactly one row in SCHEMA_VERSION, which getSchemaVersion
    // reads as its first row.
    st.executeUpdate("DELETE FROM " + dbs.getFullTableName("EAS", "SCHEMA_VERSION"));
    st.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "SCHEMA_VERSION") +
        " (VERSION) VALUES (2)");
  }
  
  /**
   * Has no body; checkTableSchema logs and throws right after calling it.
   */
  public void upgradeSchemaFrom2(Statement st, Connection cnx) throws SQLException
  {

  }

  /**
   * Moves from version 3 to 4 by creating the five cost tables with the same column definitions
   * createTables uses, then writing 4.
   */
  public void upgradeSchemaFrom3(Statement st, Connection cnx) throws SQLException
  {
    // Each CREATE is tried on its own, so a table that already exists does not stop the rest; only
    // other errors are logged.
    String qry = "CREATE TABLE " +
        dbs.getDbTableName(cnx, "EAS", "BUDGET_COSTS") + " (" +
        "METER_ID " + dbs.typeInt32() + " NOT NULL," +
        "MONTH " + dbs.typeInt16() + " NOT NULL," +
        "YEAR " + dbs.typeInt32() + " NOT NULL," +
        "BUDGET " + dbs.typeReal64() + " NOT NULL," +
        "PRIMARY KEY (METER_ID, MONTH, YEAR)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "RATE_ATTACHMENTS") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "RATE_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "START_TIME " + dbs.typeInt64() + " NOT NULL," +
      "END_TIME " + dbs.typeInt64() + " NOT NULL," +
      "CYCLE_NUM " + dbs.typeInt32() + " NOT NULL," +
      "CYCLE_UNITS " + dbs.typeInt16() + " NOT NULL," +
      "BILL_START " + dbs.typeInt64() + " NOT NULL," +
      "ACCOUNT " + dbs.typeVarchar(200) + "," +
      "CUST_SERV_REP " + dbs.typeVarchar(200) + "," +
      "CUST_SERV_PHONE " + dbs.typeVarchar(200) + "," +
      "CUST_SERV_EMAIL " + dbs.typeVarchar(200) + "," +
      "SALES_REP " + dbs.typeVarchar(200) + "," +
      "SALES_PHONE " + dbs.typeVarchar(200) + "," +
      "SALES_EMAIL " + dbs.typeVarchar(200) +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "ACTUAL_COSTS") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "MONTH " + dbs.typeInt16() + " NOT NULL," +
      "YEAR " + dbs.typeInt32() + " NOT NULL," +
      "RATE_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "COMP_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "COST " + dbs.typeReal64() + " NOT NULL," +
      "PRIMARY KEY (METER_ID, MONTH, YEAR, RATE_NAME, COMP_NAME)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "BILLING_CYCLES") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "MONTH " + dbs.typeInt16() + " NOT NULL," +
      "YEAR " + dbs.typeInt32() + " NOT NULL," +
      "RATE_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "START_TIME " + dbs.typeInt64() + " NOT NULL," +
      "END_TIME " + dbs.typeInt64() + " NOT NULL," +
      "PRIMARY KEY (METER_ID, MONTH, YEAR, RATE_NAME)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "MISC_COSTS") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "MONTH " + dbs.typeInt16() + " NOT NULL," +
      "YEAR " + dbs.typeInt32() + " NOT NULL," +
      "MISC_COST " + dbs.typeReal64() + " NOT NULL," +
      "PRIMARY KEY (METER_ID, MONTH, YEAR)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    // The version row is rewritten only after all creates were attempted, even those that failed
    // and were only logged.
    st.executeUpdate("DELETE FROM " + dbs.getFullTableName("EAS", "SCHEMA_VERSION"));
    st.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "SCHEMA_VERSION") +
        " (VERSION) VALUES (4)");
  }

  /**
   * Moves from version 4 to 5 by creating the partition tables and SAVED_REPORTS, letting the
   * service migrate saved reports, then writing 5.
   */
  public void upgradeSchemaFrom4(Statement st, Connection cnx) throws SQLException
  {
    String qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL PRIMARY KEY," +
      "PARTITION_NAME " + dbs.typeVarchar(200) + " NOT NULL UNIQUE" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "USER_PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL," +
      "USERNAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "PRIMARY KEY (PARTITION_ID, USERNAME)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "OBJECT_PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL," +
      "TYPE_ID " + dbs.typeInt16() + " NOT NULL," +
      "OBJECT_ID " + dbs.typeInt32() + " NOT NULL," +
      "PRIMARY KEY (PARTITION_ID, TYPE_ID, OBJECT_ID)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "RATE_PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL," +
      "RATE_ID " + dbs.typeVarchar(200) + " NOT NULL," +
      "PRIMARY KEY (PARTITION_ID, RATE_ID)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "SAVED_REPORTS") + " (" +
      "REPORT_ID " + dbs.typeInt32() + " NOT NULL PRIMARY KEY," +
      "PUBLIC_REPORT " + dbs.typeInt8() + " NOT NULL," +
      "REPORT_USER " + dbs.typeVarchar(200) + " NOT NULL," +
      "REPORT_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "REPORT_TYPE " + dbs.typeVarchar(32) + " NOT NULL," +
      "REPORT_DATA " + dbs.typeLongBit() + " NOT NULL," +
      "UNIQUE (PUBLIC_REPORT, REPORT_USER, REPORT_NAME, REPORT_TYPE)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    // Called only after the SAVED_REPORTS create was attempted, so the service can write into it
    // through the same connection.
    eas.upgradeSavedReports(cnx);

    st.executeUpdate("DELETE FROM " + dbs.getFullTableName("EAS", "SCHEMA_VERSION"));
    st.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "SCHEMA_VERSION") +
        " (VERSION) VALUES (5)");
  }

  /**
   * Builds the complete version-5 schema from scratch, for a database where getSchemaVersion found
   * neither SCHEMA_VERSION nor DATA_POINT.
   */
  public void createTables(Connection cnx, Statement st) throws SQLException
  {
    // GROUPS names are unique, so two default groups cannot share a NAME.
    String qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "GROUPS") + " (" +
      "ID " + dbs.typeInt32() + " PRIMARY KEY," +
      "TYPE CHAR (1) NOT NULL," +
      "HIDDEN " + dbs.typeInt8() + " DEFAULT 0 NOT NULL," +
      "ISECT CHAR (1) DEFAULT 'N' NOT NULL, " +
      "NAME " + dbs.typeVarchar(32) + " NOT NULL," +
      "USERID " + dbs.typeVarchar(32) + "," +
      "UNIQUE (name)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "GROUP_PROP") + " (" +
      "group_id " + dbs.typeInt32() + " NOT NULL, " +
      "name " + dbs.typeVarchar(32) + "," +
      "value " + dbs.typeVarchar(32) + "," +
      "nvalue " + dbs.typeReal64() + "," +
      "VUNIT " + dbs.typeVarchar(64) + "," +
      " UNIQUE  (group_id, name)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "STATIC_GROUP") + " (" +
      "PARENT_ID " + dbs.typeInt32() + " NOT NULL," +
      "CHILD_ID " + dbs.typeInt32() + " NOT NULL," +
      "SEQ_N " + dbs.typeInt32() + "," +
      " UNIQUE (PARENT_ID, CHILD_ID)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    // New tables already carry GROUP_ID and FLAGS, which older databases get through
    // upgradeSchemaFrom0 and upgradeSchemaFrom1; RC_TYPE and RC_SUBTYPE default to the OTHER
    // codes.
    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "DATA_POINT") + " (" +
      "ID " + dbs.typeInt32() + " PRIMARY KEY," +
      "NAME " + dbs.typeVarchar(200) + "," +
      "DESCR " + dbs.typeVarchar(100) + "," +
      "STATION_ID " + dbs.typeInt32() + " NOT NULL," +
      "GROUP_ID " + dbs.typeInt32() + " NOT NULL," +
      "METER_ID " + dbs.typeInt32() + "," +
      "RC_TYPE " + dbs.typeInt32() + " DEFAULT " + RcType.OTHER.getCode() + " NOT NULL," +
      "RC_SUBTYPE " + dbs.typeInt32() + " DEFAULT " + RcSubtype.OTHER.getCode() + " NOT NULL," +
      "MAIN " + dbs.typeInt8() + " DEFAULT 0 NOT NULL," +
      "FUNC_ID " + dbs.typeInt32() + "," +
      "INTERVAL " + dbs.typeInt64() + "," +
      "INT_UNIT " + dbs.typeInt8() + "," +
      "SCALAR_VAL " + dbs.typeReal64() + "," +
      "FLOORAREA_VUNIT " + dbs.typeVarchar(64) + "," +
      "FLOORAREA_VALUE " + dbs.typeReal64() + "," +
      "FLAGS " + dbs.typeInt8() + " DEFAULT " + 1 + " NOT NULL" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "DYN_GROUP_FIELD") + " (" +
      "GROUP_ID " + dbs.typeInt32() + "," +
      "GRP " + dbs.typeInt8() + " DEFAULT 1 NOT NULL, " +
      "WHR " + dbs.typeInt8() + " DEFAULT 0 NOT NULL, " +
      "ORD " + dbs.typeInt8() + " DEFAULT 0 NOT NULL," +
      "ORIG CHAR (1)," +
      "NAME " + dbs.typeVarchar(1000) + " NOT NULL," +
      "VALUE " + dbs.typeVarchar(1000) + "," +
      "NVALUE " + dbs.typeReal64() + "," +
      "SEQ_N " + dbs.typeInt32() + " NOT NULL," +
      "COMP CHAR (2)," +
      "OPER CHAR (2)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    // The index is created after its table and goes through the same error-code check; an index
    // that already exists is logged only if the dialect reports it with a different code.
    qry = "CREATE INDEX DYN_GROUP_FIELD_IDX ON " +
        dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID)";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "STATIC_DP_GROUP") + " (" +
      "GROUP_ID " + dbs.typeInt32() + " NOT NULL," +
      "DP_ID " + dbs.typeInt32() + " NOT NULL," +
      "UNIQUE (GROUP_ID, DP_ID)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "METER") + " (" +
      "ID " + dbs.typeInt32() + " PRIMARY KEY," +
      "NAME " + dbs.typeVarchar(32) + "," +
      "DESCR " + dbs.typeVarchar(100) + "," +
      "SITE_ID " + dbs.typeInt32() + " NOT NULL," +
      "RC_TYPE " + dbs.typeInt32() + "," +
      "MAIN " + dbs.typeInt8() + "," +
      "FLOORAREA_VUNIT " + dbs.typeVarchar(64) + "," +
      "FLOORAREA_VALUE " + dbs.typeReal64() +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "BUDGET_COSTS") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "MONTH " + dbs.typeInt16() + " NOT NULL," +
      "YEAR " + dbs.typeInt32() + " NOT NULL," +
      "BUDGET " + dbs.typeReal64() + " NOT NULL," +
      "PRIMARY KEY (METER_ID, MONTH, YEAR)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "RATE_ATTACHMENTS") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "RATE_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "START_TIME " + dbs.typeInt64() + " NOT NULL," +
      "END_TIME " + dbs.typeInt64() + " NOT NULL," +
      "CYCLE_NUM " + dbs.typeInt32() + " NOT NULL," +
      "CYCLE_UNITS " + dbs.typeInt16() + " NOT NULL," +
      "BILL_START " + dbs.typeInt64() + " NOT NULL," +
      "ACCOUNT " + dbs.typeVarchar(200) + "," +
      "CUST_SERV_REP " + dbs.typeVarchar(200) + "," +
      "CUST_SERV_PHONE " + dbs.typeVarchar(200) + "," +
      "CUST_SERV_EMAIL " + dbs.typeVarchar(200) + "," +
      "SALES_REP " + dbs.typeVarchar(200) + "," +
      "SALES_PHONE " + dbs.typeVarchar(200) + "," +
      "SALES_EMAIL " + dbs.typeVarchar(200) +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "ACTUAL_COSTS") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "MONTH " + dbs.typeInt16() + " NOT NULL," +
      "YEAR " + dbs.typeInt32() + " NOT NULL," +
      "RATE_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "COMP_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "COST " + dbs.typeReal64() + " NOT NULL," +
      "PRIMARY KEY (METER_ID, MONTH, YEAR, RATE_NAME, COMP_NAME)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "BILLING_CYCLES") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "MONTH " + dbs.typeInt16() + " NOT NULL," +
      "YEAR " + dbs.typeInt32() + " NOT NULL," +
      "RATE_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "START_TIME " + dbs.typeInt64() + " NOT NULL," +
      "END_TIME " + dbs.typeInt64() + " NOT NULL," +
      "PRIMARY KEY (METER_ID, MONTH, YEAR, RATE_NAME)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "MISC_COSTS") + " (" +
      "METER_ID " + dbs.typeInt32() + " NOT NULL," +
      "MONTH " + dbs.typeInt16() + " NOT NULL," +
      "YEAR " + dbs.typeInt32() + " NOT NULL," +
      "MISC_COST " + dbs.typeReal64() + " NOT NULL," +
      "PRIMARY KEY (METER_ID, MONTH, YEAR)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL PRIMARY KEY," +
      "PARTITION_NAME " + dbs.typeVarchar(200) + " NOT NULL UNIQUE" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "USER_PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL," +
      "USERNAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "PRIMARY KEY (PARTITION_ID, USERNAME)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "OBJECT_PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL," +
      "TYPE_ID " + dbs.typeInt16() + " NOT NULL," +
      "OBJECT_ID " + dbs.typeInt32() + " NOT NULL," +
      "PRIMARY KEY (PARTITION_ID, TYPE_ID, OBJECT_ID)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "RATE_PARTITIONS") + " (" +
      "PARTITION_ID " + dbs.typeInt32() + " NOT NULL," +
      "RATE_ID " + dbs.typeVarchar(200) + " NOT NULL," +
      "PRIMARY KEY (PARTITION_ID, RATE_ID)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "SAVED_REPORTS") + " (" +
      "REPORT_ID " + dbs.typeInt32() + " NOT NULL PRIMARY KEY," +
      "PUBLIC_REPORT " + dbs.typeInt8() + " NOT NULL," +
      "REPORT_USER " + dbs.typeVarchar(200) + " NOT NULL," +
      "REPORT_NAME " + dbs.typeVarchar(200) + " NOT NULL," +
      "REPORT_TYPE " + dbs.typeVarchar(32) + " NOT NULL," +
      "REPORT_DATA " + dbs.typeLongBit() + " NOT NULL," +
      "UNIQUE (PUBLIC_REPORT, REPORT_USER, REPORT_NAME, REPORT_TYPE)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    // The column default of 5 and the inserted 5 match the version that checkTableSchema treats as
    // current.
    qry = "CREATE TABLE " +
      dbs.getDbTableName(cnx, "EAS", "SCHEMA_VERSION") + " (" +
      "VERSION " + dbs.typeInt8() + " DEFAULT 5 NOT NULL, " +
      "UNIQUE (VERSION)" +
      ")";
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      if (dbs.getSQL_Error(e) != 955)
        log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
    }

    qry = "INSERT INTO " + dbs.getFullTableName("EAS", "SCHEMA_VERSION") +
        " (VERSION) VALUES (5)";
    // A failed version insert is logged but not thrown, so table creation still reports success to
    // the caller.
    try
    {
      st.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      log.error("Could not update schema_version table", e);
    }
  }

  /**
   * Makes sure the dialect's schema exists, reads the stored schema version, and creates or
   * upgrades tables; commit happens only after a recognised version is handled.
   */
  public void checkTableSchema() throws SQLException
  {
    Connection cnx = null;
    int schemaVer = -1;
    Statement st = null;
    String qry = null;
    try
    {
      cnx = getConnection();
      st = cnx.createStatement();
      qry = dbs.getCreateSchema("EAS");
      // The dialect may return null when it has no schema to create, and then this step is
      // skipped.
      if (qry != null)
      {
        try
        {
          st.executeUpdate(qry);
        }
        catch (SQLException e)
        {
          if (dbs.getSQL_Error(e) != 955) // 955 is table already exists, but we get that if the table does exist
            log.error(e.getSQLState() + " " + e.getErrorCode() + " " + qry, e);
        }
      }
  
      // -1 means no EAS tables at all and 0 means DATA_POINT exists without a version table; both
      // come from getSchemaVersion's fallback.
      schemaVer = getSchemaVersion(st, cnx);
      switch (schemaVer)
      {
        case -1:
          log.message("Creating EAS configuration tables.");
          createTables(cnx, st);
          break;
  
        // Cases fall through on purpose so each upgrade runs in sequence. A stored 3 runs
        // upgradeSchemaFrom3, which writes 4, and then upgradeSchemaFrom4, which writes 5.
        case 0:
          log.message("Upgrading EAS configuration tables from EAS schema version 0.");
          upgradeSchemaFrom0(st, cnx);
        case 1:
          log.message("Upgrading EAS configuration tables from EAS schema version 1.");
          upgradeSchemaFrom1(st, cnx);
        case 2:
          log.message("Upgrading EAS configuration tables from EAS schema version 2.");
          upgradeSchemaFrom2(st, cnx);
          // Versions 0, 1 and 2 all reach this point, so their upgrades run and then the
          // SQLException propagates, skipping the commit below.
          log.error("Cannot upgrade from EAS schema version 2.  You must create a new database, or remove the conflicting tables.");
          throw new SQLException("Cannot upgrade from EAS schema version 2.  You must create a new database, or remove the conflicting tables.");
        case 3:
          log.message("Upgrading EAS configuration tables from EAS schema version 3.");
          upgradeSchemaFrom3(st, cnx);
        case 4:
          log.message("Upgrading EAS configuration tables from EAS schema version 4.");
          upgradeSchemaFrom4(st, cnx);
          break;
  
        case 5:
          break;
  
        // An unknown version returns without any commit; the finally block still closes the
        // statement and releases the connection.
        default:
          log.error("Unknown schema version " + schemaVer);
          return;
      }
  
      try
      {
        // A commit failure is logged but not thrown, so open() carries on to addDefaults.
        cnx.commit();
      }
      catch (Exception e)
      {
        log.error("Cannot commit connection", e);
      }
    }
    finally
    {
      if (st != null)
      {
        try
        {
          st.close();
        }
        catch (SQLException e)
        {
          log.error("Cannot close statement", e);
        }
      }  
      freeConnection(cnx);
    }
  }

  /**
   * Returns the VERSION of the first row of SCHEMA_VERSION. If that query fails or finds no rows,
   * it returns 0 when DATA_POINT exists and -1 otherwise.
   */
  public int getSchemaVersion(Statement st, Connection cnx) throws SQLException
  {
    try
    {
      ResultSet ps = st.executeQuery("SELECT VERSION FROM " +
        dbs.getFullTableName("EAS", "SCHEMA_VERSION"));
      if (ps.next())
        return ps.getInt(1);
    } catch (SQLException e) {}

    // An empty SCHEMA_VERSION table together with an existing DATA_POINT is therefore read as
    // version 0.
    if (SqlUtil.doesTableExist(cnx, "EAS", "DATA_POINT"))
      return 0;
    else
      return -1;
  }

  /**
   * Seeds default groups, the only defaults added here.
   */
  public void addDefaults()
  {
    addDefaultGroups();
  }

  /**
   * Each block first probes one key row and inserts its whole set only if that row is missing, so
   * repeat calls add nothing that was already seeded.
   */
  public void addDefaultGroups()
  {
    Connection conn = null;
    Statement stm = null;
    try
    {
      conn = getConnection();

      // create default groups
      stm = conn.createStatement();
      // The probe checks only ID 1003; if 1003 exists, groups 2001 to 2005 and their filter rows
      // are skipped even when they are missing.
      if (isEmpty(stm.executeQuery("select * FROM " + dbs.getFullTableName("EAS", "GROUPS") + " where ID=1003")))
      {
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, NAME) VALUES (1003,'D','By Floor Area')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, ORIG, NAME, SEQ_N) VALUES (1003, 'G', 'floorAreaSub', 0)");
        // The 2001 to 2008 groups are hidden (HIDDEN 1) floor-area bands.
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2001,'D',1,'1-50000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2002,'D',1,'50001-100000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2003,'D',1,'100001-120000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2004,'D',1,'120001-150000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2005,'D',1,'150001-200000')");
        
        // A band is matched by its floorarea conditions. 2001 has only <= 50000, while 2002 has
        // both > 50000 and <= 100000, so a floor area of 75000 falls into 2002 and 50000 falls
        // into 2001.
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2001,0,1,'G','floorarea', 50000,'<=', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2002,0,1,'G','floorarea', 50000,'>', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2002,0,1,'G','floorarea', 100000,'<=', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2003,0,1,'G','floorarea', 100000,'>', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2003,0,1,'G','floorarea', 120000,'<=', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2004,0,1,'G','floorarea', 120000,'>', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2004,0,1,'G','floorarea', 150000,'<=', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2005,0,1,'G','floorarea', 150000,'>', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2005,0,1,'G','floorarea', 200000,'<=', 0)");
      }

      // This probe looks for any GROUP_PROP row named floorAreaSub, whatever its group, before
      // adding the labels for 2001 to 2005.
      if (isEmpty(stm.executeQuery("select * FROM " + dbs.getFullTableName("EAS", "GROUP_PROP") + " where NAME=" + Dbx.str2db("floorAreaSub"))))
      {
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2001,'floorAreaSub','1-50000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2002,'floorAreaSub','50001-100000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2003,'floorAreaSub','100001-120000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2004,'floorAreaSub','120001-150000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2005,'floorAreaSub','150001-200000')");
      }

      // The state-and-city group has two grouping fields, ordered by SEQ_N 0 then 1.
      if (isEmpty(stm.executeQuery("select * FROM " + dbs.getFullTableName("EAS", "GROUPS") + " where ID=1005")))
      {
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, NAME) VALUES (1005,'D','By State and City')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, ORIG, NAME, SEQ_N) VALUES (1005, 'G', 'stateprov', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, ORIG, NAME, SEQ_N) VALUES (1005, 'G', 'city', 1)");
      }
      // adds a dynamic group with a single grouping field if the group id is not yet present
      class DG
      {
        /**
         * All the work happens in the constructor; the created instance is never kept. Names are
         * spliced into the SQL between single quotes, so they must not contain a quote.
         */
        DG(int groupId, String groupName, String fieldName, Statement stmt) throws Exception
        {
          if (isEmpty(stmt.executeQuery("select * FROM " + dbs.getFullTableName("EAS", "GROUPS") + " where ID=" + groupId)))
          {
            stmt.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") +
                " (ID, TYPE, NAME) VALUES (" + groupId + ",'D','" + groupName + "')");
            stmt.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") +
              " (GROUP_ID, ORIG, NAME, SEQ_N) VALUES (" + groupId + ", 'G', '" + fieldName + "', 0)");
          }
        }
      }
      new DG(1006, "By Region", "region", stm);
      new DG(1007, "By Division", "division", stm);
      new DG(1008, "By District", "district", stm);
      new DG(1009, "By Business Unit", "businessUnit", stm);
      new DG(1010, "By Electric Utility", "electricUtility", stm);
      // The existence probe is by ID only, so each group needs an ID of its own.
      new DG(1011, "By Gas Utility", "gasUtility", stm);

      // The 2006 to 2008 bands are guarded as one unit by the probe on 2006, and they carry their
      // own GROUP_PROP labels.
      if (isEmpty(stm.executeQuery("select * FROM " + dbs.getFullTableName("EAS", "GROUPS") + " where ID=2006")))
      {
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2006,'D',1,'200001-300000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2007,'D',1,'300001-500000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUPS") + " (ID, TYPE, HIDDEN, NAME) VALUES (2008,'D',1,'500001+')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2006,'floorAreaSub','200001-300000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2007,'floorAreaSub','300001-500000')");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "GROUP_PROP") + " (GROUP_ID, NAME, VALUE) VALUES (2008,'floorAreaSub','500001+')");

        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2006,0,1,'G','floorarea', 200000,'>', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2006,0,1,'G','floorarea', 300000,'<=', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2007,0,1,'G','floorarea', 300000,'>', 0)");
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2007,0,1,'G','floorarea', 500000,'<=', 0)");
        // 2008 has only a lower bound, so every floor area above 500000 lands in it.
        stm.executeUpdate("INSERT INTO " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD") + " (GROUP_ID, grp,whr, ORIG, NAME, NVALUE, COMP, SEQ_N) VALUES (2008,0,1,'G','floorarea', 500000,'>', 0)");
      }

      // Everything is committed at once; an exception anywhere above skips the remaining blocks
      // and this commit and is only logged.
      conn.commit();
    }
    catch (Exception e) { log.error("Error while adding default groups.", e); }
    finally
    {
      if (stm != null)
      {
        try
        {
          stm.close();
        }
        catch (SQLException e)
        {
          log.error("Cannot close statement", e);
        }
      }  
      freeConnection(conn);
    }
  }

  /**
   * Consumes the first row, if any, and treats an error as empty, so a failed probe leads to the
   * inserts being attempted.
   */
  private boolean isEmpty(ResultSet ret)
  {
    try
    {
      return !ret.next();
    }
    catch (Exception e)
    {
      return true;
    }
  }

  /**
   * Drops every EAS table, each in its own try, so a table that is missing or cannot be dropped
   * does not stop the others.
   */
  public void dropTables() throws SQLException
  {
    Connection cnx = null;
    Statement st = null;

    try
    {
      cnx = getConnection();
      st = cnx.createStatement();
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "GROUPS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "GROUP_PROP"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "STATIC_GROUP"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "DATA_POINT"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "DYN_GROUP_FIELD"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "STATIC_DP_GROUP"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "METER"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "BUDGET_COSTS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "RATE_ATTACHMENTS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "ACTUAL_COSTS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "BILLING_CYCLES"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "MISC_COSTS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "PARTITIONS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "USER_PARTITIONS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "OBJECT_PARTITIONS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "RATE_PARTITIONS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "SAVED_REPORTS"));}catch(SQLException e1){}
      try{ st.executeUpdate("drop TABLE " + dbs.getFullTableName("EAS", "SCHEMA_VERSION"));}catch(SQLException e1){}
      
      // A commit failure is ignored as well, so this method throws only if obtaining the statement
      // fails.
      try { cnx.commit();} catch (Exception e){}
    }
    finally
    {
      if (st != null)
      {
        try
        {
          st.close();
        }
        catch (SQLException e)
        {
          log.error("Cannot close statement", e);
        }
      }  
      freeConnection(cnx); 
    }
  }

  public BEasService getService()
  {
    return eas;
  }

  /**
   * Resolves the station's history space from the service and looks up the history whose id is the
   * given name; any failure is logged and gives null.
   */
  public BIHistory getLog(String name)
  {
    try
    {
      BHistorySpace hs = (BHistorySpace)BOrd.make("history:").resolve(eas).get();
      return hs.getHistory(BHistoryId.make(name));
    }
    catch (Exception e)
    {
      BEasService.log.error("Could not resolve history for id: " + name, e);
    }
    return null;
  }

  /**
   * Returns true only for histories that need delta queries. An explicit boolean useDelta property
   * on the history config wins. Otherwise the answer is true only when the valueFacets unit
   * dimension equals consumptionDimension.
   */
  public boolean requiresDeltaQuery(BIHistory log)
  {
    if (log == null) return false;
    BHistoryConfig config = log.getConfig();
    // A missing property or one that is not a BBoolean is ignored, and the unit check below
    // decides.
    try
    {
      BBoolean b = (BBoolean)config.get("useDelta");
      // For example, useDelta set to false returns false even when the unit has the consumption
      // dimension.
      if (b != null) return b.getBoolean();
    }
    catch (Exception ex) {}

    try
    {
      BFacets facets = (BFacets)config.get("valueFacets");
      BUnit unit = (BUnit)facets.get("units", BUnit.NULL);
      // A null unit, or a different dimension, means no delta query.
      if (unit == null || !unit.getDimension().equals(consumptionDimension)) return false;
    }
    catch (Exception e)
    {
      // Missing or mistyped facets end in false rather than an exception.
      return false;
    }
    return true;
  }
}
