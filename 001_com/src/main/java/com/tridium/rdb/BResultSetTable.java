/*
 * Runs a SQL query over a JDBC connection and turns each result row into a BComponent whose
 * properties are the row's columns, converted to Baja values by SQL type. The public load streams
 * each row to a SqlSchemeConsumer. The constructor instead uses a local consumer that gathers the
 * rows into an array and hands it to BGenericTable. Column types outside the supported list are
 * warned about once per query and then read as strings, and columns whose names are on RdbmsUtil's
 * blacklist are left out of every row.
 */
package com.tridium.rdb;

import com.tridium.collection.BGenericTable;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BAbsTimeTranslator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import javax.baja.history.BTrendFlags;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.sql.SqlSchemeConsumer;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BResultSetTable extends BGenericTable
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BResultSetTable.class);

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BResultSetTable(Connection connection, String sql, RdbmsContext rdbmsContext)
  {
    // The query runs during construction, so a failing query or a close error reaches the caller
    // as a BajaRuntimeException and no table is built.
    super(load(connection, sql,rdbmsContext));
  }

  public BResultSetTable(BComponent[] children)
  {
    super(children);
  }

  ////////////////////////////////////////////////////////////////
  // Connection
  ////////////////////////////////////////////////////////////////

  public static void load(SqlSchemeConsumer consumer, Connection connection, String sql, RdbmsContext rdbmsContext)
  {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try
    {
      // The result set and the statement are both closed in finally.
      stmt = connection.prepareStatement(sql);
      rs = stmt.executeQuery();
      ResultSetMetaData rsmd = rs.getMetaData();
      // Type warnings are printed before the first row is read, once per column rather than once
      // per row.
      checkFieldTypes(rsmd);
      while (rs.next()) consumer.acceptRow(makeComponent(rsmd, rs,rdbmsContext));
    }
    catch (Exception e)
    {
      // Any failure, including one thrown by the consumer's acceptRow, is wrapped unchecked; rows
      // already accepted stay with the consumer.
      throw new BajaRuntimeException(e);
    }
    finally
    {
      // The statement close sits in a nested finally so it still runs when closing the result set
      // throws.
      try { if (rs != null) rs.close(); } catch (SQLException e) { throw new BajaRuntimeException(e); }
      finally { try { if (stmt != null) stmt.close(); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
    }
  }

  private static BComponent[] load(Connection connection, String sql, RdbmsContext dialect)
  {
    // Keeps rows in query order in an Array typed to BComponent; the class is looked up once and
    // cached in the static componentClass.
    class SqlConsumer implements SqlSchemeConsumer
    {
      public void acceptRow(BComponent row) throws Exception { components.add(row); }
      BComponent[] get() { int n = components.size(); BComponent[] arr = new BComponent[n]; for (int i = 0; i< arr.length; i++) arr[i] = (BComponent)components.get(i); return arr; }
      Array components = new Array(componentClass == null ? (componentClass = classForName("javax.baja.sys.BComponent")) : componentClass);
    }

    SqlConsumer c = new SqlConsumer();
    load(c, connection, sql, dialect);
    return c.get();
  }

  ////////////////////////////////////////////////////////////////
  // Checked property types
  ////////////////////////////////////////////////////////////////

  private static void checkFieldTypes(ResultSetMetaData rsmd) throws SQLException
  {
    // JDBC column indexes start at 1, hence the inclusive upper bound.
    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      String err = null;

      switch (rsmd.getColumnType(i))
      {
        case Types.BIGINT:
        case Types.BINARY:
        case Types.BIT:
        case Types.CHAR:
        case Types.DATE:
        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.INTEGER:
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR:
        case Types.NUMERIC:
        case Types.REAL:
        case Types.SMALLINT:
        case Types.TIMESTAMP:
        case Types.TINYINT:
        case Types.VARBINARY:
        case Types.VARCHAR:
          break;

        default:
          // Only a warning on standard output; the query still proceeds and makeComponent reads
          // such columns through getString.
          System.out.println("WARNING: Column " + rsmd.getColumnName(i) + ": Converting unknown SQL Type '" + rsmd.getColumnTypeName(i) + "' (" + rsmd.getColumnType(i) + ") to String.");
          
      }
    }
  }

  private static BComponent makeComponent(ResultSetMetaData rsmd, ResultSet rs, RdbmsContext rdbmsContext) throws SQLException
  {
    BComponent comp = new BComponent();
    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      String name = rsmd.getColumnName(i);
      // Empty names, and names that are not valid slot names, are replaced by the 1-based
      // position, so the third column becomes column3. The blacklist check then lower-cases the
      // name to match RdbmsUtil's lower-cased entries, so a column named PinNumber is dropped.
      if (name.equals("") || !SlotPath.isValidName(name)) name = "column" + i;
      // Don't include property names in blacklist
      if(RdbmsUtil.isBlacklistProperty(name.toLowerCase())) continue;

      // The JDBC numeric getters return 0 for SQL NULL, so null numbers become zero values rather
      // than being skipped.
      switch (rsmd.getColumnType(i))
      {
        case Types.BIGINT :
        {
          comp.add(name, BLong.make(rs.getLong(i)));
          break;
        }

        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        {
          // Only the exact upper-case names TRENDFLAGS and STATUS become trend flags and status;
          // any other integer column becomes a plain BInteger.
          if (name.equals("TRENDFLAGS")) comp.add(name, BTrendFlags.make(rs.getInt(i)));
          else if (name.equals("STATUS")) comp.add(name, BStatus.make(rs.getInt(i)));
          else comp.add(name, BInteger.make(rs.getInt(i)));
          break;
        }

        case Types.BIT:
        {
          comp.add(name, BBoolean.make(rs.getBoolean(i)));
          break;
        }

        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
        {
          String s = rs.getString(i);
          // SQL NULL text is stored as an empty string, so it cannot be told apart from an empty
          // value.
          comp.add(name, BString.make(s == null ? "" : s));
          break;
        }

        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        {
          byte[] b = rs.getBytes(i);
          // SQL NULL binary data becomes an empty blob.
          comp.add(name, BBlob.make(b == null ? new byte [0] : b));
          break;
        }

        case Types.REAL:
        {
          comp.add(name, BFloat.make(rs.getFloat(i)));
          break;
        }

        case Types.NUMERIC:
        {
          // NUMERIC columns get the same special names; other NUMERIC values become BDouble.
          if (name.equals("TRENDFLAGS")) comp.add(name, BTrendFlags.make(rs.getInt(i)));
          else if (name.equals("STATUS")) comp.add(name, BStatus.make(rs.getInt(i)));
          else comp.add(name, BDouble.make(rs.getDouble(i)));
          break;
        }

        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.FLOAT:
        {
          comp.add(name, BDouble.make(rs.getDouble(i)));
          break;
        }

        case Types.TIMESTAMP:
        case Types.DATE:
        {
          // useCalendar stays true when the plain getTimestamp is needed; DATE columns and
          // dialects without UTC storage always take that path.
          boolean  useCalendar = true;
          Timestamp timestamp  = null;
          // When the dialect stores UTC timestamps, read them with an explicit
          // UTC calendar so the local JVM time zone isn't applied implicitly.
          if (rdbmsContext instanceof RdbmsDialect &&
                  rsmd.getColumnType(i) == Types.TIMESTAMP) {
             RdbmsDialect dialect = (RdbmsDialect) rdbmsContext;
             if (dialect.useUtcTimestamps()) {
                useCalendar = false;
                timestamp = rs.getTimestamp(i, BAbsTimeTranslator.getUtcCalendar());
             }
          }

          if (useCalendar) {
             timestamp = rs.getTimestamp(i);
          }
          // A null timestamp maps to BAbsTime.NULL; otherwise its milliseconds since the epoch
          // become the BAbsTime.
          comp.add(name, timestamp == null ? BAbsTime.NULL : BAbsTime.make(timestamp.getTime()));
          break;
        }

        case Types.BOOLEAN:
        case Types.ARRAY:
        case Types.BLOB:
        case Types.CLOB:
        case Types.DATALINK:
        case Types.DISTINCT:
        case Types.JAVA_OBJECT:
        case Types.NULL:
        case Types.OTHER:
        case Types.REF:
        case Types.STRUCT:
        default:
        {
          // Each type not handled above, including BOOLEAN, is read as text, and these are the
          // columns checkFieldTypes warns about.
          String s = rs.getString(i);
          comp.add(name, BString.make(s == null ? "" : s));
          break;
        }
      }
    }
    return comp;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so it can be called from
   * a field initializer.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Caches the BComponent class used to type the row Array; the local consumer fills it on first
   * use.
   */
  static Class componentClass;
}
