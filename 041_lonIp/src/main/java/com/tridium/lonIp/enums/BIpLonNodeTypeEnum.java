/*
 * Frozen enum naming the kind of IP LON device, with ordinals 0 to 4 running from uninitialized
 * through the router, channel node and proxy kinds. Unlike the flag enums beside it, these values
 * are plain choices rather than bits. For that reason makeValid bounds the ordinal with a
 * comparison instead of a mask.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Different types of IP LON devices
 */
public final class BIpLonNodeTypeEnum
  extends BFrozenEnum
{
  public static final int UNINITIALIZED      = 0; 
  public static final int NON_IP_TO_IP_ROUTER      = 1;
  public static final int IP_CHANNEL_NODE  = 2; 
  public static final int IP_CHANNEL_PROXY = 3;  
  public static final int IP_TO_IP_ROUTER       = 4;   
  
  public static final BIpLonNodeTypeEnum uninitialized      = new BIpLonNodeTypeEnum(UNINITIALIZED);
  public static final BIpLonNodeTypeEnum NonIpToIpRouter      = new BIpLonNodeTypeEnum(NON_IP_TO_IP_ROUTER);
  public static final BIpLonNodeTypeEnum IpChannelNode  = new BIpLonNodeTypeEnum(IP_CHANNEL_NODE);
  public static final BIpLonNodeTypeEnum IpChannelProxy = new BIpLonNodeTypeEnum(IP_CHANNEL_PROXY);
  public static final BIpLonNodeTypeEnum IpToIpRouter       = new BIpLonNodeTypeEnum(IP_TO_IP_ROUTER);

  
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  private BIpLonNodeTypeEnum(int ordinal) { super(ordinal); }

  public static final BIpLonNodeTypeEnum make(int ordinal)
  {
     // Looks up the shared constant through the range of uninitialized, with no bounds check here;
     // makeValid adds the upper bound.
     return (BIpLonNodeTypeEnum)uninitialized.getRange().get(ordinal, false);
  }

  public static final BIpLonNodeTypeEnum make(String tag)
  {
     return (BIpLonNodeTypeEnum)uninitialized.getRange().get(tag);
  }
  
  public static final BIpLonNodeTypeEnum makeValid(int ordinal)
  {
     // Any ordinal above 4, for example 9, falls back to uninitialized without reaching the range
     // lookup. Values 0 to 4 pass through to make, and only values above 4 are redirected.
     if (ordinal > IP_TO_IP_ROUTER) return uninitialized;
     else return make(ordinal);
  }  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /**
   * TYPE is this class's own Type.
   */
  public static final Type TYPE = Sys.loadType(BIpLonNodeTypeEnum.class);

}
