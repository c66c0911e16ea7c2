/*
 * Converts the history tables of a relational database to a Unicode encoding. When the update
 * starts, it marks the database to use the Unicode encoding scheme. The tables to update are each
 * history meta table that exists, followed by every data table named in that meta table's
 * TABLE_NAME column, so the data tables are converted along with the metadata that lists them.
 */
package com.tridium.rdb.util.history;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BUnicodeUpdateJob;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryUnicodeUpdateJob
  extends BUnicodeUpdateJob
{
  public Type getType()
  {
    return TYPE;
  }

  /**
   * @exclude
   * Null constructor used for serialization.
   */
  public BHistoryUnicodeUpdateJob() {}

  public BHistoryUnicodeUpdateJob(BRdbmsUpdater updater)
  {
    super(updater);
  }

  protected void updateStarting(BRdbms db, Context cx)
    throws SQLException
  {
    super.updateStarting(db, cx);
    // The flag is set after the superclass start-up has run.
    db.setUseUnicodeEncodingScheme(true);
  }

  protected String[] getTableNamesToUpdate()
    throws Exception
  {
    Array<String> names = new Array<String>(String.class);

    if (dialect.tableExists(database, conn, "HISTORY_CONFIG"))
    {
      names.add("HISTORY_CONFIG");
      // Data table names are read from the meta table's rows, so a meta table with no rows adds
      // only its own name.
      names.addAll(getHistoryTableNames("HISTORY_CONFIG", statement));
    }

    if (dialect.tableExists(database, conn, "HISTORY_TYPE_MAP"))
    {
      names.add("HISTORY_TYPE_MAP");
      names.addAll(getHistoryTableNames("HISTORY_TYPE_MAP", statement));
    }

    return names.trim();
  }

  /**
   * Reads every row and collects TABLE_NAME from each one, using the statement passed in rather
   * than a field.
   */
  private String[] getHistoryTableNames(String tableName, Statement st) throws Exception
  {
    Array<String> tableNames = new Array<String>(String.class);
    String sql = "SELECT * FROM " + tableName;
    ResultSet rs = st.executeQuery(sql);

    while (rs.next())
      tableNames.add(rs.getString("TABLE_NAME"));

    rs.close();

    return tableNames.trim();
  }

  public static final Type TYPE = Sys.loadType(BHistoryUnicodeUpdateJob.class);
}
