/*
 * Produces SQL text for one database dialect: date conversion, column type names, qualified table
 * names and codes for SQLException states. A date goes out through date2db, which shifts it by the
 * local Baja zone offset and wraps fmt's text in TO_DATE. It comes back as the TO_CHAR text built
 * by dateSelect, which db2date hands to char2date to parse and shift back. Both directions rely on
 * fmt and dbfmt describing the same month-day-year, 24-hour layout. No database name is kept, so
 * getDbName always returns null.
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
public class DBSpecificCloudscape extends DBSpecific{
//////////////////////////////////////////////////////////////////////////
//
//    instance fields
//
//////////////////////////////////////////////////////////////////////////
    SimpleDateFormat fmt = null;

    /**
     * Database-side mask, already quoted for splicing into SQL; it spells the same layout as fmt's
     * pattern, so text written by one side parses on the other.
     */
    String dbfmt = "'MM-DD-YYYY HH24:MI:SS'"; //for db 

//////////////////////////////////////////////////////////////////////////
//    constructor
//////////////////////////////////////////////////////////////////////////
public  DBSpecificCloudscape() {
    super();
    // Shared by date2db and char2date; a SimpleDateFormat formats and parses in the JVM default
    // zone, which is separate from the Baja zone used for the offset shift.
    fmt = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss");
}

    public String dateSelect(String col){
        StringBuffer sb = new StringBuffer(70);
        sb.append("TO_CHAR(");
        sb.append(col);
        sb.append(',');
        sb.append(dbfmt);
        sb.append(')');
        // For col "ts" the result is TO_CHAR(ts,'MM-DD-YYYY HH24:MI:SS'), a string that char2date
        // can parse with fmt.
        return sb.toString();
    }
    
    public String date2db(Date date){
        if (date != null){
            //---- adjust for time zone ------
            Calendar cal = Calendar.getInstance((TimeZone) BTimeZone.getLocal().tzSupport());
            cal.setTime(date);
            // Subtracts the zone offset (including any DST offset) of the local Baja time zone, so a
            // zone at +1h writes 14:00 local as 13:00; char2date adds it back.
            cal.add(Calendar.MILLISECOND,-(cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET)));
            // When the JVM default zone matches the Baja zone, fmt then writes the UTC wall time;
            // for example, 14:00:00 local in a +1h zone becomes 13:00:00 in the literal.
            date = cal.getTime();            
            // --------------------------------
            StringBuffer sb = new StringBuffer(40);
            sb.append("TO_DATE('");
            sb.append(fmt.format(date));
            sb.append("',");
            sb.append(dbfmt);
            sb.append(')');

            return sb.toString();
        }
        else{
            // Unquoted, so it stands in the SQL statement as the NULL keyword rather than as a
            // string.
            return "null";
        }
    }

    public Date char2date(String inStr){
        Date date = null;
        
        if (inStr != null){
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // match fmt, so bad input yields a null Date and the shift below is skipped.
            date = fmt.parse(inStr,new ParsePosition(0));
            if (date != null){
                //---- adjust for time zone: add back the offset date2db removed ------
                Calendar cal = Calendar.getInstance((TimeZone) BTimeZone.getLocal().tzSupport());
                cal.setTime(date);
                cal.add(Calendar.MILLISECOND,cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET));
                date = cal.getTime();
            }
        }
        return date;
    }
    
    public Date db2date(ResultSet rs, int position) throws SQLException{
          // A SQL NULL column gives a null string and so a null Date; the column is expected to
          // have been selected through dateSelect.
          return char2date(rs.getString(position));
    }
    
    public String nextval(String sequenceName){
        // For "seq" this yields select seq.nextval from DUAL.
        return new StringBuffer().append("select ")
                                 .append(sequenceName)
                                 .append(".nextval from DUAL").toString();
    }
    
    public String typeBoolean()
    {
        return "BOOLEAN"; 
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
        return "INTEGER";
    }
    
    public String typeInt64()
    {
        return "LONGINT";
    }
    
    public String typeReal32()
    {
        return "REAL";
    }
    
    public String typeReal64()
    {
        return "DOUBLE PRECISION";
    }
    
    public String typeVarchar (int size)
    {
        return new StringBuffer().append("VARCHAR(")
                                 .append(size).append(")").toString();
    }
    
    public String typeNumeric (int size, int precision)
    {
        return new StringBuffer().append("NUMERIC(")
                                 .append(size).append(",")
                                 .append(precision).append(")").toString();
    }
    
    public String typeLongBit()
    {
        return "LONG BINARY";
    }
    
    public String typeTimestamp()
    {
        return "TIMESTAMP";
    }
    
    public String getCreateSchema(String schemaName)
    {
        return new StringBuffer().append("CREATE SCHEMA ").append(schemaName).toString();
    }
    
    public void setDbName(String dbName)
    {
        // NOT SUPPORTED
    }
    
    public String getDbName()
    {
        // NOT SUPPORTED
        return null;
    }

    public String getFullTableName(String schemaName, String tableName)
    {
        if (schemaName == null)
        {
            return tableName;
        }
        else
        {
            // Only null is tested, so schema "app" with table "orders" gives app.orders, while an
            // empty schema gives .orders.
            return new StringBuffer().append(schemaName).append('.').append(tableName).toString();
        }
    }
    
    
    public String getDbTableName(Connection con, String schemaName, String tableName)
    {
        // The connection is not used; the name is formed from the arguments alone.
        return getFullTableName(schemaName, tableName);
    }
    
    public int getSQL_Error(SQLException sqle)
    {
      String sqlState = sqle.getSQLState();
      // Four states map to 955, and every other state, 42X01 included, maps to -1.
      if (sqlState.equals("X0X08"))
      {
        return 955; /* Tables exist */
      }
      else if (sqlState.equals("X0Y64"))
      {
        return 955; /* Indexes exist */
      }
      else if (sqlState.equals("42Y88"))
      {
        return 955; /* Constraints exist */
      }
      else if (sqlState.equals("X0Y32"))
      {
        return 955; /* Sequences */
      }
      else if (sqlState.equals("42X01"))
      {
        return -1;
      }
      else
      {
        return -1;
      }
    }
    
}  /* End class DBSpecificCloudscape */
