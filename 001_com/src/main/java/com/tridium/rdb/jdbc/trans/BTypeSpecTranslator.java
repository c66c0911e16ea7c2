package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BTypeSpecTranslator maps a BTypeSpec to a SQL VARCHAR column.
 * The TypeSpec value is stored as a String.
 */
public class BTypeSpecTranslator
  extends BColumnTranslator
{

  public BTypeSpecTranslator(RdbmsDialect dialect, BValue v)
  {
    super(dialect, v);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlVarchar;
  }

  /**
   * This method is overwritten to convert the BTypeSpec to a String
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement rps, int index, BValue value, Context cx)
  {
    BTypeSpec spec = (BTypeSpec)value;
    // The spec is written with a null context, so the stored text does not vary with the caller's
    // context and reads back through BTypeSpec.make.
    rps.setString(index, spec.toString(null));
  }

  /**
   * This method is overwritten to convert the String to a BTypeSpec.
   */
  public BValue getResultSetValue(RdbmsResultSet rrs, int index, Context cx)
  {
    // The column text is parsed back with BTypeSpec.make, so it must be in the form
    // setPreparedStatementValue writes.
    return BTypeSpec.make(rrs.getString(index));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpecTranslator.class);
}
