/*
 * Produces SQL Server text for dates, column types and table names, plus codes for a few
 * SQLException states. Outgoing dates are shifted by the local Baja zone offset and wrapped in
 * CONVERT style 110 by date2db. dateSelect reads a column back as CONVERT text in the same
 * month-day-year, 24-hour layout as fmt, and db2date hands that text to char2date to parse and
 * shift back. dbName, set through setDbName, decides whether getFullTableName puts a bracketed
 * database name ahead of [dbo].
 */
package com.tridium.eas.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;

/**
 *  some utilities for using with common db functions
 */
public class DBSpecificSQLServer extends DBSpecific{
//////////////////////////////////////////////////////////////////////////
//
//    instance fields
//
//////////////////////////////////////////////////////////////////////////
    SimpleDateFormat fmt = null;

    /**
     * Kept matching fmt; an Oracle-style mask not used by the SQL Server functions here.
     */
    String dbfmt = "'MM-DD-YYYY HH24:MI:SS'"; //for db 

    /**
     * An empty or blank value counts as unset in getFullTableName.
     */
    private String dbName = null;

//////////////////////////////////////////////////////////////////////////
//    constructor
//////////////////////////////////////////////////////////////////////////
public  DBSpecificSQLServer() {
    super();
    // The pattern matches the text dateSelect builds, so char2date can parse it; it works in the
    // JVM default zone.
    fmt = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss");
}

    public String dateSelect(String col){
        StringBuffer sb = new StringBuffer(70);
        sb.append("CONVERT(VARCHAR(10),");
        sb.append(col);
        sb.append(",110)+' '+CONVERT(VARCHAR(8),");
        sb.append(col);
        sb.append(",108)");
        // For col "ts" the result is CONVERT(VARCHAR(10),ts,110)+' '+CONVERT(VARCHAR(8),ts,108).
        // Style 110 gives mm-dd-yyyy and style 108 gives hh:mi:ss, and the two are joined by a
        // space to match fmt.
        return sb.toString();
    }
    
    /**
     * Builds CONVERT text with the zone offset removed, or unquoted null.
     */
    public String date2db(Date date){
        if (date != null){
            //---- adjust for time zone ------
            Calendar cal = Calendar.getInstance((TimeZone) BTimeZone.getLocal().tzSupport());
            cal.setTime(date);
            // Both the standard and any daylight saving offset are removed.
            cal.add(Calendar.MILLISECOND,-(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
            // With the JVM zone equal to the Baja zone at +1h, 14:00:00 local is written as
            // 13:00:00.
            date = cal.getTime();            
            // --------------------------------
            StringBuffer sb = new StringBuffer(40);
            sb.append("CONVERT(DATETIME,'");
            sb.append(fmt.format(date));
            sb.append("',110");
            sb.append(')');

            // The result has the form CONVERT(DATETIME,'MM-dd-yyyy HH:mm:ss',110), filled with the
            // shifted time.
            return sb.toString();
        }
        else{
            return "null";
        }
    }

    public Date char2date(String inStr){
        Date date = null;
        
        if (inStr != null){
            // Text that does not match fmt makes parse return null, which skips the shift.
            date = fmt.parse(inStr,new ParsePosition(0));
            if (date != null){
                //---- adjust for time zone: add back the offset date2db removed ------
                Calendar cal = Calendar.getInstance((TimeZone) BTimeZone.getLocal().tzSupport());
                cal.setTime(date);
                cal.add(Calendar.MILLISECOND,cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
                date = cal.getTime();
            }
        }
        return date;
    }
    
    public Date db2date(ResultSet rs, int position) throws SQLException{
          // A NULL column yields a null Date.
          return char2date(rs.getString(position));
    }
    
    public String nextval(String sequenceName){
        return new StringBuffer().append("select ")
                                 .append(sequenceName)
                                 .append(".nextval from DUAL").toString();
    }
    
    public String typeBoolean()
    {
        // BIT holds 0 or 1 in place of a boolean.
        return "BIT"; //"BOOLEAN"; NOT SUPPORTED IN SQLServer
    }
    
    public String typeInt8()
    {
        return "TINYINT";
    }
    
    public String typeInt16()
    {
        return "SMALLINT";
    }
    
    public String typeInt32()
    {
        return "INT";
    }
    
    public String typeInt64()
    {
        return "BIGINT";
    }
    
    public String typeReal32()
    {
        return "REAL";
    }
    
    public String typeReal64()
    {
        return "FLOAT";
    }
    
    public String typeVarchar (int size)
    {
        return new StringBuffer().append("VARCHAR(")
                                 .append(size).append(")").toString();
    }
    
    public String typeNumeric (int size, int precision)
    {
        // Always throws, whatever the arguments, so callers must not request a numeric type from
        // this class.
        throw new IllegalArgumentException("typeNumeric not supported");
    }
    
    public String typeLongBit()
    {
        return "IMAGE";
    }
    
    public String typeTimestamp()
    {
        return "DATETIME";
    }
    
    public String getCreateSchema(String schemaName)
    {
        //------------------------------------------------------------------
        //  No support for schema in SQL Server.
        //------------------------------------------------------------------
        return null;
    }
    
    public void setDbName(String dbName)
    {
        // Stored as given; getFullTableName decides how a null or blank value is treated.
        this.dbName = dbName;
    }
    
    public String getDbName()
    {
        return dbName;
    }

    public String getFullTableName(String schemaName, String tableName)
    {
        //  Prefix with the database name when one is set, otherwise with [dbo] only.
        if (dbName == null || dbName.trim().length() == 0)
        {
            return new StringBuffer().append("[dbo].").append(tableName).toString();
        }
        else
        {
            // schemaName is not used. With dbName "plant" and table "orders" this yields
            // [plant].[dbo].orders, with no brackets around the table name.
            return new StringBuffer().append("[").append(dbName).append("].[dbo].").append(tableName).toString();
        }
    }
    
    public String getDbTableName(Connection con, String schemaName, String tableName)
    {
        // The connection is not used.
        return getFullTableName(schemaName, tableName);
    }
    
    public int getSQL_Error(SQLException sqle)
    {
      String sqlState = sqle.getSQLState();
      // Three states map to 955, and every other state maps to -1.
      if (sqlState.equals("42S01"))
      {
        return 955; /* Tables exist */
      }
      else if (sqlState.equals("42S11"))
      {
        return 955; /* Index exist */
      }
      else if (sqlState.equals("42S21"))
      {
        return 955; /* Column exists */
      }
      else
      {
        return -1;
      }
    }    
    
}  /* End class DBSpecificSQLServer */
