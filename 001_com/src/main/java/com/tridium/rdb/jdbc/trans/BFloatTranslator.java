package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BFloat;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFloatTranslator is a translator for mapping SQL FLOAT
 * columns to the baja BFloat type.
 */
public class BFloatTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BFloatTranslator(RdbmsDialect dialect, BValue value)
  {
    // The dialect and default value are passed up unchanged; this class keeps no state of its own.
    super(dialect, value);
  }

  ////////////////////////////////////////////////////////////////////
// BColumnTranslator Callbacks
////////////////////////////////////////////////////////////////////

  /**
   * Overriden method which returns "sqlFloat".
   */
  public BSqlType getSqlType()
  {
    // Must agree with the setFloat/getFloat calls below, since the column is declared from this
    // type.
    return BSqlType.sqlFloat;
  }

  /**
   * Overriden method which converts the
   * BFloat to a Java float and then calls {@link
   * RdbmsPreparedStatement#setFloat setFloat} on
   * the passed in prepared statement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    // A value that is not a BFloat fails here with ClassCastException rather than being converted.
    ps.setFloat(index, ((BFloat)value).getFloat());
  }

  /**
   * Overriden method which calls {@link
   * RdbmsResultSet#getFloat getFloat} and then
   * converts the result to a BFloat.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    // JDBC getFloat returns 0 for SQL NULL, so a null column reads back as BFloat 0.0.
    return BFloat.make(rs.getFloat (index));
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFloatTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
