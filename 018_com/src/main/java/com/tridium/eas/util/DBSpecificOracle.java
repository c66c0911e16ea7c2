/*
 * Produces Oracle-style SQL text for dates, column types and table names. Outgoing dates pass
 * through date2db, which shifts them by the local Baja zone offset and wraps fmt's text in
 * TO_DATE. Incoming dates are selected as TO_CHAR text from dateSelect, and db2date passes that
 * text to char2date to parse and shift back. Integer and real types map to NUMBER precisions.
 * Table names are resolved through the Oracle class with a live connection, which may create a
 * missing name before looking it up again.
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
public class DBSpecificOracle extends DBSpecific{
//////////////////////////////////////////////////////////////////////////
//
//    instance fields
//
//////////////////////////////////////////////////////////////////////////
    SimpleDateFormat fmt = null;

    /**
     * Same layout as fmt's pattern, quoted for direct use as the second argument of TO_CHAR and
     * TO_DATE.
     */
    String dbfmt = "'MM-DD-YYYY HH24:MI:SS'"; //for db 

    private String schemaName = null;
    /**
     * Filled only by setDbName and returned by getDbName.
     */
    private String dbName = null;
    
    
//////////////////////////////////////////////////////////////////////////
//    constructor
//////////////////////////////////////////////////////////////////////////
public  DBSpecificOracle() {
    super();
    // The pattern must stay in step with dbfmt; it formats and parses in the JVM default zone.
    fmt = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss");
}

    public String dateSelect(String col){
        StringBuffer sb = new StringBuffer(70);
        sb.append("TO_CHAR(");
        sb.append(col);
        sb.append(',');
        sb.append(dbfmt);
        sb.append(')');
        // For col "ts" this gives TO_CHAR(ts,'MM-DD-YYYY HH24:MI:SS').
        return sb.toString();
    }
    
    public String date2db(Date date){
        if (date != null){
            //---- adjust for time zone ------
            Calendar cal = Calendar.getInstance((TimeZone) BTimeZone.getLocal().tzSupport());
            cal.setTime(date);
            // Removes both ZONE_OFFSET and DST_OFFSET from the local time; char2date adds it back.
            cal.add(Calendar.MILLISECOND,-(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
            date = cal.getTime();            
            // --------------------------------
            StringBuffer sb = new StringBuffer(40);
            sb.append("TO_DATE('");
            // With the JVM default zone equal to the Baja zone at +1h, an instant shown as
            // 14:00:00 local is written as 13:00:00.
            sb.append(fmt.format(date));
            sb.append("',");
            sb.append(dbfmt);
            sb.append(')');

            return sb.toString();
        }
        else{
            // Unquoted, so it reads as SQL NULL.
            return "null";
        }
    }

    public Date char2date(String inStr){
        Date date = null;
        
        if (inStr != null){
            // A non-matching string makes parse return null, and the shift below is then skipped.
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
          // A NULL column gives a null string and hence a null Date.
          return char2date(rs.getString(position));
    }
    
    public String nextval(String sequenceName){
        return new StringBuffer().append("select ")
                                 .append(sequenceName)
                                 .append(".nextval from DUAL").toString();
    }
    
    public String typeBoolean()
    {
        return "NUMBER(1)"; //"BOOLEAN"; NOT SUPPORTED IN Oracle
    }
    
    public String typeInt8()
    {
        // Three digits hold the 8-bit range of -128 to 127.
        return "NUMBER(3)"; //"TINYINT"; NOT SUPPORTED IN Oracle
    }
    
    public String typeInt16()
    {
        // Five digits cover the 16-bit range of -32768 to 32767.
        return "NUMBER(5)";
    }
    
    public String typeInt32()
    {
        // Ten digits cover 2147483647, the largest 32-bit value.
        return "NUMBER(10)";
    }
    
    public String typeInt64()
    {
        // Twenty digits cover the 19-digit range of a 64-bit value.
        return "NUMBER(20)"; //"BIGINT"; NOT SUPPORTED IN Oracle
    }
    
    public String typeReal32()
    {
        // Ten digits before the decimal point and ten after it.
        return "NUMBER(20,10)";
    }
    
    public String typeReal64()
    {
        // Nineteen digits before the decimal point and nineteen after it.
        return "NUMBER(38,19)";
    }
    
    public String typeVarchar (int size)
    {
        return new StringBuffer().append("VARCHAR2(")
                                 .append(size).append(")").toString();
    }
    
    public String typeNumeric (int size, int precision)
    {
        return new StringBuffer().append("NUMBER(")
                                 .append(size).append(",")
                                 .append(precision).append(")").toString();
    }
    
    public String typeLongBit()
    {
        return "LONG RAW";
    }
    
    public String typeTimestamp()
    {
        return "DATE"; //"DATETIME"; NOT SUPPORTED IN Oracle
    }
    
    public String getCreateSchema(String schemaName)
    {
        //------------------------------------------------------------------
        //  No support for schema in Oracle.
        //------------------------------------------------------------------
        return null;
    }
    
    public void setDbName(String dbName)
    {
        // Stores SqlUtil.databaseName; the argument itself is not read.
        this.dbName = SqlUtil.databaseName; 
    }
    
    public String getDbName()
    {
        return dbName;
    }

    public String getFullTableName(String schemaName, String tableName)
    {
        // schemaName is ignored; the result depends on Oracle.getFullName alone.
        return Oracle.getFullName(tableName);
    }    
    
    public String getDbTableName(Connection con, String schemaName, String tableName)
    {
        String dbTableName = null;
        
        try
        {
            dbTableName = Oracle.getOracleTableName(con, tableName);
            if (dbTableName == null)
            {
                // Reached when the first lookup finds nothing. After a successful make, the lookup
                // runs again, and if it still finds nothing, null is returned.
                if (Oracle.makeOracleTableName(con, tableName))
                {
                    dbTableName = Oracle.getOracleTableName(con, tableName);
                }
                else
                {
                    System.out.println("Cannot create table " + tableName);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is printed, and the method returns whatever name had been found so
            // far, possibly null.
            e.printStackTrace();
        }

        return dbTableName;
    }    
    
}  /* end class DBSpecificOracle */
