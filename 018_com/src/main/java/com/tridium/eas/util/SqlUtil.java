/*
 * Holds the active database settings in static fields and runs schema and table maintenance over a
 * JDBC connection, handing SQL Server and Oracle work to the MSSqlServer and Oracle helpers. The
 * other database type is handled here through sys.systables and sys.sysschemas catalog queries and
 * portable DDL. initDatabaseParameters must run first, because every other method branches on
 * databaseType and reads databaseName, databaseUser and the catalog and schema fields it fills.
 * Most catalog and DDL work runs inside systemTableLock. That monitor is reentrant, so backupTable
 * and renameTable can call doesTableExist and copyTable while holding it.
 */
package com.tridium.eas.util;

import com.tridium.eas.BDatabaseConfiguration;
import com.tridium.eas.enums.BDatabaseTypeEnum;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.sys.Sys;

/** Provides utility process for SQL.
 *
 */
public class SqlUtil
{
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  public static final Object systemTableLock = new Object();
  /**
   * These settings are shared by every caller; getFullName and copyTable overwrite databaseSchema
   * as a side effect of building names.
   */
  public static BDatabaseConfiguration dbConfig = null;
  public static BDatabaseTypeEnum      databaseType = BDatabaseTypeEnum.sqlServer;
  public static String  databaseUser    = null;
  public static String  databasePass    = null;
  public static String  databaseName    = null;
  public static File    databaseDataFile = null;
  public static File    databaseLogFile = null;
  public static String  databaseCatalog = null;
  public static String  databaseSchema  = null;
  public static boolean databaseRemote = false;

  public static final Log log = Log.getLog("eas");
  
///////////////////////////////////////////////////////////////////////////
// Database -- Schema
///////////////////////////////////////////////////////////////////////////
    
  static public void checkSchema(Connection c, String schemaName)
      throws SQLException
  {
    // Schema creation only runs for the other database type; a null schema name means the current
    // schema is used, so nothing is created.
    if (schemaName == null) return;
    if (databaseType == BDatabaseTypeEnum.sqlServer) return;
    if (databaseType == BDatabaseTypeEnum.oracle) return;

    synchronized(systemTableLock)
    {
      Statement s = c.createStatement();
      try
      {
        s.executeUpdate("create schema " + schemaName);
      }
      catch (SQLException e)
      {
        // Any SQLException from create schema is logged and not rethrown, so the statement is
        // still closed and the commit still runs.
        log.error("Error while checking schema", e); 
      }
      s.close();
      c.commit();
    }
  }


///////////////////////////////////////////////////////////////////////////
// Database -- Support
///////////////////////////////////////////////////////////////////////////

    
  public static boolean doesTableExist(Connection c, String schemaName, String tableName)
      throws SQLException
  {
    // SQL Server and Oracle look tables up by table name only; the schema argument is used only on
    // the catalog path below.
    if (databaseType == BDatabaseTypeEnum.sqlServer)
      return MSSqlServer.doesTableExist(c,tableName);

    if (databaseType == BDatabaseTypeEnum.oracle)
      return Oracle.doesTableExist(c,tableName);

    // The catalog is compared against uppercase names, so a lookup of "events" matches a table
    // stored as EVENTS.
    if (schemaName != null)
      schemaName = schemaName.toUpperCase();
    tableName = tableName.toUpperCase();

    boolean found = false;
    synchronized(systemTableLock)
    {
      StringBuffer sql = new StringBuffer(100);
      sql.append("select true from sys.systables ");
      sql.append("where tablename=? ");
      sql.append("and sys.systables.schemaid=( select schemaid from sys.sysschemas where schemaname=");
      // A null schema uses CURRENT SCHEMA, so the statement then has only one parameter and the
      // second setString is skipped.
      sql.append(schemaName == null ? "CURRENT SCHEMA )" : "? )");

      PreparedStatement sqt = c.prepareStatement(sql.toString());
      sqt.setString(1, tableName);
      // A null schema matches the connection's current schema.
      if (schemaName != null)
        sqt.setString(2, schemaName);
      ResultSet rs = sqt.executeQuery();
      // When no row matches, found stays false.
      if (rs.next()) found = rs.getBoolean(1);
      rs.close();
    }
    return found;
  }


