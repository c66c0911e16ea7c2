package com.tridium.rdb.jdbc.orm;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.security.BPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.util.BTypeSpec;

/**
 * Holds one JDBC connection to a BRdbms, which stays null until open() is called, so every
 * statement method needs open() first. The static make*Sql builders put "?" placeholders in
 * column-array order, and the matching bind methods below fill them in that same order.
 */
public class OrmSession
{  

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  /** Construct with database, using default user account */
  public OrmSession(BRdbms rdbms)
  {  
    this.rdbms = rdbms;
    // The dialect is taken once from the database's context and stays fixed for the session.
    this.dialect = (RdbmsDialect)rdbms.getRdbmsContext();
    this.defaultUser = true;
    this.userName = null;
    this.password = null;
  }
  
  /** Construct with database and user account credentials */
  public OrmSession(BRdbms rdbms, String userName, BPassword password)
  {  
    this.rdbms = rdbms;
    this.dialect = (RdbmsDialect)rdbms.getRdbmsContext();
    this.defaultUser = false;
    this.userName = userName;
    this.password = password;
  }
    
  ////////////////////////////////////////////////////////////////
  // Session API
  ////////////////////////////////////////////////////////////////
  
  public void open()
  {  
    try
    {
      // The session either uses the database's default account or the credentials passed to the
      // constructor. SQLException is rethrown unchecked, as in every method here.
      conn = defaultUser ?
        rdbms.getConnection() :
        rdbms.getConnection(userName, password);
    }
    catch (SQLException ex)
    {  
      throw new BajaRuntimeException(ex);
    }
  }     
  
  public void close()
  {  
    try
    {
      // Does nothing if open() was never called or the connection is already closed, so a repeated
      // close has no effect.
      if (conn != null && !conn.isClosed()) conn.close();
    }
    catch (SQLException ex)
    {  
      throw new BajaRuntimeException(ex);
    }
  }   
  
  public void setAutoCommit(boolean on)
  {  
    try
    {
      conn.setAutoCommit(on);
    }
    catch (SQLException ex)
    {  
      throw new BajaRuntimeException(ex);
    }
  }   
  
  public void commit()
  {  
    try
    {
      conn.commit();
    }
    catch (SQLException ex)
    {  
      throw new BajaRuntimeException(ex);
    }
  }   
  
  public boolean tableExists(String name)
  {  
    try
    {
      if (LOG.isTraceOn()) LOG.trace("tableExists: " + name);
      
      // these databases store unquoted table names in upper case
      BTypeSpec dbType = rdbms.getType().getTypeSpec();
      // All other database types are searched with the name exactly as given.
      if (dbType.equals(BTypeSpec.make("rdbHsqlDb:HsqlDatabase")) || 
          dbType.equals(BTypeSpec.make("rdbOracle:OracleDatabase")) ||
          dbType.equals(BTypeSpec.make("rdbDb2:Db2Database")))
      {
        name = name.toUpperCase();
      }
      
      // Null catalog, schema and types search every schema and table type. The name is a JDBC
      // pattern, so "_" and "%" in it act as wildcards. Any matching row counts as found.
      ResultSet rs = conn.getMetaData().getTables(null, null, name, null);
      boolean found = rs.next();
      rs.close();
      return found;
    }
    catch (SQLException ex)
    {  
      throw new BajaRuntimeException(ex);
    }
  } 
  
  ////////////////////////////////////////////////////////////////
  // Statement Construction
  ////////////////////////////////////////////////////////////////

  public static String makeExistsSql(String table, OrmColumn[] keys)
  {
    // Keys are ANDed, so keys a and b give "SELECT * FROM t WHERE (a = ?) AND (b = ?)". The keys
    // array must not be empty, otherwise the text ends in "WHERE ".
    return "SELECT * FROM " + table + " WHERE " + paramNames(keys);
  }   

  public static String makeReadSql(String table, OrmColumn[] keys, OrmColumn[] cols)
  {
    return "SELECT " + commaNames(cols) + " FROM " + 
      table + " WHERE " + paramNames(keys);
  }   

  public static String makeScanSql(String table, OrmColumn[] cols)
  {
    return "SELECT " + commaNames(cols) + " FROM " + table;
  }   

