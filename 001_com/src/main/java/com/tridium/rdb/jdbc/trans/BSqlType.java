package com.tridium.rdb.jdbc.trans;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * This is an enumeration of SQL types.  
  *
  */
public final class 
  BSqlType
  extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /** SQL integer type. */
  public static final int SQL_INT        = 0;

  /** SQL long type aka big int. */
  public static final int SQL_LONG       = 1;

  /** SQL float type. */
  public static final int SQL_FLOAT      = 2;

  /** SQL double type. */
  public static final int SQL_DOUBLE     = 3;

  /** SQL boolean type. */
  public static final int SQL_BOOLEAN    = 4;

  /** SQL timestamp type. */
  public static final int SQL_TIMESTAMP  = 5;

  /** SQL fixed width character (CHAR) type. */
  public static final int SQL_CHAR       = 6;

  /** SQL variable character (VARCHAR) type. */
  public static final int SQL_VARCHAR    = 7;

  /** SQL n-var character (NVARCHAR) type. */
  public static final int SQL_NVARCHAR   = 8;

  /** Primary UUID type. */
  public static final int SQL_UUID	= 9;

  /** BLOB Type */
  public static final int SQL_BLOB = 10;

  /** DATE type */
  public static final int SQL_DATE = 11;

  /** SQL integer type. */
  public static final BSqlType sqlInt = new BSqlType( SQL_INT );

  /** SQL long type aka big int. */
  public static final BSqlType sqlLong = new BSqlType( SQL_LONG );

  /** SQL float type. */
  public static final BSqlType sqlFloat = new BSqlType( SQL_FLOAT );

  /** SQL double type. */
  public static final BSqlType sqlDouble = new BSqlType( SQL_DOUBLE );

  /** SQL boolean type. */
  public static final BSqlType sqlBoolean = new BSqlType( SQL_BOOLEAN );

  /** SQL timestamp type. */
  public static final BSqlType sqlTimestamp = new BSqlType( SQL_TIMESTAMP );

  /** SQL fixed width character (CHAR) type. */
  public static final BSqlType sqlChar = new BSqlType( SQL_CHAR );

  /** SQL variable character (VARCHAR) type. */
  public static final BSqlType sqlVarchar = new BSqlType( SQL_VARCHAR );

  /** SQL n-var character (NVARCHAR) type. */
  public static final BSqlType sqlNVarchar = new BSqlType( SQL_NVARCHAR );

  /** SQL Universally Unique Identifier (UUID) type. */
  public static final BSqlType sqlUuid = new BSqlType( SQL_UUID );

  /** SQL BLOB type. */
  public static final BSqlType sqlBlob = new BSqlType( SQL_BLOB );

  /** SQL DATE type. */
  public static final BSqlType sqlDate = new BSqlType( SQL_DATE );

  /** Default value. */
  public static final BSqlType DEFAULT = sqlInt;
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSqlType.class);

  ////////////////////////////////////////////////////////////////
  // BFrozenEnum Factory
  ////////////////////////////////////////////////////////////////

  public static BSqlType make(int ordinal)
  {
    // Passing false to get makes an unknown ordinal follow that call's non-strict handling.
    return (BSqlType)sqlInt.getRange().get(ordinal, false);
  }

  public static BSqlType make(String tag)
  {
    // Looking up by tag uses the same range as the ordinal factory.
    return (BSqlType)sqlInt.getRange().get(tag);
  }

  /**
   * Private so the constants above are the only instances; their ordinals 0 to 11 form the range.
   */
  private BSqlType(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
