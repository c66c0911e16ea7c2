/*
 * Defines a frozen Baja enum of two database kinds, SQL Server and Oracle, each built from its int
 * tag and held as a constant, with lookups by ordinal or by tag name.
 */
package com.tridium.eas.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  *  The Database Type Enum lists the supported database types.
  */
public final class BDatabaseTypeEnum
      extends BFrozenEnum 
{

  private BDatabaseTypeEnum(int tag)
  {
    super(tag);
  }

  public static final int SQL_SERVER = 0;
  public static final int ORACLE = 1;

  public static final BDatabaseTypeEnum sqlServer = new BDatabaseTypeEnum(SQL_SERVER);
  public static final BDatabaseTypeEnum oracle = new BDatabaseTypeEnum(ORACLE);

  public static final Type TYPE = Sys.loadType(BDatabaseTypeEnum.class);

  public Type getType() { return TYPE; }
  
  /**
   * The sqlServer constant only serves as the way into the range that every instance of this enum
   * shares.
   */
  public static BDatabaseTypeEnum make(int ordinal)
  {
    return (BDatabaseTypeEnum)sqlServer.getRange().get(ordinal,false);
  }

  public static BDatabaseTypeEnum make(String tag)
  {
    return (BDatabaseTypeEnum)sqlServer.getRange().get(tag);
  }

}
