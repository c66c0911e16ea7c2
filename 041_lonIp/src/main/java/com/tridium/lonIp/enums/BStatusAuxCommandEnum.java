/*
 * Frozen enum of five auxiliary status commands with ordinals 0 to 4, each held as a shared
 * constant. The two factories map an ordinal or a tag back to those constants. There is no
 * range-checking wrapper, so lookups receive the raw value.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusAuxCommandEnum represents the different auxiliary status commands.
 */
public final class BStatusAuxCommandEnum
  extends BFrozenEnum
{
  /**
   * Ordinals are consecutive from 0 and match the order of the constants below.
   */
  public static final int STATUS_NO_CLEAR = 0;
  public static final int STATUS_WITH_CLEAR = 1; 
  public static final int REGISTRATION = 2; 
  public static final int MEMBERSHIP = 3;
  public static final int ROUTE = 4;
  
  public static final BStatusAuxCommandEnum StatusNoClear = new BStatusAuxCommandEnum(STATUS_NO_CLEAR);
  public static final BStatusAuxCommandEnum StatusWithClear = new BStatusAuxCommandEnum(STATUS_WITH_CLEAR);
  public static final BStatusAuxCommandEnum Registration = new BStatusAuxCommandEnum(REGISTRATION);
  public static final BStatusAuxCommandEnum Membership = new BStatusAuxCommandEnum(MEMBERSHIP);
  public static final BStatusAuxCommandEnum Route = new BStatusAuxCommandEnum(ROUTE);

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////  
  private BStatusAuxCommandEnum(int ordinal) { super(ordinal); }
  
  public static final BStatusAuxCommandEnum make(int ordinal)
  {
     // Uses the range of StatusNoClear as the lookup table for all five commands; ordinal 4, for
     // example, yields Route.
     return (BStatusAuxCommandEnum)StatusNoClear.getRange().get(ordinal, false);
  }
  
  public static final BStatusAuxCommandEnum make(String tag)
  {
     // Tag lookup goes through that same range.
     return (BStatusAuxCommandEnum)StatusNoClear.getRange().get(tag);
  } 
   
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public final Type getType() { return TYPE; }

  /**
   * TYPE is this class's own Type.
   */
  public static final Type TYPE = Sys.loadType(
      BStatusAuxCommandEnum.class);

}
