/*
 * Runs as a background job that opens a JDBC connection with the device's credentials, reads the
 * database metadata and adds one BRdbmsDiscoveredTable child per discovered table. The work runs
 * in three passes. First the catalogs are listed. Then the tables of type TABLE in each catalog
 * are collected into three parallel vectors (name, catalog, schema) that share one index. Finally
 * each table's columns are fetched and turned into enum ranges. Progress moves through the bands
 * 0–10, 10–30 and 30–100, and the discoverCanceled flag set by doCancel is polled between rows so
 * a cancel surfaces as JobCancelException. The job needs the device extension passed to its
 * constructor, because run rejects a job built with the no-argument constructor.
 */
package com.tridium.rdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.naming.SlotPath;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.security.BPassword;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An asynchronous job that finds all relevant tables and columns in a given
 * RDBMS database.
 *
 */
public class BRdbmsDiscoverTablesJob extends BSimpleJob {

  ////////////////////////////////////////////////////////////////
  // Class Variables
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(
    BRdbmsDiscoverTablesJob.class);

  private static BIcon icon = BIcon.std("find.png");

  /**
   * Passed as the types argument to getTables so only rows whose table type is TABLE are returned.
   */
  private static String[] typeFilter = new String[] {
    "TABLE"
  };

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  BRdbmsHistoryDeviceExt histDevExt;
  /**
   * Set by doCancel and checked before the work starts and on every row read, so a cancel takes
   * effect at the next check rather than at once.
   */
  boolean discoverCanceled = false;

  ////////////////////////////////////////////////////////////////
  // Abstract Method Implementations
  ////////////////////////////////////////////////////////////////

  public Type getType() {
    return TYPE;
  }

  public BRdbmsDiscoverTablesJob(BRdbmsHistoryDeviceExt histDevExt) {
    this.histDevExt = histDevExt;
  }

  public BRdbmsDiscoverTablesJob() {
  }

  /**
   * Records the request before delegating, so a run already in progress sees the flag at its next
   * check and stops with JobCancelException.
   */
  public void doCancel(Context cx)
  {
    discoverCanceled = true;
    super.doCancel(cx);
  }

  public void run(Context context) throws Exception {
    if (histDevExt == null) {
      throw new IllegalStateException(
        "Must submit through "
          + "RdbmsHistoryDeviceExt.submitRdbTableDiscoveryJob()");
    }
    // A job cancelled before it starts fails here without opening a connection.
    if (discoverCanceled) {
      throw new JobCancelException();
    }

    this.progress(0);

    log().start("Rdb Table Discovery");
    // Removes the children left by an earlier run so the new tables do not mix with stale ones.
    this.removeAll();

    Connection connection = null;
    ResultSet rs = null;
    try {
      BRdbms device = (BRdbms) histDevExt.getDevice();

      // Missing credentials fall back to an empty user name and the default password rather than
      // passing null to getConnection.
      String userName = device.getUserName();
      if (userName == null) {
        userName = "";
      }
      BPassword password = device.getPassword();
      if (password == null) {
        password = BPassword.DEFAULT;
      }

      connection = device.getConnection(userName, password);
      log().message("  Finding catalogs...");

      DatabaseMetaData dmd = connection.getMetaData();
      rs = dmd.getCatalogs();

      Vector catalogs = new Vector();
      // An empty catalog name matches tables without a catalog.
      catalogs.addElement("");

      while (rs.next()) {
        if (discoverCanceled) {
          throw new JobCancelException();
        }
        String catalogName = rs.getString("TABLE_CAT");
        log().message("    Found catalog: " + catalogName);
        // Null catalog names are logged but not added to the list.
        if (catalogName != null) {
          catalogs.addElement(catalogName);
        }
      }
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception ignored) {
        }
      }
      progress(10);

      int catSize = catalogs.size();
      // The count leaves out the empty entry added above, so a database reporting two catalogs
      // logs 2 while the loop below makes three getTables calls.
      log().message("  Found " + (catSize-1) + " total catalogs.");
      log().message("  Finding tables in each catalog...");

      Vector tables = new Vector();
      Vector tabCatalogs = new Vector();
      Vector tabSchemas = new Vector();

