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
 * BSimpleTranslator is a translator for mapping SQL VARCHAR
 * columns to other baja BSimple types. This is the default
 * translator for most baja simple objects.
 */
public class BSimpleTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BSimpleTranslator(RdbmsDialect dialect, BValue value)
  {
    // The value passed here fixes the simple type used to decode rows in getResultSetValue.
    super(dialect, value);
  }

  ////////////////////////////////////////////////////////////////////
// BColumnTranslator Callbacks
////////////////////////////////////////////////////////////////////

  /**
   * Overriden method which returns "sqlVarchar".
   */
  public BSqlType getSqlType()
  {
    // Every simple is stored as its string encoding, so the column holds text.
    return BSqlType.sqlVarchar;
  }

  /**
   * Overriden method which calls {@link
   * BSimple#encodeToString encodeToString} to
   * convert the simple into a string before calling
   * {@link RdbmsPreparedStatement#setString
   * setString} on the passed in prepared statement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    try
    {
      // A value that is not a BSimple fails here with ClassCastException.
      ps.setString(index, ((BSimple)value).encodeToString());
    }
    catch (IOException e)
    {
      // The checked IOException is wrapped so callers need not declare it.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Overriden method which calls {@link
   * RdbmsResultSet#getString getString} and then
   * converts the result to the correct simple.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    try
    {
      String val = rs.getString (index);
      // SQL NULL is decoded as the empty string, so the value type must accept "" or decoding
      // throws.
      if (val == null)
      {
        val = "";
      }
      // Decoding goes through an instance of the declared value type, so it must be a BSimple.
      return (BSimple)((BSimple)getValueType().getInstance())
        .decodeFromString(val);
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSimpleTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
