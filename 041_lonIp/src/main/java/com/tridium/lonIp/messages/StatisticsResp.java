/*
 * Carries a statistics response of type 112 as a fixed sequence of 32-bit counters around one
 * date-time. fromInputStream fills the Statistics object held here. The constructor that takes one
 * stores that reference, so parsing writes into the caller's object. On output, the time since
 * reset and the two UDP per-second averages are computed at send time rather than taken from
 * stored fields.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.Statistics;
import com.tridium.lonIp.datatypes.BDateTime;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class StatisticsResp
  extends LonIpMessage
{

  public StatisticsResp()
  {
    stats = new Statistics();
    packetType = 112;
  }

  public StatisticsResp( Statistics stats )
  {
    this.stats = stats;
    packetType = 112;
  }

  public void fromInputStream( LonInputStream is )
    throws LonException
  {
    stats.TimeSinceCounterReset = readStat( is );
    stats.TimeOfLastCounterReset = BDateTime.fromInputStream( is );
    stats.NumberOfChannelMembers = readStat( is );
    stats.NumberOfMembersSentTo = readStat( is );
    stats.LonPacketsRcvdFromLonChan = readStat( is );
    stats.LonPacketsRcvdAndDiscarded = readStat( is );
    stats.LonTotalBytesReceived = readStat( is );
    stats.LonPacktsSentOnLonChan = readStat( is );
    stats.LonTotalBytesSent = readStat( is );
    stats.LonPacketsSentToIpChan = readStat( is );
    stats.LonBytesSentToIpChan = readStat( is );
    stats.LonPacketsFromIpChan = readStat( is );
    stats.LonBytesFromIpChan = readStat( is );
    stats.IPPacketsWithLonToIpChan = readStat( is );
    stats.IPPacketsWithLonFromIp = readStat( is );
    stats.AverageAggregateToIpChan = readStat( is );
    stats.AverageAggregateFromIp = readStat( is );
    stats.NumOfUDPPacketsSent = readStat( is );
    stats.NumOfTCPPacketsSent = readStat( is );
    stats.NumOfMcastPacketsSent = readStat( is );
    stats.StaleIpDropped = readStat( is );
    stats.TCPConnectionFailures = readStat( is );
    stats.TCPHostFailures = readStat( is );
    stats.RouterConfigMsgSent = readStat( is );
    stats.RouterConfigMsgRcvd = readStat( is );
    stats.ConfigurationChanges = readStat( is );
    stats.AverageUdpPerSecSent = readStat( is );
    stats.AverageUdpPerSecRcvd = readStat( is );
    stats.AverageTcpPerSecSent = readStat( is );
    stats.AverageTcpPerSecRcvd = readStat( is );
  }

  public void toOutputStream( LonOutputStream os )
  {
    // Seconds from the last counter reset to now; this replaces the stored TimeSinceCounterReset
    // and feeds the averages below.
    long timeSinceReset = BDateTime.make().getSeconds() - (stats.TimeOfLastCounterReset.getSeconds());
    writeStat( os, timeSinceReset );
    stats.TimeOfLastCounterReset.toOutputStream( os );
    writeStat( os, stats.NumberOfChannelMembers );
    writeStat( os, stats.NumberOfMembersSentTo );
    writeStat( os, stats.LonPacketsRcvdFromLonChan );
    writeStat( os, stats.LonPacketsRcvdAndDiscarded );
    writeStat( os, stats.LonTotalBytesReceived );
    writeStat( os, stats.LonPacktsSentOnLonChan );
    writeStat( os, stats.LonTotalBytesSent );
    writeStat( os, stats.LonPacketsSentToIpChan );
    writeStat( os, stats.LonBytesSentToIpChan );
    writeStat( os, stats.LonPacketsFromIpChan );
    writeStat( os, stats.LonBytesFromIpChan );
    writeStat( os, stats.IPPacketsWithLonToIpChan );
    writeStat( os, stats.IPPacketsWithLonFromIp );
    writeStat( os, stats.AverageAggregateToIpChan );
    writeStat( os, stats.AverageAggregateFromIp );
    writeStat( os, stats.NumOfUDPPacketsSent );
    writeStat( os, stats.NumOfTCPPacketsSent );
    writeStat( os, stats.NumOfMcastPacketsSent );
    writeStat( os, stats.StaleIpDropped );
    writeStat( os, stats.TCPConnectionFailures );
    writeStat( os, stats.TCPHostFailures );
    writeStat( os, stats.RouterConfigMsgSent );
    writeStat( os, stats.RouterConfigMsgRcvd );
    writeStat( os, stats.ConfigurationChanges );
    // Packets divided by elapsed seconds, using integer division: 600 packets over 300 seconds
    // writes 2. A non-positive elapsed time writes 0 instead of dividing.
    writeStat( os, timeSinceReset > 0 ? stats.NumOfUDPPacketsSent / timeSinceReset : 0 );
    writeStat( os, timeSinceReset > 0 ? stats.NumOfUDPPacketsRcvd / timeSinceReset : 0 );
    writeStat( os, stats.AverageTcpPerSecSent );
    writeStat( os, stats.AverageTcpPerSecRcvd );
  }

  /**
   * Maps the two top 32-bit values to markers: 0xFFFFFFFF becomes -1 and 0xFFFFFFFE becomes -2.
   * Any other value is returned as a non-negative long.
   */
  long readStat( LonInputStream is )
  {
    long val = is.readUnsigned32();
    if( val == 0xffffffffL )
      val = -1;
    else if( val == 0xfffffffeL )
      val = -2;
    return val;
  }

  /**
   * -1 goes out as 0xFFFFFFFF. Anything above 0xFFFFFFFD is capped at 0xFFFFFFFE, so 5000000000 is
   * sent as 0xFFFFFFFE and never matches the -1 marker. Other values are written as they are.
   */
  void writeStat( LonOutputStream os, long val )
  {
    if( val == -1 )
      os.writeUnsigned32( 0xffffffffL );
    else if( val > 0xfffffffdL )
      os.writeUnsigned32( 0xfffffffeL );      
    else
      os.writeUnsigned32( val );
  }

  public Statistics stats;
}
