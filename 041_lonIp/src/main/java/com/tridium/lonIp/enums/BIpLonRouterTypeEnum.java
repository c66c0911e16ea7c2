/*
 * Frozen enum of the four router modes for non-IP to IP routers, numbered 0 to 3. The make
 * factories return the shared constants by ordinal or by tag, and makeValid folds any int into
 * that range.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Router Type for Non IP-IP Routers
 */
public final class BIpLonRouterTypeEnum
  extends BFrozenEnum
{
  public static final int CONFIGURED      = 0; 
  public static final int LEARNING      = 1;
  public static final int BRIDGE  = 2; 
  public static final int REPEATER = 3;  
  
  public static final BIpLonRouterTypeEnum Configured      = new BIpLonRouterTypeEnum(CONFIGURED);
  public static final BIpLonRouterTypeEnum Learning      = new BIpLonRouterTypeEnum(LEARNING);
  public static final BIpLonRouterTypeEnum Bridge  = new BIpLonRouterTypeEnum(BRIDGE);
  public static final BIpLonRouterTypeEnum Repeater = new BIpLonRouterTypeEnum(REPEATER);
  
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  private BIpLonRouterTypeEnum(int ordinal) { super(ordinal); }

  public static final BIpLonRouterTypeEnum make(int ordinal)
  {
     // The range of Configured serves as the lookup table for all four modes.
     return (BIpLonRouterTypeEnum)Configured.getRange().get(ordinal, false);
  }

  public static final BIpLonRouterTypeEnum make(String tag)
  {
     return (BIpLonRouterTypeEnum)Configured.getRange().get(tag);
  }  

  public static final BIpLonRouterTypeEnum makeValid(int ordinal)
  {
     // REPEATER's value 3 doubles as a two-bit mask that keeps only the low two bits, so the
     // result is always a declared mode; for example 5 becomes 1, giving Learning.
     return make( ordinal & REPEATER );
  }
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /**
   * TYPE is this class's own Type.
   */
  public static final Type TYPE = Sys.loadType(BIpLonRouterTypeEnum.class);

}