  /**
   * The filter is appended after a single space, so it must bring its own keyword, for example
   * "WHERE x = ?". A null filter selects every row.
   */
  public static String makeQuerySql(String table, OrmColumn[] cols, String filter)
  {
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT ");
    sql.append(commaNames(cols));
    sql.append(" FROM ");
    sql.append(table);
    if (filter != null)
    {
      sql.append(" ").append(filter);
    }
    return sql.toString();
  }   

  /**
   * One "?" per column, joined without spaces, so columns a, b, c give "INSERT INTO t (a, b, c)
   * VALUES (?,?,?)".
   */
  public static String makeInsertSql(String table, OrmColumn[] cols)
  {   
    Array a = new Array(String.class);
    for (int i=0; i<cols.length; ++i) a.add("?");
    
    return "INSERT INTO " + table+
      " ("+commaNames(cols)+") VALUES ("+TextUtil.join((String[])a.trim(), ',')+")";
  }   
  
  /**
   * SET placeholders come first and WHERE key placeholders after them. update(st, keys, cols)
   * depends on this order.
   */
  public static String makeUpdateSql(String table, OrmColumn[] keys, OrmColumn[] cols)
  {
    StringBuffer sql = new StringBuffer();
    
    sql.append("UPDATE ").append(table).append(" SET ");
    
    for (int i=0; i<cols.length; ++i)
    {  
      if (i > 0) sql.append(", ");
      sql.append(cols[i].getName()).append(" = ?");
    }
    
    sql.append(" WHERE ").append(paramNames(keys));
    
    return sql.toString();
  }   
  
  public static String makeDeleteSql(String table, OrmColumn[] keys)
  {
    StringBuffer sql = new StringBuffer();
    
    sql.append("DELETE FROM ").append(table);
    sql.append(" WHERE ").append(paramNames(keys));

    return sql.toString();
  }   

  ////////////////////////////////////////////////////////////////
  // Convenience API
  ////////////////////////////////////////////////////////////////
  
  /** 
   * Determine if a row with the specified primary key exists in the table.
   */
  public boolean exists(String table, OrmColumn[] keys)
  {  
    RdbmsPreparedStatement st = 
      new RdbmsPreparedStatement(conn, makeExistsSql(table, keys));
    
    try
    {
      return exists(st, keys);
    }
    finally
    {
      st.close();
    }
  }

  /** 
   * Read row with the specified primary key.  If row found return true
   * and update columns, otherwise return false the columns remain 
   * unchanged.
   */
  public boolean read(String table, OrmColumn[] keys, OrmColumn[] cols)
  {  
    RdbmsPreparedStatement st = 
      new RdbmsPreparedStatement(conn, makeReadSql(table, keys, cols));

    try
    {
      return read(st, keys, cols);
    }
    finally
    {
      st.close();
    }
  }

  /** 
   * Return result set on iteration through entire table.  It is the
   * caller's responsibility to close the returned result set.
   */
  public RdbmsResultSet scan(String table, OrmColumn[] cols)
  {
    RdbmsPreparedStatement st = 
      new RdbmsPreparedStatement(conn, makeScanSql(table, cols));

    return scan(st);
  }

  /** 
   * Return result set of query.  It is the caller's responsibility 
   * to close the returned result set.
   */
  public RdbmsResultSet query(String table, OrmColumn[] left, String query, OrmColumn[] params)
  {
    RdbmsPreparedStatement st = 
      new RdbmsPreparedStatement(conn, makeQuerySql(table, left, query));

    return query(st, params);
  }

  /** 
   * Insert a new row in the table.
   */
  public void insert(String table, OrmColumn[] cols)
  {  
    RdbmsPreparedStatement st = 
      new RdbmsPreparedStatement(conn, makeInsertSql(table, cols));
    
    try
    {
      insert(st, cols);
    }
    finally
    {
      st.close();
    }
  }

  /** 
   * Insert a new row in the table; as a side effect the generated
   * identity column value is retrieved and written to the identity column.
   */
  public void insertIdentity(String table, OrmColumn identity, OrmColumn[] cols)
  {
    RdbmsPreparedStatement st = makeInsertIdentityStatement(table, identity, cols);
    try
    {
      insertIdentity(st, identity, cols);
    }
    finally
    {
      st.close();
    }
  }
  
