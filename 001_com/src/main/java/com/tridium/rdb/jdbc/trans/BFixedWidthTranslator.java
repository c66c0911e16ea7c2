/*
 * Abstract base for translators that keep a BSimple as its string encoding in a character column.
 * The SQL type and both conversion methods are final, so subclasses supply only getColumnWidth.
 * Writing uses the value's encodeToString, and reading decodes the column string through an
 * instance of the value type recorded by BColumnTranslator.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.IOException;

import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BFixedWidthTranslator is the base class for translators that store data in a fixed-width column.
  *
  */
public abstract class BFixedWidthTranslator
  extends BColumnTranslator
{

  public BFixedWidthTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public abstract int getColumnWidth();

  public final BSqlType getSqlType()
  {
    return BSqlType.sqlChar;
  }

  public final void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx)
  {
    try
    {
      preparedStatement.setString(index, ((BSimple)value).encodeToString());
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public final BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx)
  {
    try
    {
      // getValueType().getInstance() supplies an instance of the stored type whose
      // decodeFromString parses the column text into a value; an IOException from text that will
      // not parse becomes a BajaRuntimeException.
      return (BSimple)((BSimple)getValueType().getInstance()).decodeFromString(resultSet.getString(index));
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFixedWidthTranslator.class);
}
