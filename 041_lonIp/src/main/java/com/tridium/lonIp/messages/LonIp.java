package com.tridium.lonIp.messages;

import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;

/**
 * LonIp holds what the LonWorks/IP channel code shares: how the station's own node describes
 * itself to the channel (its registration and routing messages, its channel member).
 */
public interface LonIp
{
  /** The station's node talks UDP. */
  public static final BIpLonIpFlagsEnum STATION_IP_FLAG = BIpLonIpFlagsEnum.Udp;

  /** It routes by configured tables. */
  public static final BIpLonRouterTypeEnum STATION_ROUTER_TYPE = BIpLonRouterTypeEnum.Configured;

  /** It asks for no broadcasts or security. */
  public static final BIpLonCnFlagsEnum STATION_FLAG = BIpLonCnFlagsEnum.none;

  /** It joins its LonWorks side to the IP channel. */
  public static final BIpLonNodeTypeEnum STATION_NODE_TYPE = BIpLonNodeTypeEnum.NonIpToIpRouter;
}