      for (int i = 0; i < catSize; i++) {
        // Maps the catalog index into the 10–30 band: with 4 catalogs, i = 2 gives (2/4)*20 + 10 =
        // 20.
        progress((int) (((float) i / catSize) * 20) + 10);
        if (discoverCanceled) {
          throw new JobCancelException();
        }
        try {
          rs = dmd.getTables((String) catalogs.elementAt(i), null, null,
            typeFilter);
        }
        catch (SQLException se) {
          // A failing catalog is logged and skipped so the remaining catalogs are still searched.
          log().failed("    Encountered problem finding tables for "
              + "catalog " + catalogs.elementAt(i), se);
          if (rs != null) {
            try {
              rs.close();
            }
            catch (Exception ignored) {
            }
          }
          continue;
        }

        while (rs.next()) {
          if (discoverCanceled) {
            throw new JobCancelException();
          }
          tables.addElement(rs.getString("TABLE_NAME"));

          // A null catalog or schema is stored as a plain Object so the three vectors stay
          // aligned; the later instanceof String test then records an empty name on the table and
          // passes null to getColumns for that level.
          Object cat = rs.getString("TABLE_CAT");
          if (cat == null) {
            cat = new Object();
          }
          tabCatalogs.addElement(cat);

          Object sch = rs.getString("TABLE_SCHEM");
          if (sch == null) {
            sch = new Object();
          }
          tabSchemas.addElement(sch);
        }
        if (rs != null) {
          try {
            rs.close();
          }
          catch (Exception ignored) {
          }
        }
      }
      progress(30);

      int tabSize = tables.size();
      log().message("  Found " + tabSize + " total tables.");
      log().message("  Finding columns for each table...");

      for (int i = 0; i < tabSize; i++) {
        // Maps the table index into the 30–100 band: with 10 tables, i = 5 gives (5/10)*70 + 30 =
        // 65.
        progress((int) (((float) i / tabSize) * 70) + 30);
        if (discoverCanceled) {
          throw new JobCancelException();
        }
        String tabName = (String) tables.elementAt(i);
        // A table reported with a null name gets no child, but its index is still used up, so
        // child names may skip numbers.
        if (tabName == null) {
          continue;
        }

        BRdbmsDiscoveredTable newTable =
          new BRdbmsDiscoveredTable(tabName);
          
        Object catalog = tabCatalogs.elementAt(i);
        boolean isCatalogString = catalog instanceof String;
        newTable.setCatalogName(isCatalogString ? (String)catalog : "");

        Object schema = tabSchemas.elementAt(i);
        boolean isSchemaString = schema instanceof String;
        newTable.setSchemaName(isSchemaString ? (String)schema : "");

        try
        {
          // The table's own catalog and schema narrow the column search, while null leaves that
          // level unrestricted.
          rs = dmd.getColumns(isCatalogString ? (String) catalog : null,
            isSchemaString ? (String) schema : null, tabName, null);
        }
        catch (SQLException se) {
          // A column lookup failure skips only this table, and no child is added for it.
          log().failed("    Encountered problem finding columns for table "
              + tabName
              + " (catalog=" + (isCatalogString ? (String) catalog : "null")
              + ", schema=" + (isSchemaString ? (String) schema : "null")
              + ")",
              se);
          if (rs != null) {
            try {
              rs.close();
            }
            catch (Exception ignored) {
            }
          }
          continue;
        }

        Vector columns = new Vector();
        while (rs.next()) {
          if (discoverCanceled) {
            throw new JobCancelException();
          }
          String colName = rs.getString("COLUMN_NAME");
          columns.addElement(colName);
        }
        if (rs != null) {
          try {
            rs.close();
          }
          catch (Exception ignored) {
          }
        }

        int colSize = columns.size();
        Object nullVal = null;
        if (colSize > 0) {
          String[] escCols = new String[colSize];
          for (int j = 0; j < colSize; j++) {
            // Column names are escaped so each one is a legal enum tag;
            // BRdbmsOptionalColumnSelection unescapes the tag for display.
            escCols[j] = SlotPath.escape((String) columns.elementAt(j));
          }

          BEnumRange range = BEnumRange.make(escCols);

          // All three selections start at ordinal 0, the first column the driver returned; a table
          // with no columns keeps the default enums from BRdbmsDiscoveredTable.
          newTable.setTimestampColumn(
              BDynamicEnum.make(0, range));
          newTable.setValueColumn(
              BDynamicEnum.make(0, range));
          newTable.setStatusColumn(
              BDynamicEnum.make(0, range));
        }

        // Child names come from the index in the tables vector, such as s0 and s1, so they are
        // unique within one run.
        add("s"+i, newTable, 1);
      }
      progress(100);
      log().message("  Finished finding columns for each table.");
      log().success("Rdb Table Discovery complete (" + tabSize +
          " tables found).");
    }
    finally {
      // Closes any result set still open and the connection on every exit path, including cancel
      // and errors; close failures are swallowed so they do not hide the original exception.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception ignored) {
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception ignored) {
        }
      }
    }
  }

  public BIcon getIcon()
  {
    return icon;
  }

}
