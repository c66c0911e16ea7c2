package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BLong;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLongTranslator is a translator for mapping SQL LONG
 * columns to the baja BLong type.
 */
public class BLongTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BLongTranslator(RdbmsDialect dialect, BValue value)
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
    // Must agree with setLong/getLong below, since the column is declared from this type.
    return BSqlType.sqlLong;
  }

  /**
   * Overriden method which converts the BLong to a
   * long and then calls {@link
   * RdbmsPreparedStatement#setLong setLong} on
   * the passed in prepared statement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    // A value that is not a BLong fails here with ClassCastException.
    ps.setLong(index, ((BLong)value).getLong());
  }

  /**
   * Override method which calls {@link
   * RdbmsResultSet#getLong getLong} and then converts
   * the result to a BLong.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    // JDBC getLong returns 0 for SQL NULL, so a null column reads back as BLong 0.
    return BLong.make(rs.getLong(index));
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BLongTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
