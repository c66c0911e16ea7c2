package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BUuidTranslator translates between a BUuid and a SQL uuid column,
 * stored as bytes.
 */
public class BUuidTranslator
  extends BColumnTranslator
{

  public BUuidTranslator(RdbmsDialect dialect, BValue v)
  {
    super(dialect, v);
  }

  /**
   * All BUuidTranslators use sqlUuid as their SqlType.
   */
  public BSqlType getSqlType()
  {
    return BSqlType.sqlUuid;
  }

  /**
   * Set the uuid bytes as the value for the specified index
   * in the PreparedStatement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement rps, int index, BValue value, Context cx)
  {
    BUuid uuid = (BUuid)value;
    // The uuid goes to the column as its raw bytes, not as text.
    rps.setBytes(index, uuid.getBytes());

    // For debug purposes, store the string version of the uuid
    rps.setFieldDebugString(index, value.toString());

  }

  /**
   * Return the value for the specified index in the ResultSet,
   * made from the stored uuid bytes.
   */
  public BValue getResultSetValue(RdbmsResultSet rrs, int index, Context cx)
  {
    // The bytes read back are turned into a BUuid with BUuid.make, so the column must hold exactly
    // what setPreparedStatementValue wrote.
    return BUuid.make(rrs.getBytes(index));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUuidTranslator.class);
}
