/*
 * Frozen enum of IP network transport flags encoded as a bit set: 1 is UDP, 2 is TCP and 4 is
 * multicast. Each combined constant is the sum of its parts, so 7 means all three. Every value
 * from 0 to 7 has a shared constant, which the factories hand back by ordinal or by tag.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Flags for IP Networks
 */
public final class BIpLonIpFlagsEnum
  extends BFrozenEnum
{
  public static final int NONE      = 0; 
  public static final int UDP       = 1; 
  public static final int TCP       = 2; 
  public static final int UDP_TCP   = 3; 
  public static final int MULI_CAST = 4; 
  public static final int UDP_MULI_CAST = 5; 
  public static final int TCP_MULI_CAST = 6; 
  public static final int UDP_TCP_MULTI_CAST = 7;  
  
  public static final BIpLonIpFlagsEnum none      = new BIpLonIpFlagsEnum(NONE);
  public static final BIpLonIpFlagsEnum Udp       = new BIpLonIpFlagsEnum(UDP);
  public static final BIpLonIpFlagsEnum Tcp       = new BIpLonIpFlagsEnum(TCP);
  public static final BIpLonIpFlagsEnum Udp_Tcp   = new BIpLonIpFlagsEnum(UDP_TCP);
  public static final BIpLonIpFlagsEnum MuliCast  = new BIpLonIpFlagsEnum(MULI_CAST); 
  public static final BIpLonIpFlagsEnum Udp_MuliCast  = new BIpLonIpFlagsEnum(UDP_MULI_CAST); 
  public static final BIpLonIpFlagsEnum Tcp_MuliCast  = new BIpLonIpFlagsEnum(TCP_MULI_CAST);
  public static final BIpLonIpFlagsEnum Udp_Tcp_MultiCast  = new BIpLonIpFlagsEnum(UDP_TCP_MULTI_CAST);     
  
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  private BIpLonIpFlagsEnum(int ordinal) { super(ordinal); }

  /**
   * Resolves through the range of the none constant, which holds all eight declared values.
   */
  public static final BIpLonIpFlagsEnum make(int ordinal)
  {
     return (BIpLonIpFlagsEnum)none.getRange().get(ordinal, false);
  }
  
  public static final BIpLonIpFlagsEnum make(String tag)
  {
     return (BIpLonIpFlagsEnum)none.getRange().get(tag);
  }
  
  public static final BIpLonIpFlagsEnum makeValid(int ordinal)
  {
      // Masking with 7 keeps only the three transport bits, so any int maps into 0 to 7 and always
      // to a declared constant; for example 13 becomes 5, giving Udp_MuliCast.
      return make( ordinal & (UDP_TCP_MULTI_CAST) );
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /**
   * TYPE is this class's own Type.
   */
  public static final Type TYPE = Sys.loadType(BIpLonIpFlagsEnum.class);

}
