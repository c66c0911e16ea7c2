package javax.baja.rdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.baja.driver.BDevice;
import javax.baja.rdb.history.BRdbmsHistoryExportMode;
import javax.baja.rdb.point.BRdbmsPointDeviceExt;
import javax.baja.security.BPassword;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbms is one relational database, reached through JDBC, as a device of a
 * BRdbmsNetwork. Subclasses name the JDBC driver and url of their product and
 * its dialect. Its points read query results; its exports and imports (in the
 * history extension of the subclass) and queries run on its worker.
 */
public abstract class BRdbms
  extends BDevice
{
  /** user name the connections log in with */
  public static final Property userName = newProperty(0, "", null);
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }

  /** password the connections log in with */
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  /** how exported histories map to tables: one table per history, or per record type */
  public static final Property exportMode = newProperty(0, BRdbmsHistoryExportMode.byHistoryId, null);
  public BRdbmsHistoryExportMode getExportMode() { return (BRdbmsHistoryExportMode)get(exportMode); }
  public void setExportMode(BRdbmsHistoryExportMode v) { set(exportMode, v, null); }

  /** how timestamps are stored */
  public static final Property timestampStorage = newProperty(0, BRdbmsTimestampStorage.dialectDefault, null);
  public BRdbmsTimestampStorage getTimestampStorage() { return (BRdbmsTimestampStorage)get(timestampStorage); }
  public void setTimestampStorage(BRdbmsTimestampStorage v) { set(timestampStorage, v, null); }

  /** text columns are made as unicode (set by the unicode update) */
  public static final Property useUnicodeEncodingScheme = newProperty(Flags.READONLY, false, null);
  public boolean getUseUnicodeEncodingScheme() { return getBoolean(useUnicodeEncodingScheme); }
  public void setUseUnicodeEncodingScheme(boolean v) { setBoolean(useUnicodeEncodingScheme, v, null); }

  public static final Property points = newProperty(0, new BRdbmsPointDeviceExt(), null);
  public BRdbmsPointDeviceExt getPoints() { return (BRdbmsPointDeviceExt)get(points); }
  public void setPoints(BRdbmsPointDeviceExt v) { set(points, v, null); }

  /**
   * The worker is hidden. Each database has its own worker, so work on one database does not wait
   * behind another's.
   */
  public static final Property worker = newProperty(Flags.HIDDEN, new BRdbmsWorker(), null);
  public BRdbmsWorker getWorker() { return (BRdbmsWorker)get(worker); }
  public void setWorker(BRdbmsWorker v) { set(worker, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbms.class);

  /**
   * Only a BRdbmsNetwork holds this device.
   */
  public Type getNetworkType() { return BRdbmsNetwork.TYPE; }

  /** class name of the JDBC driver */
  public abstract String getJdbcDriverClass();

  /** the JDBC url of the database */
  public abstract String getJdbcUrl();

  /** what the rdb code needs to know about this database's SQL */
  public abstract RdbmsContext getRdbmsContext();

  /**
   * The ping of the network's monitor: log in to the database and out again;
   * a refused login or an unreachable server is a failed ping.
   */
  public void doPing()
  {
    // try-with-resources closes the connection at once, so only the login is tested.
    try (Connection c = getConnection())
    {
      pingOk();
    }
    catch (SQLException e)
    {
      pingFail(e.getMessage());
    }
  }

  /**
   * Opens a new connection to the database with its own login (userName,
   * password). The caller closes it.
   */
  public Connection getConnection()
    throws SQLException
  {
    // Each call opens a new connection with no pool, so callers close it as soon as they are done.
    return getConnection(getUserName(), getPassword());
  }

  /**
   * Opens a new connection to the database with the given login. The caller
   * closes it.
   */
  public Connection getConnection(String user, BPassword pass)
    throws SQLException
  {
    try
    {
      // Loading the class by name runs its static initializer, which registers the driver with
      // DriverManager even when the service lookup does not find it.
      Class.forName(getJdbcDriverClass());
    }
    catch (ClassNotFoundException e)
    {
      // A missing driver becomes an SQLException, so ping, import and query handle it like a
      // failed login.
      throw new SQLException("JDBC driver not found: " + getJdbcDriverClass(), e);
    }
    // A null password logs in with the empty string.
    return DriverManager.getConnection(getJdbcUrl(), user, pass == null ? "" : pass.getValue());
  }
}
