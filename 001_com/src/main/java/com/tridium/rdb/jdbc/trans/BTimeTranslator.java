package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeTranslator is used to translate BTime objects to
 * fixed width char(12) columns.
 */
public class BTimeTranslator
  extends BFixedWidthTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BTimeTranslator(RdbmsDialect dialect, BValue value)
  {
    // Storage comes from the fixed-width base; only the width is set here.
    super(dialect, value);
  }

  ////////////////////////////////////////////////////////////////////
// BFixedWidthTranslator Callbacks
////////////////////////////////////////////////////////////////////
  /**
   * Callback method which returns 12.
   */
  public int getColumnWidth()
  {
    // Declares a CHAR(12) column; encoded times must fit in 12 characters.
    return 12;
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTimeTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
