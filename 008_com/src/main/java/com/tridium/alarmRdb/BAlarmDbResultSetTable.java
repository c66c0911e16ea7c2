/*
 * Builds a table of alarm records from a JDBC query that runs on first use. One public constructor
 * takes a connection and SQL text, run through a new statement. The other takes a prepared
 * statement. Every data accessor first calls the synchronized load(). It runs the query once,
 * turns each row into a BAlarmRecord by matching column names, and takes the column list from the
 * first record's properties. filter and sort build new instances through the private constructor
 * over rows already loaded, so they share the column list and run no query.
 */
package com.tridium.alarmRdb;

import com.tridium.collection.BISortableTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Comparator;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.naming.BOrdList;
import javax.baja.rdb.sql.SqlQuery;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BUuid;
import javax.baja.util.IFilter;

/**
 * Sortable table of alarm records read lazily from a JDBC query result.
 */
public class BAlarmDbResultSetTable
  extends BObject
  implements BISortableTable	
{

  public Type getType()
  {
    return TYPE;
  }

  /**
   * The type is registered once per class load.
   */
  public static final Type TYPE = Sys.loadType(BAlarmDbResultSetTable.class);

  /**
   * The SQL text is run through a statement created on conn during load; conn itself is never
   * closed here.
   */
  public BAlarmDbResultSetTable(Connection conn, SqlQuery sql) 
  {
    this.conn = conn;
    this.sql = sql;
    this.ps = null;
    loaded = false;
    array = null;
    columnList = null;
  }

  /**
   * load executes this prepared statement and closes it in its finally block.
   */
  public BAlarmDbResultSetTable(PreparedStatement ps)
  {
    this.conn = null;
    this.sql = null;
    this.ps = ps;
    loaded = false;
    array = null;
    columnList = null;
  }

  /**
   * Starts out marked loaded, so load returns at once and no query runs for filtered or sorted
   * views.
   */
  private BAlarmDbResultSetTable(Array a, ColumnList cl)
  {
    this.conn = null;
    this.sql = null;
    this.ps = null;
    array = a;
    columnList = cl;
    loaded = true;
  }

  public Cursor cursor()
  {
    load();
    return new ResultSetCursor(array);
  }

  public BICollection filter(IFilter f)
  {
    load();
    // The filtered rows keep this table's column list, even when the filter leaves no rows.
    return new BAlarmDbResultSetTable(array.filter(f), columnList);
  }

  public BIList toList()
  {
    load();
    return this;
  }
  
  public int size()
  {
    load();
    return array.size();
  }
  
  public BObject get(int i)
  {
    load();
    return (BComplex)array.get(i);
  }
  
  public BObject[] list()
  {
    load();
    BComplex[] ret = new BComplex[array.size()];
    for (int i = 0; i < array.size(); i++)
    {
      ret[i] = (BComplex)array.get(i);
    }
    return ret;
  }

  /**
   * The supplied array is ignored; the result is always a fresh array of exactly size() elements.
   */
  public BObject[] list(BObject[] obj)
  {
    return list();
  }

  public BITable toTable()
  {
    load();
    return this;
  }
    
  public ColumnList getColumns()
  {
    load();
    return columnList;
  }
  
  public javax.baja.sys.BObject get(int index, Column col)
  {
    load();
    return ((BComplex)(array.get(index))).get(col.getName());
  }
  
  public String getString(int index, Column col)
  {
    load();
    return ((BComplex)(array.get(index))).get(col.getName()).toString();
  }
  
  public double getDouble(int index, Column col)
  {
    load();
    // The numeric getters cast the property value to BNumber, so a column holding a non-numeric
    // value throws ClassCastException.
    return ((BNumber)((BComplex)(array.get(index))).get(col.getName())).getDouble();
  }
  
  public float getFloat(int index, Column col)
  {
    load();
    return ((BNumber)((BComplex)(array.get(index))).get(col.getName())).getFloat();
  }
  
  public int getInt(int index, Column col)
  {
    load();
    return ((BNumber)((BComplex)(array.get(index))).get(col.getName())).getInt();
  }
  
  public long getLong(int index, Column col)
  {
    load();
    return ((BNumber)((BComplex)(array.get(index))).get(col.getName())).getLong();
  }
  
  public boolean getBoolean(int index, Column col)
  {
    load();
    return ((BBoolean)((BComplex)(array.get(index))).get(col.getName())).getBoolean();
  }
  
  /**
   * Flags and facets are not kept per cell; column-level facets come from ResultSetColumn.
   */
  public int getFlags(int index, Column col) 
  {
    return 0; 
  }
  
  public BFacets getFacets(int index, Column col) 
  { 
    return BFacets.NULL; 
  }
  
  public BFacets getTableFacets()
  {
    return BFacets.NULL;
  }

  public BITable sort(Column col, boolean ascending)
  {
    load();
    // An empty table is returned as it is, since there is nothing to order.
    if (array.size() == 0) return this;
    return new BAlarmDbResultSetTable(array.sort(new ResultSetTableComparator(col, ascending)), columnList);
  }

  /**
   * Synchronized so that concurrent first calls run the query only once; after a successful load,
   * the loaded flag makes later calls return at once.
   */
  private synchronized void load()
  {
    if (loaded) return;

    ResultSet rs = null;
    Statement stmt = null;

    try
    {
      // The SQL text takes priority over the prepared statement, though each public constructor
      // sets only one of them.
      if (sql != null)
      {
        stmt = conn.createStatement();
        rs = stmt.executeQuery(sql.getBody());
      }
      else if (ps != null)
      {
        rs = ps.executeQuery();
      }
      
      // With no source, loaded stays false and array stays null, so the next call tries again.
      if (rs == null) return;

      ResultSetMetaData rsmd = rs.getMetaData();
      
      // Only prints warnings; rows are still read whatever the column types.
      checkFieldTypes(rsmd);

      // The element class is resolved by name on first use and cached in the static field, so
      // later loads reuse it.
      array = new Array(BAlarmDbResultSetTable.bAlarmRecordClass== null?(BAlarmDbResultSetTable.bAlarmRecordClass =BAlarmDbResultSetTable.classForName("javax.baja.alarm.BAlarmRecord")):BAlarmDbResultSetTable.bAlarmRecordClass);
      
      while (rs.next()) array.add(makeAlarmRecord(rsmd, rs));

      // Each row is a BAlarmRecord, so the first row's properties describe every row; an empty
      // result gives a list of zero columns.
      columnList = (array.size() == 0)?
        new ResultSetColumnList() :
        new ResultSetColumnList((BAlarmRecord)array.get(0));

      loaded = true;
    }
    catch (SQLException e)
    {
      // SQL errors are rethrown unchecked, and loaded stays false.
      throw new BajaRuntimeException(e);
    }
    finally
    {
      // errors while closing are ignored
      try { if (rs != null) rs.close(); } catch (Exception e) { }
      try { if (stmt != null) stmt.close(); } catch (Exception e) { }
      // Closing the prepared statement here ends its use after this single load.
      try { if (ps != null) ps.close(); } catch (Exception e) { }
    }
  }

  private void checkFieldTypes(ResultSetMetaData rsmd) throws SQLException
  {
    // just warn about strange types -- the rs.getX() method
    // will try to convert them for us

    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      int typ = rsmd.getColumnType(i);
      Type inferredType = null;
      
      // The listed types pass silently; every other code, including DOUBLE and TIME, falls through
      // to default and prints a warning, but the column is still read by name later.
      switch (typ)
      {
      
        case Types.BIGINT:
        case Types.BINARY:
        case Types.BIT:
        case Types.CHAR: 
        case Types.DATE:
        case Types.DECIMAL:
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
          
        case Types.ARRAY:
        case Types.BLOB:
        case Types.CLOB:
        case Types.DISTINCT:
        case Types.DOUBLE:
        case Types.OTHER:
        case Types.REF:
        case Types.STRUCT:
        case Types.TIME:
        default:
          System.out.println("WARNING: Column " + rsmd.getColumnName(i) + ": " +
            "Converting unknown SQL Type '" + rsmd.getColumnTypeName(i) + "' " +
            "(" + rsmd.getColumnType(i) + ") to String.");
      }
    }
  }
  /**
   * Reads a time column as a JDBC timestamp, or as epoch milliseconds from a long once the driver
   * rejects getTimestamp. The probe runs only while no record has been added yet, that is, on the
   * first row. A failure there switches supportsTimestamp off. For example, a driver that throws
   * on getTimestamp for a stored 1000 yields BAbsTime.make(1000). A SQL NULL gives BAbsTime.NULL
   * on the timestamp path but 0 on the long path, since getLong returns 0 for NULL.
   */
  private BAbsTime getAbsTime(ResultSet rs, int column) throws SQLException
  {
    if (array.size() == 0)
    {
	    try
	    {
	      rs.getTimestamp(column);
	    } catch (SQLException x)
	    {
	      supportsTimestamp = false;
	    }
	  }
	  if (supportsTimestamp)
	  {
	    java.sql.Timestamp ts = rs.getTimestamp(column);
	    return (ts == null) ? BAbsTime.NULL : BAbsTime.make(ts.getTime());
	  }
    return BAbsTime.make(rs.getLong(column));
  }
	/**
	 * Shared by all time columns and rows of this instance; once false, it stays false.
	 */
	private boolean supportsTimestamp = true;

  /**
   * Columns are matched by upper-case name (databases that fold names to lower case report them
   * so); unknown columns are skipped and missing ones keep the record defaults. A null string
   * becomes an empty string before parsing.
   */
  protected BAlarmRecord makeAlarmRecord(ResultSetMetaData rsmd, ResultSet rs) throws SQLException
  {
    BAlarmRecord newBAlarmRecord = new BAlarmRecord();

    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      // Names are upper-cased before comparison, so "TimeStamp" and "timestamp" both match
      // TIMESTAMP.
      String colName = rsmd.getColumnName(i).toUpperCase();
      if (colName.equals("UUID"))
      {
        String test = rs.getString(i);
        newBAlarmRecord.setUuid(BUuid.make(test==null?"":test));
      }
      else if (colName.equals("TIMESTAMP"))
      	newBAlarmRecord.setTimestamp(getAbsTime(rs, i));
      else if (colName.equals("NORMALTIME"))
      	newBAlarmRecord.setNormalTime(getAbsTime(rs, i));
      else if (colName.equals("ACKTIME"))
      	newBAlarmRecord.setAckTime(getAbsTime(rs, i));
      else if (colName.equals("LASTUPDATE"))
      	newBAlarmRecord.setLastUpdate(getAbsTime(rs, i));
      else if (colName.equals("PRIORITY"))
      	newBAlarmRecord.setPriority(rs.getInt(i));
      else if (colName.equals("ACKREQUIRED"))
      	newBAlarmRecord.setAckRequired(rs.getBoolean(i));
      else if (colName.equals("SOURCE"))
      {
        String test = rs.getString(i);
        newBAlarmRecord.setSource(BOrdList.make(test==null?"":test));
      }
      else if (colName.equals("USER"))
      	newBAlarmRecord.setUser(rs.getString(i));
      else if (colName.equals("ALARMCLASS"))
      	newBAlarmRecord.setAlarmClass(rs.getString(i));
      else if (colName.equals("ACKSTATE"))
      {
        String test = rs.getString(i);
        // Parse failures in the state, transition and data columns are printed and swallowed, so
        // that field keeps its default and the row is still added.
        try{newBAlarmRecord.setAckState(BAckState.make(test==null?"":test));}catch(Exception e){e.printStackTrace();}
      }
      else if (colName.equals("SOURCESTATE"))
      {
        String test = rs.getString(i);
        try{newBAlarmRecord.setSourceState(BSourceState.make(test==null?"":test));}catch(Exception e){e.printStackTrace();}
      }
      else if (colName.equals("ALARMTRANSITION"))
      {
        String test = rs.getString(i);
        // The transition is parsed with BSourceState.make, the same as SOURCESTATE.
        try{newBAlarmRecord.setAlarmTransition(BSourceState.make(test==null?"":test));}catch(Exception e){e.printStackTrace();}
      }
      else if (colName.equals("ALARMDATA"))
      {
        String test = rs.getString(i);
        try{newBAlarmRecord.setAlarmData(BFacets.make(test==null?"":test));}catch(Exception e){e.printStackTrace();}
      }
    }
    return newBAlarmRecord;
  }

  /**
   * Orders records by the value of one column's property and negates the result for descending
   * order. Values that implement Comparable are compared directly; others are compared by their
   * toString text. For example, "b" sorts before "c" ascending and after it descending.
   */
  class ResultSetTableComparator
    implements Comparator
  {
    Column col;
    boolean ascending;

    ResultSetTableComparator(Column columnIn, boolean ascendingIn)
    {
      col = columnIn;
      ascending = ascendingIn;
    }

    public int compare(Object obj1, Object obj2)
    {
      BComplex bc1 = (BComplex)obj1;
      BComplex bc2 = (BComplex)obj2;
      BObject val1 = bc1.get(col.getName());
      BObject val2 = bc2.get(col.getName());
      if (val1 instanceof Comparable)
      {
        return ascending ? ((Comparable)val1).compareTo(val2) : -((Comparable)val1).compareTo(val2);
      }
      else
      {
        return ascending ? val1.toString().compareTo(val2.toString()) : -val1.toString().compareTo(val2.toString());
      }
    }
  }

  /** create a Class instance for the given class name(passed in) */
  static Class classForName(String s)
  {
    // A missing class becomes NoClassDefFoundError, which callers need not declare.
    try { return Class.forName(s); }
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  private Connection conn;
  private SqlQuery sql;
  private PreparedStatement ps;
  private Array array;
  private ColumnList columnList;
  private boolean loaded;

  /**
   * Set lazily by load and shared by all instances.
   */
  static Class bAlarmRecordClass;
}