  /**
   * Moves the table aside under the first free name TABLE_old0 through TABLE_old99; with
   * EVENTS_old0 and EVENTS_old1 present, EVENTS is renamed to EVENTS_old2.
   */
  static public void backupTable(Connection c, String schemaName, String tableName)
      throws SQLException
  {
    if (databaseType == BDatabaseTypeEnum.sqlServer)
    {
      MSSqlServer.backupTable(c,tableName);
      return;
    }

    if (databaseType == BDatabaseTypeEnum.oracle)
    {
      Oracle.backupTable(c,tableName);
      return;
    }

    synchronized(systemTableLock)
    {
      for(int i=0; i<100; i++)
      {
        String oldName = (new StringBuffer()).append( tableName ).append( "_old" ).append(i).toString();
        if (!doesTableExist(c, schemaName, oldName))
        {
          renameTable(c, schemaName, tableName, oldName);
          return;
        }
      }
    }
    // Reached only when all 100 backup names already exist, since a successful rename returns from
    // inside the loop.
    throw new IllegalStateException("Way too many old tables!");
  }


  /**
   * On the other database type, a rename is done as copyTable followed by a drop of the old table.
   */
  static public void renameTable(Connection c, String schemaName, String oldName, String newName)
    throws SQLException
  {
    if (databaseType == BDatabaseTypeEnum.sqlServer)
    {
      MSSqlServer.renameTable(c, oldName, newName);
      return;
    }

    if (databaseType == BDatabaseTypeEnum.oracle)
    {
      Oracle.renameTable(c, oldName, newName);
      return;
    }

    String oldFullName = getFullName(schemaName, oldName);
    String newFullName = getFullName(schemaName, newName);

    synchronized(systemTableLock)
    {
      // A failed copy is logged and rethrown, so the drop below runs only after a successful copy.
      try
      {
        copyTable(c, schemaName, oldName, newName);
      }
      catch(Exception e)
      {
        log.error(new StringBuffer().append("Could not copy database table ").append(oldFullName).toString(), e);
        throw e;
      }
      log.warning(new StringBuffer().append("Dropping database table ").append(oldFullName).toString());
      
      Statement dropStmt  = c.createStatement();
      dropStmt.executeUpdate(new StringBuffer().append("drop table ").append(oldFullName).toString());
      dropStmt.close();
    }
  }


  /**
   * Rebuilds the old table's columns under the new name from JDBC column metadata, commits that
   * DDL, then copies every row with insert ... select * and commits again.
   */
  static public void copyTable(Connection c, String schemaName, String oldName, String newName)
    throws SQLException
  {
    if (schemaName != null)
      schemaName = schemaName.toUpperCase();

    oldName = oldName.toUpperCase();
    newName = newName.toUpperCase();
    String toFullName = getFullName(schemaName, newName);
    String fromFullName = getFullName(schemaName, oldName);

    // getColumns below reads databaseCatalog and databaseSchema, so both are reset for this schema
    // first.
    databaseSchema = schemaName;
    setDatabase();

    StringBuffer sql = new StringBuffer(100);
    boolean isFirst;
    // Auto-commit is turned off so that the explicit commits and the rollback below control the
    // work; the connection is left in that mode afterwards.
    c.setAutoCommit(false);
    Statement stmt = c.createStatement();
    try
    {
      DatabaseMetaData dbm = c.getMetaData();
      // Metadata columns 4, 6, 7, 9 and 18 are the JDBC COLUMN_NAME, TYPE_NAME, COLUMN_SIZE,
      // DECIMAL_DIGITS and IS_NULLABLE fields.
      ResultSet meta = dbm.getColumns(databaseCatalog, databaseSchema, oldName, null);

      isFirst = true;
      while (meta.next())
      {
        sql.setLength(0);
        // The first column creates the table and each later one is added, e.g. ID INTEGER NO, then
        // NAME VARCHAR 40 gives "create table S.NEW(ID INTEGER NOT NULL)" followed by "alter table
        // S.NEW add column NAME VARCHAR(40)".
        if (isFirst) 
          sql.append("create table ").append(toFullName).append("(");
        else 
          sql.append("alter table ").append(toFullName).append(" add column ");
        String colName     = meta.getString(4);
        String colType     = meta.getString(6);
        sql.append(colName).append(" ").append(colType);
        // Character types carry a length and decimal types a precision and scale; other types are
        // written without size or precision.
        if ((colType.equalsIgnoreCase("VARCHAR"))||(colType.equalsIgnoreCase("CHAR")))
        {
          int colSize = meta.getInt(7);
          sql.append("(").append(colSize).append(")");
        }
        else if ((colType.equalsIgnoreCase("DECIMAL"))||(colType.equalsIgnoreCase("NUMERIC")))
        {
          sql.append("(").append(meta.getInt(7)).append(",").append(meta.getInt(9)).append(")");
        }
        String nullable = meta.getString(18);
        if (nullable.equalsIgnoreCase("NO"))
          sql.append(" NOT NULL");
        if (isFirst) { sql.append(")"); isFirst = false; }
        stmt.executeUpdate(sql.toString());
      }
      c.commit();

      // The row copy relies on the new table having the same column order as the old one, which
      // holds because columns were added in metadata order.
      String sqlString = new StringBuffer().append("insert into ").append(toFullName).append(" select * from ").append(fromFullName).toString();
      stmt.execute(sqlString);
      stmt.close();
      c.commit();
    }
    catch(SQLException e)
    {
      // On any SQLException the open transaction is rolled back and the error is passed on to the
      // caller.
      c.rollback();
      throw e;
    }
  }
  
