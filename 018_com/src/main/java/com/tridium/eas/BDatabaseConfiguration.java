package com.tridium.eas;

import com.tridium.eas.enums.BDatabaseTypeEnum;
import com.tridium.eas.util.ConnectionPool;
import com.tridium.eas.util.MSSqlServer;
import com.tridium.eas.util.SqlUtil;
import com.tridium.sys.Nre;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

/**
 * Holds connection settings for the EAS database, manages the pooled JDBC connection, and reports
 * status to the parent EAS service. Only valid under a BEasService, since getEasService casts the
 * parent.
 */
public class BDatabaseConfiguration
  extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "databaseConnected"

  /**
   * Slot for the {@code databaseConnected} property.
   * @see #getDatabaseConnected
   * @see #setDatabaseConnected
   */
  public static final Property databaseConnected = newProperty(3, false,null);

  /**
   * Get the {@code databaseConnected} property.
   * @see #databaseConnected
   */
  public boolean getDatabaseConnected() { return getBoolean(databaseConnected); }

  /**
   * Set the {@code databaseConnected} property.
   * @see #databaseConnected
   */
  public void setDatabaseConnected(boolean v) { setBoolean(databaseConnected, v, null); }

  //endregion Property "databaseConnected"

  //region Property "databaseProductName"

  /**
   * Slot for the {@code databaseProductName} property.
   * @see #getDatabaseProductName
   * @see #setDatabaseProductName
   */
  public static final Property databaseProductName = newProperty(3, "-",null);

  /**
   * Get the {@code databaseProductName} property.
   * @see #databaseProductName
   */
  public String getDatabaseProductName() { return getString(databaseProductName); }

  /**
   * Set the {@code databaseProductName} property.
   * @see #databaseProductName
   */
  public void setDatabaseProductName(String v) { setString(databaseProductName, v, null); }

  //endregion Property "databaseProductName"

  //region Property "databaseProductVersion"

  /**
   * Slot for the {@code databaseProductVersion} property.
   * @see #getDatabaseProductVersion
   * @see #setDatabaseProductVersion
   */
  public static final Property databaseProductVersion = newProperty(3, "-",null);

  /**
   * Get the {@code databaseProductVersion} property.
   * @see #databaseProductVersion
   */
  public String getDatabaseProductVersion() { return getString(databaseProductVersion); }

  /**
   * Set the {@code databaseProductVersion} property.
   * @see #databaseProductVersion
   */
  public void setDatabaseProductVersion(String v) { setString(databaseProductVersion, v, null); }

  //endregion Property "databaseProductVersion"

  //region Property "databaseDriverName"

  /**
   * Slot for the {@code databaseDriverName} property.
   * @see #getDatabaseDriverName
   * @see #setDatabaseDriverName
   */
  public static final Property databaseDriverName = newProperty(3, "-",null);

  /**
   * Get the {@code databaseDriverName} property.
   * @see #databaseDriverName
   */
  public String getDatabaseDriverName() { return getString(databaseDriverName); }

  /**
   * Set the {@code databaseDriverName} property.
   * @see #databaseDriverName
   */
  public void setDatabaseDriverName(String v) { setString(databaseDriverName, v, null); }

  //endregion Property "databaseDriverName"

  //region Property "databaseDriverVersion"

  /**
   * Slot for the {@code databaseDriverVersion} property.
   * @see #getDatabaseDriverVersion
   * @see #setDatabaseDriverVersion
   */
  public static final Property databaseDriverVersion = newProperty(3, "-",null);

  /**
   * Get the {@code databaseDriverVersion} property.
   * @see #databaseDriverVersion
   */
  public String getDatabaseDriverVersion() { return getString(databaseDriverVersion); }

  /**
   * Set the {@code databaseDriverVersion} property.
   * @see #databaseDriverVersion
   */
  public void setDatabaseDriverVersion(String v) { setString(databaseDriverVersion, v, null); }

  //endregion Property "databaseDriverVersion"

  //region Property "databaseType"

  /**
   * Slot for the {@code databaseType} property.
   * @see #getDatabaseType
   * @see #setDatabaseType
   */
  public static final Property databaseType = newProperty(0, BDatabaseTypeEnum.sqlServer,null);

  /**
   * Get the {@code databaseType} property.
   * @see #databaseType
   */
  public BDatabaseTypeEnum getDatabaseType() { return (BDatabaseTypeEnum)get(databaseType); }

  /**
   * Set the {@code databaseType} property.
   * @see #databaseType
   */
  public void setDatabaseType(BDatabaseTypeEnum v) { set(databaseType, v, null); }

  //endregion Property "databaseType"

  //region Property "hostAddress"

  /**
   * Slot for the {@code hostAddress} property.
   * @see #getHostAddress
   * @see #setHostAddress
   */
  public static final Property hostAddress = newProperty(0, BOrd.make("ip:localhost"),
    BFacets.make("ordRelativize", BBoolean.FALSE, "fieldEditor", BString.make("workbench:HostOrdFE")));

  /**
   * Get the {@code hostAddress} property.
   * @see #hostAddress
   */
  public BOrd getHostAddress() { return (BOrd)get(hostAddress); }

  /**
   * Set the {@code hostAddress} property.
   * @see #hostAddress
   */
  public void setHostAddress(BOrd v) { set(hostAddress, v, null); }

  //endregion Property "hostAddress"

  //region Property "port"

  /**
   * Slot for the {@code port} property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, 1433,null);

  /**
   * Get the {@code port} property.
   * @see #port
   */
  public int getPort() { return getInt(port); }

  /**
   * Set the {@code port} property.
   * @see #port
   */
  public void setPort(int v) { setInt(port, v, null); }

  //endregion Property "port"

  //region Property "databaseUser"

  /**
   * Slot for the {@code databaseUser} property.
   * @see #getDatabaseUser
   * @see #setDatabaseUser
   */
  public static final Property databaseUser = newProperty(0, "sa",null);

  /**
   * Get the {@code databaseUser} property.
   * @see #databaseUser
   */
  public String getDatabaseUser() { return getString(databaseUser); }

  /**
   * Set the {@code databaseUser} property.
   * @see #databaseUser
   */
  public void setDatabaseUser(String v) { setString(databaseUser, v, null); }

  //endregion Property "databaseUser"

  //region Property "databasePassword"

  /**
   * Slot for the {@code databasePassword} property.
   * @see #getDatabasePassword
   * @see #setDatabasePassword
   */
  public static final Property databasePassword = newProperty(0, BPassword.DEFAULT,null);

  /**
   * Get the {@code databasePassword} property.
   * @see #databasePassword
   */
  public BPassword getDatabasePassword() { return (BPassword)get(databasePassword); }

  /**
   * Set the {@code databasePassword} property.
   * @see #databasePassword
   */
  public void setDatabasePassword(BPassword v) { set(databasePassword, v, null); }

  //endregion Property "databasePassword"

  //region Property "sqlServerCreateNewDatabase"

  /**
   * Slot for the {@code sqlServerCreateNewDatabase} property.
   * @see #getSqlServerCreateNewDatabase
   * @see #setSqlServerCreateNewDatabase
   */
  public static final Property sqlServerCreateNewDatabase = newProperty(0, true,null);

  /**
   * Get the {@code sqlServerCreateNewDatabase} property.
   * @see #sqlServerCreateNewDatabase
   */
  public boolean getSqlServerCreateNewDatabase() { return getBoolean(sqlServerCreateNewDatabase); }

  /**
   * Set the {@code sqlServerCreateNewDatabase} property.
   * @see #sqlServerCreateNewDatabase
   */
  public void setSqlServerCreateNewDatabase(boolean v) { setBoolean(sqlServerCreateNewDatabase, v, null); }

  //endregion Property "sqlServerCreateNewDatabase"

  //region Property "sqlServerDatabaseName"

  /**
   * Slot for the {@code sqlServerDatabaseName} property.
   * @see #getSqlServerDatabaseName
   * @see #setSqlServerDatabaseName
   */
  public static final Property sqlServerDatabaseName = newProperty(0, "",null);

  /**
   * Get the {@code sqlServerDatabaseName} property.
   * @see #sqlServerDatabaseName
   */
  public String getSqlServerDatabaseName() { return getString(sqlServerDatabaseName); }

  /**
   * Set the {@code sqlServerDatabaseName} property.
   * @see #sqlServerDatabaseName
   */
  public void setSqlServerDatabaseName(String v) { setString(sqlServerDatabaseName, v, null); }

  //endregion Property "sqlServerDatabaseName"

  //region Property "sqlServerDbDataFilename"

  /**
   * Slot for the {@code sqlServerDbDataFilename} property.
   * @see #getSqlServerDbDataFilename
   * @see #setSqlServerDbDataFilename
   */
  public static final Property sqlServerDbDataFilename = newProperty(71, "",null);

  /**
   * Get the {@code sqlServerDbDataFilename} property.
   * @see #sqlServerDbDataFilename
   */
  public String getSqlServerDbDataFilename() { return getString(sqlServerDbDataFilename); }

  /**
   * Set the {@code sqlServerDbDataFilename} property.
   * @see #sqlServerDbDataFilename
   */
  public void setSqlServerDbDataFilename(String v) { setString(sqlServerDbDataFilename, v, null); }

  //endregion Property "sqlServerDbDataFilename"

  //region Property "sqlServerDbLogFilename"

  /**
   * Slot for the {@code sqlServerDbLogFilename} property.
   * @see #getSqlServerDbLogFilename
   * @see #setSqlServerDbLogFilename
   */
  public static final Property sqlServerDbLogFilename = newProperty(71, "",null);

  /**
   * Get the {@code sqlServerDbLogFilename} property.
   * @see #sqlServerDbLogFilename
   */
  public String getSqlServerDbLogFilename() { return getString(sqlServerDbLogFilename); }

  /**
   * Set the {@code sqlServerDbLogFilename} property.
   * @see #sqlServerDbLogFilename
   */
  public void setSqlServerDbLogFilename(String v) { setString(sqlServerDbLogFilename, v, null); }

  //endregion Property "sqlServerDbLogFilename"

  //region Property "oracleServiceName"

  /**
   * Slot for the {@code oracleServiceName} property.
   * @see #getOracleServiceName
   * @see #setOracleServiceName
   */
  public static final Property oracleServiceName = newProperty(0, "ORCL",null);

  /**
   * Get the {@code oracleServiceName} property.
   * @see #oracleServiceName
   */
  public String getOracleServiceName() { return getString(oracleServiceName); }

  /**
   * Set the {@code oracleServiceName} property.
   * @see #oracleServiceName
   */
  public void setOracleServiceName(String v) { setString(oracleServiceName, v, null); }

  //endregion Property "oracleServiceName"

  //region Action "openDatabase"

  /**
   * Slot for the {@code openDatabase} action.
   * @see #openDatabase()
   */
  public static final Action openDatabase = newAction(16,null);

  /**
   * Invoke the {@code openDatabase} action.
   * @see #openDatabase
   */
  public void openDatabase() { invoke(openDatabase, null, null); }

  //endregion Action "openDatabase"

  //region Action "closeDatabase"

  /**
   * Slot for the {@code closeDatabase} action.
   * @see #closeDatabase()
   */
  public static final Action closeDatabase = newAction(16,null);

  /**
   * Invoke the {@code closeDatabase} action.
   * @see #closeDatabase
   */
  public void closeDatabase() { invoke(closeDatabase, null, null); }

  //endregion Action "closeDatabase"

  //region Action "deleteEasTables"

  /**
   * Slot for the {@code deleteEasTables} action.
   * @see #deleteEasTables()
   */
  public static final Action deleteEasTables = newAction(148,null);

  /**
   * Invoke the {@code deleteEasTables} action.
   * @see #deleteEasTables
   */
  public void deleteEasTables() { invoke(deleteEasTables, null, null); }

  //endregion Action "deleteEasTables"

  //region Action "createEasTables"

  /**
   * Slot for the {@code createEasTables} action.
   * @see #createEasTables()
   */
  public static final Action createEasTables = newAction(148,null);

  /**
   * Invoke the {@code createEasTables} action.
   * @see #createEasTables
   */
  public void createEasTables() { invoke(createEasTables, null, null); }

  //endregion Action "createEasTables"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDatabaseConfiguration.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BDatabaseTypeEnum currentDatabaseType = null;

  /**
   * Non-null exactly while a pool is open; checkConnected and freeConnection rely on this.
   */
  private ConnectionPool connectionPool = null;

  private static final Log log = Log.getLog("eas");

  /**
   * Context for property changes that must not close the database.
   */
  public static Context noDbDisconnect =  new BasicContext() {
    // Identity equality lets changed() tell this context apart from any other context with ctx !=
    // noDbDisconnect.
    @Override
    public boolean equals(Object that)
    {
      return (this == that);
    }

    @Override
    public String toString()
    {
      return "Eas:noDbDisconnect";
    }
  };

  /**
   * @see com.tridium.sys.Nre
   */
  public void started()
    throws Exception
  {
    // Refuses to start on a flash file system; openDatabase repeats the check for the same reason.
    if (Nre.getPlatform().isFlashFileSystem())
      throw new IllegalStateException(
          "EAS Database Configuration may not be run on a flash file system.");
  }

  public void stopped() throws Exception
  {
    // Releases all pooled connections when the component stops.
    doCloseDatabase();
  }

  public boolean isParentLegal(BComponent parent)
  {
    return false;
  }

  private BEasService getEasService()
  {
    return (BEasService)getParent();
  }

  /**
   * Opens the database.
   */
  public void doOpenDatabase()
  {
    openDatabase(true);
  }

  private void openDatabase(boolean createNewDatabase)
  {
    BDatabaseTypeEnum type = getDatabaseType();

    try
    {
      if (Nre.getPlatform().isFlashFileSystem())
        throw new IllegalStateException(
          "EAS Database Configuration may not be run on a flash file system.");

      // Any existing pool is torn down first so a reopen never leaks the previous connections.
      doCloseDatabase();

      setDatabaseProductName("Opening connection...");

      if (type == BDatabaseTypeEnum.sqlServer)
      {
        JtdsDataSource ds = new JtdsDataSource();
        ds.setServerName(getHostname());
        ds.setPortNumber(getPort());
        ds.setUser(getDatabaseUser());
        ds.setPassword(getDatabasePassword().getString());
        // Both drivers use a pool of 10 connections. Any other database type leaves connectionPool
        // null, and the get below then throws into the catch.
        connectionPool = new ConnectionPool(ds, 10);
      }
      else if (type == BDatabaseTypeEnum.oracle)
      {
        OracleConnectionPoolDataSource ds = new OracleConnectionPoolDataSource();
        ds.setURL("jdbc:oracle:thin:@//" + getHostname() + ":" + getPort() +
          "/" + getOracleServiceName());
        ds.setUser(getDatabaseUser());
        ds.setPassword(getDatabasePassword().getString());
        connectionPool = new ConnectionPool(ds, 10);
      }

      Connection connection = connectionPool.get();

      SqlUtil.initDatabaseParameters(this, connection);

      boolean isNewDb = false;
      if (type == BDatabaseTypeEnum.sqlServer)
      {
        // Creating the database uses a second pooled connection so the metadata connection stays
        // held; it is closed rather than returned to the pool.
        if (getSqlServerCreateNewDatabase())
        {
          Connection newDbConnection = getConnection();
          MSSqlServer.createDatabase(newDbConnection);
          newDbConnection.close();
          isNewDb = true;
        }
        MSSqlServer.setDatabaseFilenames(this, connection);
      }

      DatabaseMetaData metaData = connection.getMetaData();
      setDatabaseProductName(metaData.getDatabaseProductName());
      setDatabaseProductVersion(metaData.getDatabaseProductVersion());
      setDatabaseDriverName(metaData.getDriverName());
      setDatabaseDriverVersion(metaData.getDriverVersion());
      setDatabaseConnected(true);

      // The metadata connection goes back to the pool only after all status properties are set.
      if (connectionPool != null)
        connectionPool.free(connection);

      if (getDatabaseConnected())
      {
        getEasService().getDatabase().open();
        // Remembers which type is open so changed() can close only when the type actually differs.
        currentDatabaseType = type;
      }

      // Clears the create flag after a new database is made. The noDbDisconnect context stops
      // changed() from closing the database just opened.
      if (isNewDb)
        setBoolean(sqlServerCreateNewDatabase, false, noDbDisconnect);

      getEasService().configOk();
    }
    catch (Exception e)
    {
      // Any failure leaves the component closed and the service marked failed; chained SQL
      // exceptions are each logged.
      doCloseDatabase();

      log.error("Could not open database connection", e);
      getEasService().configFail("Could not open database connection: " + e);

      if (e instanceof SQLException)
      {
        SQLException sqle = (SQLException)e;
        while (sqle != null)
        {
          log.error("  ", sqle);
          sqle = sqle.getNextException();
        }
      }
    }
  }

  /**
   * Closes the database.
   */
  public void doCloseDatabase()
  {
    try
    {
      // Status properties are reset before the pool is closed, so readers see disconnected even if
      // closing fails.
      setDatabaseConnected(false);
      setDatabaseProductName("-");
      setDatabaseProductVersion("-");
      setDatabaseDriverName("-");
      setDatabaseDriverVersion("-");
      getEasService().configFail("Database Closed");

      if (connectionPool != null)
      {
        connectionPool.closeAll();
        connectionPool = null;
      }
    }
    catch (Exception e)
    {
      // On a close error the pool reference is still dropped so later calls report not connected.
      connectionPool = null;
      log.error("Could not close database connection", e);
    }
  }

  /**
   * returns a connection from the pool
   * @return a connection
   */
  public Connection getConnection() throws SQLException, InterruptedException
  {
    // Throws IllegalStateException when no pool is open instead of a NullPointerException.
    checkConnected();
    return connectionPool.get();
  }

  public void freeConnection(Connection connection)
  {
    try
    {
      if (connectionPool != null)
        connectionPool.free(connection);
    }
    catch (Exception e)
    {
      log.error("Could not free connection", e);
    }
  }

  private void checkConnected()
  {
    if (connectionPool == null)
      throw new IllegalStateException("Database not connected!");
  }

  /**
   * returns the name of the datbase
   * @return the name of the datbase
   */
  public String getDatabaseName()
  {
    if (getDatabaseType() == BDatabaseTypeEnum.sqlServer)
      return getSqlServerDatabaseName();
    // Only SQL Server has a configured name; other types return an empty string.
    return "";
  }

  /**
   * Replaces every non-overlapping occurrence left to right, e.g. "aaa" with "aa" to "b" gives
   * "ba". Null line gives "". An empty oldString matches at every index and makes the loop advance
   * by zero.
   */
  private static final String replace(String line, String oldString, String newString)
  {
    if (line == null)
      return "";

    int strLen = 0;
    strLen = oldString.length();
    int lineLen = line.length();
    StringBuffer newLine = null;
    int index = line.indexOf(oldString);
    if (index < 0)
      return line;
    int i = 0;
    newLine = new StringBuffer();
    while (i < lineLen)
    {
      if (line.regionMatches(i, oldString, 0, strLen))
      {
        newLine.append(newString);
        i += strLen;
      }
      else
      {
        newLine.append(line.charAt(i));
        i++;
      }
    }
    return newLine.toString();
  }

  /**
   * returns the host name of the host address
   * @return the host name of the host address
   */
  private String getHostname()
  {
    // A null host ord yields an empty host name rather than resolving it.
    if (getHostAddress().isNull())
      return "";
    else
      return ((BHost)getHostAddress().get()).getHostname();
  }

  /**
   * Closes the open database when a setting it depends on changes. Ignored until the component is
   * running.
   */
  public void changed(Property prop, Context ctx)
  {
    super.changed(prop, ctx);

    if (!isRunning())
      return;

    // Changing the type back to the one already open keeps the connection.
    if (prop == databaseType && getDatabaseConnected())
    {
      if (getDatabaseType() != currentDatabaseType)
      {
        doCloseDatabase();
      }
    }
    else if (ctx != noDbDisconnect && (prop == sqlServerDatabaseName ||
               prop == sqlServerCreateNewDatabase))
    {
      // A SQL Server name or create-flag change only closes a SQL Server connection, but a new
      // name always clears the stored file names.
      if (getDatabaseConnected() &&
          getDatabaseType() == BDatabaseTypeEnum.sqlServer)
      {
        doCloseDatabase();
      }
      if (prop == sqlServerDatabaseName)
      {
        setSqlServerDbLogFilename("");
        setSqlServerDbDataFilename("");
      }
    }
    else if (prop == oracleServiceName && getDatabaseConnected())
    {
      if (getDatabaseType() == BDatabaseTypeEnum.oracle)
      {
        doCloseDatabase();
      }
    }
    else if (getDatabaseConnected() &&
             (prop == hostAddress || prop == port || prop == databaseUser ||
              prop == databasePassword))
    {
      // Host, port, user or password changes close any open connection regardless of type.
      doCloseDatabase();
    }
  }

  /**
   * Delete EAS tables from the database.
   */
  public void doDeleteEasTables()
  {
    try
    {
      if (getDatabaseConnected())
      {
        // Tables are dropped and the connection then closed, so the database must be reopened to
        // recreate them.
        getEasService().getDatabase().dropTables();
        doCloseDatabase();
      }
      else
        log.error("Could not delete EAS tables because the database " +
                  "connection is closed.");
    }
    catch (Exception e)
    {
      log.error("Encountered a problem deleting EAS tables", e);
    }
  }

  /**
   * Creates EAS database tables by opening the closed database.
   */
  public void doCreateEasTables()
  {
    try
    {
      if (!getDatabaseConnected())
      {
        // Tables are created as a side effect of opening, so this only works from the closed
        // state.
        doOpenDatabase();
      }
      else
        log.error("Could not create EAS tables because the database is " +
                  "already open.");
    }
    catch (Exception e)
    {
      log.error("Encountered a problem creating EAS tables", e);
    }
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("database.png");

}
