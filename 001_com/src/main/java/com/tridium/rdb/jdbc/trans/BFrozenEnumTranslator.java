package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFrozenEnumTranslator is a translator for mapping SQL INT
 * columns to the baja BFrozenEnum type.
 */
public class BFrozenEnumTranslator
    extends BColumnTranslator
{

////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BFrozenEnumTranslator(RdbmsDialect dialect, BValue value)
  {
    // The value given here sets the enum type that getValueType returns when reading rows back.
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
    // Enums are stored by ordinal, so the column must be an integer type.
    return BSqlType.sqlInt;
  }

  /**
   * Overriden method which converts the FrozenEnum to an
   * int and then calls {@link
   * RdbmsPreparedStatement#setInt setInt} on the
   * passed in prepared statement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps,
                                        int index, 
                                        BValue value,
                                        Context cx)
  {
    // Only the ordinal is written, not the tag; reordering the enum range changes what stored rows
    // mean.
    ps.setInt(index, ((BFrozenEnum)value).getOrdinal());
  }

  /**
   * Override method which calls {@link
   * RdbmsResultSet#getInt getInt} and then converts
   * the ordinal to the matching enum value.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    // The range comes from the declared value type, so rows decode against that enum's range
    // rather than the stored one.
    BEnumRange range = ((BFrozenEnum)getValueType().getInstance()).getRange();
    // A SQL NULL reads as 0 and maps to ordinal 0; an ordinal outside the range is left to
    // range.get to handle.
    return range.get(rs.getInt(index));    
  }  
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFrozenEnumTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