  /**
   * Oracle names come from Oracle.getFullName; otherwise the result is TABLE, SCHEMA.TABLE, or for
   * SQL Server [dbName].[dbo].[TABLE].
   */
  static public String getFullName(String schemaName, String tableName)
  {
    String fullName;
    
    if (databaseType == BDatabaseTypeEnum.oracle) return Oracle.getFullName(tableName);

    // The argument is stored in the shared schema field and then passed through setDatabase, which
    // replaces it with dbo for SQL Server.
    SqlUtil.databaseSchema = schemaName;
    setDatabase();
    if (SqlUtil.databaseSchema == null)
      fullName = tableName;
    else
      fullName = new StringBuffer().append( SqlUtil.databaseSchema ).append(".").append(tableName).toString();
    // This replaces the name built above, so on SQL Server the schema argument never reaches the
    // result.
    if (databaseType == BDatabaseTypeEnum.sqlServer)
     fullName = new StringBuffer().append( "[" ).append( databaseName ).append( "].[" ).append( SqlUtil.databaseSchema ).append( "].[" ).append( tableName ).append( "]" ).toString();

    return fullName;
  }
  
  /**
   * Drops the text up to and including the first dot, so "S.EVENTS" gives "EVENTS"; a name with no
   * dot, or one whose dot comes first, is returned whole.
   */
  static public String getTableName(String fullTableName)
  {
    int i = fullTableName.indexOf('.');
    
    if (i > 0) return fullTableName.substring(i+1);
    
    return fullTableName;
  } 

  /**
   * Maps a path to a table name: the first character is dropped, each '/' becomes '_' and each '_'
   * becomes "__", so "/a/b_c" gives "a_b__c".
   */
  static public String ordToTable(String name)
  {
    char[] nameA = name.toCharArray();
    // Twice the input length is enough even if every character is an underscore.
    char[] tableA = new char[nameA.length*2];
    char ch;
    int n = 0;
    // the leading '/' is skipped
    for(int i=1; i<nameA.length; i++)
    {
      ch = nameA[i];

      if (ch == '_')
      {
         tableA[n++] = '_'; // create '_' + '_'
         tableA[n++] = '_';
      }
      else
        if (ch == '/')
          tableA[n++] = '_';
        else
          tableA[n++] = ch;
    }
    
    return new String(tableA,0,n);
  }

  /**
   * Reverses ordToTable: a leading '/' is added, "__" becomes '_' and a single '_' becomes '/', so
   * "a_b__c" gives "/a/b_c".
   */
  static public String tableToOrd(String name)
  {
    char[] nameA = name.toCharArray();
    char[] ordA = new char[nameA.length + 1];
    char ch;
    int n = 0;
    ordA[n++] = '/';
    for(int i=0; i<nameA.length; i++)
    {
      ch = nameA[i];
      if (ch == '_')
      {
        // The second underscore of a pair is consumed here, so a pair maps to a single '_' rather
        // than to two slashes.
        if ( ((i+1) < nameA.length) && (nameA[i+1] == '_') )
        {
          ordA[n++] = '_';
          i++;
        }
        else
          ordA[n++] = '/';
      }
      else
        ordA[n++] = ch;
     }
    return new String(ordA,0,n);
  }