  public RdbmsPreparedStatement makeInsertIdentityStatement(
    String table, OrmColumn identity, OrmColumn[] cols)
  {
    // Only insertion mode 1 is handled. Asking for RETURN_GENERATED_KEYS lets retrieveIdentityKey
    // read the new identity from the statement afterwards.
    switch (dialect.getInsertionMode())
    {
      case 1: 
        return new RdbmsPreparedStatement(conn, makeInsertSql(table, cols), PreparedStatement.RETURN_GENERATED_KEYS);
        
      default:
        throw new IllegalStateException();
    }
  } 

  /** 
   * Update the values for the row with the specified keys.
   */
  public void update(String table, OrmColumn[] keys, OrmColumn[] cols)
  {  
    RdbmsPreparedStatement st = 
      new RdbmsPreparedStatement(conn, makeUpdateSql(table, keys, cols));

    try
    {
      update(st, keys, cols);
    }
    finally
    {
      st.close();
    }
  } 

  /** 
   * Delete the row with the specified keys.
   */
  public void delete(String table, OrmColumn[] keys)
  {  
    RdbmsPreparedStatement st = 
      new RdbmsPreparedStatement(conn, makeDeleteSql(table, keys));

    try
    {
      delete(st, keys);
    }
    finally
    {
      st.close();
    }
  } 

  /** 
   * Invoke a DDL statement such as CREATE TABLE.
   */
  public void invokeDdl(DdlCommand ddl)
  {  
    // The DDL text is generated for this session's dialect, so the same command can produce
    // different SQL on different databases.
    String sql = ddl.getDdl(dialect);
    RdbmsPreparedStatement st = new RdbmsPreparedStatement(conn, sql);
    try
    {
      st.executeUpdate();
    }
    finally
    {
      st.close();
    }
  }  
  
  ////////////////////////////////////////////////////////////////
  // Prepared Statement API
  ////////////////////////////////////////////////////////////////
  
