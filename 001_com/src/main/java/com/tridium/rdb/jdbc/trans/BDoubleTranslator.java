/*
 * Maps BDouble values to a SQL double column by passing the primitive double straight through on
 * write and on read, with no dialect-specific branch.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BDouble;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BDoubleTranslator supports BDouble BValues stored in a column.
  *
  */
public class BDoubleTranslator
  extends BColumnTranslator
{
  public BDoubleTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlDouble;
  }

  public void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx)
  {
    double doub = ((BDouble)value).getDouble();
    // Unlike the boolean and date translators, no dialect flag is consulted; the double is bound
    // exactly as held.
    preparedStatement.setDouble(index, doub);
  }

  public BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx)
  {
    double doub = resultSet.getDouble(index);
    return BDouble.make(doub);
  }

////////////////////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDoubleTranslator.class);

}
