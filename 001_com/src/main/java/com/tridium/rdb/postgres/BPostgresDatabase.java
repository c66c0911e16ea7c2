package com.tridium.rdb.postgres;

import javax.baja.rdb.BRdbms;
import javax.baja.rdb.RdbmsContext;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPostgresDatabase is a PostgreSQL database reached through the PostgreSQL
 * JDBC driver at jdbc:postgresql://host:port/databaseName.
 */
public class BPostgresDatabase
  extends BRdbms
{
  /** host the database server runs on */
  public static final Property hostAddress = newProperty(0, "127.0.0.1", null);
  public String getHostAddress() { return getString(hostAddress); }
  public void setHostAddress(String v) { setString(hostAddress, v, null); }

  /** tcp port of the database server */
  public static final Property port = newProperty(0, 5432, BFacets.makeInt(1, 65535));
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  /** name of the database on the server */
  public static final Property databaseName = newProperty(0, "", null);
  public String getDatabaseName() { return getString(databaseName); }
  public void setDatabaseName(String v) { setString(databaseName, v, null); }

  /**
   * The history extension is the PostgreSQL one, so the exports made under it are
   * BPostgresHistoryExport.
   */
  public static final Property histories = newProperty(0, new BPostgresHistoryDeviceExt(), null);
  public BPostgresHistoryDeviceExt getHistories() { return (BPostgresHistoryDeviceExt)get(histories); }
  public void setHistories(BPostgresHistoryDeviceExt v) { set(histories, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPostgresDatabase.class);

  public String getJdbcDriverClass()
  {
    return "org.postgresql.Driver";
  }

  public String getJdbcUrl()
  {
    return "jdbc:postgresql://" + getHostAddress() + ":" + getPort() + "/" + getDatabaseName();
  }

  public RdbmsContext getRdbmsContext()
  {
    // One shared dialect serves every PostgreSQL database.
    return PostgresDialect.INSTANCE;
  }
}