  /** 
   * Determine if a row with the specified primary key exists in the table.
   */
  public boolean exists(RdbmsPreparedStatement st, OrmColumn[] keys)
  {  
    try
    {
      for (int i=0; i<keys.length; ++i)
      {
        // JDBC parameter indices start at 1, so keys[i] fills the i-th "?" of the WHERE clause.
        keys[i].setPreparedValue(st, i+1, keys[i].getValue(), null);
      }
      
      return st.executeQuery().next();
    }
    catch (SQLException ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  /** 
   * Read row with the specified primary key.  If row found return true
   * and update columns, otherwise return false the columns remain 
   * unchanged.
   */
  public boolean read(RdbmsPreparedStatement st, OrmColumn[] keys, OrmColumn[] cols)
  {  
    for (int i=0; i<keys.length; ++i)
    {
      keys[i].setPreparedValue(st, i+1, keys[i].getValue(), null);
    }
    
    // Result column i+1 maps to cols[i], which is the select-list order from makeReadSql. Only the
    // first row is used.
    RdbmsResultSet rs = new RdbmsResultSet(st.executeQuery());
    if (!rs.next()) return false;
    
    for (int i=0; i<cols.length; ++i)
    {
      OrmColumn col = cols[i];
      col.setValue(col.getResultValue(rs, i+1, null));
    }
    
    return true;
  }

  /** 
   * Return result set on iteration through entire table.  It is the
   * caller's responsibility to close the returned result set.
   */
  public RdbmsResultSet scan(RdbmsPreparedStatement st)
  {
    return new RdbmsResultSet(st.executeQuery());
  }

  /** 
   * Return result set of query.  It is the caller's responsibility 
   * to close the returned result set.
   */
  public RdbmsResultSet query(RdbmsPreparedStatement st, OrmColumn[] params)
  {
    // Null params means the query text has no placeholders to fill.
    if (params != null)
    {  
      for (int i=0; i<params.length; ++i)
      {
        params[i].setPreparedValue(st, i+1, params[i].getValue(), null);
      }
    }
    
    return new RdbmsResultSet(st.executeQuery());
  }

  /** 
   * Insert a new row in the table.
   */
  public void insert(RdbmsPreparedStatement st, OrmColumn[] cols)
  {  
    loadPrepStatement(st, cols);  
    st.executeUpdate();
  }

  /** 
   * Insert a new row in the table; as a side effect the generated
   * identity column value is retrieved.
   */
  public void insertIdentity(
    RdbmsPreparedStatement st, OrmColumn identity, OrmColumn[] cols)
  {
    // This must accept the same modes as makeInsertIdentityStatement, since that statement was
    // prepared for the matching retrieval path.
    switch (dialect.getInsertionMode())
    {
      case 1: 
        insertViaIdentity(st, identity, cols);
        break;
        
      default:
        throw new IllegalStateException();
    }
  }

  /** 
   * Update the values for the row with the specified keys.
   */
  public void update(
    RdbmsPreparedStatement st, OrmColumn[] keys, OrmColumn[] cols)
  {
    // One counter runs through both loops, so SET values come before WHERE keys. With 2 cols and 1
    // key, the cols bind to 1 and 2 and the key binds to 3, matching makeUpdateSql.
    int param = 1;
    for (int j=0; j<cols.length; ++j)
    {
      OrmColumn col = cols[j];
      col.setPreparedValue(st, param++, col.getValue(), null);
    }
    
    for (int j=0; j<keys.length; ++j)
    {
      keys[j].setPreparedValue(st, param++, keys[j].getValue(), null);
    }
    
    st.executeUpdate();
  } 
  
  /** 
   * Delete the row with the specified keys.
   */
  public void delete(RdbmsPreparedStatement st, OrmColumn[] keys)
  {  
    for (int i=0; i<keys.length; ++i)
    {
      keys[i].setPreparedValue(st, i+1, keys[i].getValue(), null);
    }
    
    st.executeUpdate();
  }   
  
//////////////////////////////////////////////////////////////////////////
// Identity
//////////////////////////////////////////////////////////////////////////

  /**
   * Insert the row, assuming the generated keys of the
   * INSERT statement contain the identity value.
   */
  private void insertViaIdentity(RdbmsPreparedStatement st, OrmColumn identity, OrmColumn[] cols)
  {
    loadPrepStatement(st, cols);  
    st.executeUpdate();
    
    retrieveIdentityKey(st, identity);
  } 

  private static void retrieveIdentityKey(RdbmsPreparedStatement st, OrmColumn identity)
  {
    RdbmsResultSet rs = new RdbmsResultSet(st.getGeneratedKeys());
    try
    {
      // Only the first generated-key row is read, and its column 1 is taken as the identity value.
      rs.next();
      
      identity.setValue(identity.getResultValue(rs, 1));
    }
    finally
    {
      rs.close();
    }
  }
  
    
  ////////////////////////////////////////////////////////////////
  // String Helpers
  ////////////////////////////////////////////////////////////////
  
  private static String commaNames(OrmColumn[] cols)
  {
    StringBuffer sql = new StringBuffer();
    for (int i=0; i<cols.length; ++i)
    {  
      if (i > 0) sql.append(", ");
      sql.append(cols[i].getName());
    }
    return sql.toString();
  } 
  
  private static String paramNames(OrmColumn[] cols)
  {
    StringBuffer sql = new StringBuffer();
    for (int i=0; i<cols.length; ++i)
    {  
      if (i > 0) sql.append(" AND ");
      sql.append("(").append(cols[i].getName()).append(" = ?)");
    }
    return sql.toString();
  }
  
  /**
   * cols[i] binds to placeholder i+1, matching the column list in makeInsertSql.
   */
  private static void loadPrepStatement(RdbmsPreparedStatement st, OrmColumn[] cols)
  {
    for (int i=0; i<cols.length; ++i)
    {
      OrmColumn col = cols[i];
      col.setPreparedValue(st, i+1, col.getValue(), null);
    }
  } 
  
  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  public BRdbms getRdbms() { return rdbms; }
  
  public RdbmsDialect getDialect() { return dialect; }
  
  public Connection getConnection() { return conn; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  private static Log LOG = Log.getLog("rdb.jdbc");
  
  private final BRdbms rdbms;
  private final RdbmsDialect dialect;
  private final boolean defaultUser;
  private final String userName;
  private final BPassword password;
  
  private Connection conn;
}
