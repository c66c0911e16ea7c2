package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRelTimeTranslator is a translator for mapping SQL LONG
 * columns to the baja BRelTime type.
 */
public class BRelTimeTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BRelTimeTranslator(RdbmsDialect dialect, BValue value)
  {
    // The dialect and default value are passed up unchanged to the base translator.
    super(dialect, value);
  }

  ////////////////////////////////////////////////////////////////////
// BColumnTranslator Callbacks
////////////////////////////////////////////////////////////////////
  /**
   * Overriden method which returns "sqlLong".
   */
  public BSqlType getSqlType()
  {
    // Durations are stored as whole milliseconds in a long column.
    return BSqlType.sqlLong;
  }

  /**
   * Overriden method which converts the BRelTime
   * to milliseconds and then calls {@link
   * RdbmsPreparedStatement#setLong setLong} on the
   * passed in prepared statement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    // Example: a 1.5 second BRelTime is written as 1500.
    ps.setLong(index, ((BRelTime)value).getMillis());
  }

  /**
   * Overridden method which calls {@link
   * RdbmsResultSet#getLong getLong} and then
   * converts the result to a BRelTime.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    // JDBC getLong returns 0 for SQL NULL, so a null column reads back as a zero duration.
    return BRelTime.make(rs.getLong(index));
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRelTimeTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
