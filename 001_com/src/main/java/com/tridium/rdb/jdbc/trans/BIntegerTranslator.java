package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIntegerTranslator is a translator for mapping SQL INT
 * columns to the baja BInteger type.
 */
public class BIntegerTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BIntegerTranslator(RdbmsDialect dialect, BValue value)
  {
    // The dialect and default value are passed up unchanged to the base translator.
    super(dialect, value);
  }

  ////////////////////////////////////////////////////////////////////
// BColumnTranslator Callbacks
////////////////////////////////////////////////////////////////////
  /**
   * Overriden method which returns "sqlInt".
   */
  public BSqlType getSqlType()
  {
    // Must agree with setInt/getInt below, since the column is declared from this type.
    return BSqlType.sqlInt;
  }

  /**
   * Overriden method which converts the BInteger
   * to an int and then calls {@link
   * RdbmsPreparedStatement#setInt setInt} on the
   * passed in prepared statement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    // A value that is not a BInteger fails here with ClassCastException.
    ps.setInt(index, ((BInteger)value).getInt());
  }

  /**
   * Override method which calls {@link
   * RdbmsResultSet#getInt getInt} and then converts
   * the result to a BInteger.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    // JDBC getInt returns 0 for SQL NULL, so a null column reads back as BInteger 0.
    return BInteger.make(rs.getInt(index));
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BIntegerTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
