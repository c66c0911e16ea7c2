package com.tridium.lonIp.link;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.messages.LonIpMessage;

import java.net.InetAddress;

/**
 * LonIpAddress is where a LonWorks/IP packet goes: an IP address and UDP port, and through
 * next the further addresses the same packet goes to (a send list).
 */
public final class LonIpAddress
{
  public LonIpAddress(InetAddress inetAdr, int port)
  {
    this.inetAdr = inetAdr;
    this.port = port;
  }

  /** The member as this node reaches it: its segment address and unicast port. */
  public LonIpAddress(BChannelMember member, BIpLonNetworkConfig netCfg)
  {
    this(member.getSegmentIp(netCfg).getInetAddress(), member.getIpUcPort());
  }

  public static LonIpAddress make(InetAddress inetAdr, int port) { return new LonIpAddress(inetAdr, port); }

  /** Where the message came from. */
  public static LonIpAddress make(LonIpMessage msg) { return new LonIpAddress(msg.getSrcAddress(), msg.getSrcPort()); }

  /** This address alone, followed by the list next. */
  public LonIpAddress copy(LonIpAddress next)
  {
    // Only the address and port are copied; whatever followed this address is replaced by next.
    LonIpAddress a = new LonIpAddress(inetAdr, port);
    a.next = next;
    return a;
  }

  /** The list follows this address. */
  public void copyToNext(LonIpAddress list) { next = list; }

  public String toString() { return inetAdr.getHostAddress() + ':' + port; }

  public final InetAddress inetAdr;
  public final int port;
  /**
   * Null ends the list.
   */
  public LonIpAddress next;
}
