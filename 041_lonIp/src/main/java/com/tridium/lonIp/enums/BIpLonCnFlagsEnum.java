/*
 * Frozen enum of IP node connection-management flags in which each ordinal is a bit set: 1 means
 * all broadcasts, 2 means security, and 3 means both. Every combination has a shared constant, and
 * the factories return those constants instead of building new objects.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Flags for IP Node (associated with Connection Management)
 */
public final class BIpLonCnFlagsEnum
  extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int ALL_BROAD_CASTS = 1;
  public static final int SECURITY = 2;
  public static final int ALL_BROAD_CASTS_SECURITY = 3;

  public static final BIpLonCnFlagsEnum none = new BIpLonCnFlagsEnum(NONE);
  public static final BIpLonCnFlagsEnum AllBroadCasts = new BIpLonCnFlagsEnum(ALL_BROAD_CASTS);
  public static final BIpLonCnFlagsEnum Security = new BIpLonCnFlagsEnum(SECURITY);
  public static final BIpLonCnFlagsEnum AllBroadCasts_Security = new BIpLonCnFlagsEnum(ALL_BROAD_CASTS_SECURITY);

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  private BIpLonCnFlagsEnum(int ordinal) { super(ordinal); }

  /**
   * Looks up the shared instance through the range of the none constant, which covers all four
   * declared values.
   */
  public static final BIpLonCnFlagsEnum make(int ordinal)
  {
     return (BIpLonCnFlagsEnum)none.getRange().get(ordinal, false);
  }
  
  public static final BIpLonCnFlagsEnum make(String tag)
  {
     return (BIpLonCnFlagsEnum)none.getRange().get(tag);
  }  

  public static final BIpLonCnFlagsEnum makeValid(int ordinal)
  {
      // Masking with 3 drops bits outside the two flags, so the result is always 0 to 3 and names
      // a declared constant; for example 6 becomes 2, giving Security.
      return make( ordinal & (ALL_BROAD_CASTS_SECURITY) );
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /**
   * TYPE is this class's own Type.
   */
  public static final Type TYPE = Sys.loadType(BIpLonCnFlagsEnum.class);

}