  /**
   * Reads the column at idx as a Timestamp and returns its milliseconds from ts.getTime(); the
   * column value is expected to be non-null.
   */
  static public long getTimestamp(ResultSet rs, int idx) throws SQLException
  {
    Timestamp ts = rs.getTimestamp( idx );
    long tsMillis = ts.getTime();
    if (( tsMillis % 1000 ) == 0)
      tsMillis += ts.getNanos() / 1000000;
    return ts.getTime();
  }

  /**
   * Only SQL Server and Oracle set a catalog and schema here; for any other type the current
   * values are kept.
   */
  public static void setDatabase()
  {
    if (databaseType == BDatabaseTypeEnum.sqlServer)
    {
      databaseCatalog = databaseName;
      databaseSchema  = "dbo";
    }

    if (databaseType == BDatabaseTypeEnum.oracle)
    {
      databaseCatalog = "USER_CATALOG";
      databaseSchema = databaseUser;
    }
  }

///////////////////////////////////////////////////////////////////////////
// Database -- Initialize
///////////////////////////////////////////////////////////////////////////

  public static void initDatabaseParameters(BDatabaseConfiguration _dbConfig, Connection c)
  {
    // The database type chosen here drives the branching in every other method.
    dbConfig = _dbConfig;
    databaseType = dbConfig.getDatabaseType();

    if (databaseType == BDatabaseTypeEnum.sqlServer)
    {
      databaseUser = dbConfig.getDatabaseUser();
      databasePass = dbConfig.getDatabasePassword().getString();
      databaseName = dbConfig.getDatabaseName();
      databaseRemote = false;
      // This is a reference comparison, so the database counts as remote whenever the configured
      // host is not the BLocalHost.INSTANCE object.
      if ((BHost)dbConfig.getHostAddress().get() != BLocalHost.INSTANCE) databaseRemote = true;

      // An empty name falls back to the station name and is written back to the configuration; the
      // file defaults below use this name, so this step must come first.
      if (databaseName.equals(""))
      {
        databaseName = Sys.getStation().getStationName();
        dbConfig.setString(BDatabaseConfiguration.sqlServerDatabaseName, databaseName, BDatabaseConfiguration.noDbDisconnect);
      }

      databaseDataFile = new File(dbConfig.getSqlServerDbDataFilename());

      // An empty data file path defaults to <stationHome>\MSSqlData\<dbName>_Data.mdf, and the log
      // file path below defaults the same way to _Log.ldf; both defaults are saved back to the
      // configuration.
      if (dbConfig.getSqlServerDbDataFilename().equals(""))
      {
        databaseDataFile = new File( new StringBuffer().append(Sys.getStationHome().getPath()).append("\\MSSqlData\\").append( databaseName ).append("_Data.mdf").toString() );
        dbConfig.setSqlServerDbDataFilename(databaseDataFile.getPath());
      }

      databaseLogFile = new File( dbConfig.getSqlServerDbLogFilename() );

      if (dbConfig.getSqlServerDbLogFilename().equals(""))
      {
        databaseLogFile = new File( new StringBuffer().append(Sys.getStationHome().getPath()).append("\\MSSqlData\\").append( databaseName ).append("_Log.ldf").toString() );
        dbConfig.setSqlServerDbLogFilename(databaseLogFile.getPath());
      }

      MSSqlServer.prepareSqlStatements(c); 
    }
    
    if (databaseType == BDatabaseTypeEnum.oracle)
    {
      databaseUser = dbConfig.getDatabaseUser();
      databasePass = dbConfig.getDatabasePassword().getString();
      databaseName = dbConfig.getDatabaseName();
      // For Oracle the schema is the user name, the same value setDatabase assigns.
      databaseSchema = databaseUser;

      Oracle.prepareSqlStatements(c);
      try
      {
        // A failure here is printed and does not stop initialization, so setDatabase still runs.
        Oracle.makeRefTable(c);
      }
      catch(Exception x)
      {
        x.printStackTrace();
      }
    }
    
    setDatabase();
  }

}// SqlUtil
