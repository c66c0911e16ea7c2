/*
 * Stores BTimeZone values in SQL VARCHAR columns as the zone's id string. Writing puts getId()
 * into the prepared statement with setString. Reading takes the column's string and looks the zone
 * up with BTimeZone.getTimeZone.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BTimeZoneTranslator is used to translate BTimeZone objects to
 * Varchar column.
 *
 */
public class BTimeZoneTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BTimeZoneTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  ////////////////////////////////////////////////////////////////////
// BColumnTranslator Callbacks
////////////////////////////////////////////////////////////////////
  public BSqlType getSqlType()
  {
    // VARCHAR is used because only the id text is stored, not the zone's rules.
    return BSqlType.sqlVarchar;
  }
   
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    // The cast requires a BTimeZone; any other BValue throws ClassCastException.
    ps.setString(index, ((BTimeZone)value).getId());
  }

  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    // The column text is passed on unchanged, so a zone comes back only if this lookup accepts the
    // id that getId wrote.
    return BTimeZone.getTimeZone(rs.getString(index));
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTimeZoneTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
