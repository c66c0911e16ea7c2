/*
 * Declares the SQL dialect a subclass supplies for one database: date conversion to and from SQL
 * text and result sets, sequence next-value expressions, column type names and schema or table
 * naming. getSQL_Error reduces a SQLException to its vendor error code, which translateSQL_Error
 * returns unchanged, for comparison with the constants here.
 */
package com.tridium.eas.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

abstract public class DBSpecific
{
  abstract public String dateSelect( String select );
  abstract public String date2db( Date date );
  abstract public Date char2date( String date );
  abstract public Date db2date( ResultSet rs, int c ) throws SQLException;
  abstract public String nextval( String sequence );
  abstract public String typeBoolean();
  abstract public String typeInt8();
  abstract public String typeInt16();
  abstract public String typeInt32();
  abstract public String typeInt64();
  abstract public String typeReal32();
  abstract public String typeReal64();
  abstract public String typeVarchar( int len );
  abstract public String typeNumeric( int precision, int scale );
  abstract public String typeLongBit();
  abstract public String typeTimestamp();
  abstract public String getCreateSchema( String schema );
  abstract public void setDbName( String theName );
  abstract public String getDbName();
  abstract public String getFullTableName( String dbName, String tableName );
  abstract public String getDbTableName( Connection connection, String dbOwner, String tableName );

    public static final int SQL_ERR_OBJECT_ALREADY_EXISTS = 955;
    public static final int SQL_ERR_OTHER = -1;

    public int getSQL_Error( SQLException x )
    {
        return translateSQL_Error( x.getErrorCode() );
    }

    /**
     * Identity mapping: the vendor code comes back as is, so matching
     * SQL_ERR_OBJECT_ALREADY_EXISTS relies on the driver reporting that exact number.
     */
    private int translateSQL_Error( int SQLNumberError )
    {
        int eas_sql_error = SQLNumberError;
        return eas_sql_error;
    }
}
