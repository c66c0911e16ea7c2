/*
 * Keeps the message counters for one IP-852 channel. The constructor runs initialize, which sets
 * the counters that this class maintains to 0 and the rest to -1. After that, sentMsg and
 * receivedMsg bump the maintained counters according to whether each message is a data message.
 * updateGlobalStats refreshes the member count from a channel, and toString writes out every
 * counter that is not -1. Instances hold no locks, so callers that update from several threads
 * must coordinate themselves.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.messages.LonIpMessage;

import java.net.InetAddress;

import javax.baja.sys.BRelTime;

/**
 * Statistics holds message counters for an IP-852 channel.
 * A value of -1 marks a counter that is not maintained.
 */
public class Statistics {


  /**
   * increments sent message counts
   * @param msg Message that has beeen sent
   * @param addr Address the message was sent to
   * @param numBytes Size of the sent message in bytes
   */

  public void sentMsg(LonIpMessage msg, InetAddress addr, int numBytes){
         // Every sent message adds one UDP packet, whether it carries LON data or router
         // configuration; the addr argument is not read.
         NumOfUDPPacketsSent++;
         // Data messages feed three counters at once: packets, bytes and IP packets toward the
         // channel. numBytes is added to the byte total, so three 20-byte sends raise
         // LonBytesSentToIpChan by 60.
         if (msg.isDataMessage()) {
           LonPacketsSentToIpChan++;
           LonBytesSentToIpChan += numBytes;
           IPPacketsWithLonToIpChan++;
         }else {
           // Any message that is not a data message is counted as a router configuration message.
           RouterConfigMsgSent++;
         }
  }

  /**
   * Updates the received message variables
   * @param msg Message that has been received
   * @param addr Address the message was received from
   * @param numBytes Size of the received message in bytes
   */
  public void receivedMsg(LonIpMessage msg, InetAddress addr, int numBytes){
         // Receiving mirrors sentMsg: one UDP packet per message, then a split between data
         // counters and router configuration counters.
         NumOfUDPPacketsRcvd++;
         if (msg.isDataMessage()) {
           LonPacketsFromIpChan++;
           LonBytesFromIpChan += numBytes;
           IPPacketsWithLonFromIp++;
         }else {
           RouterConfigMsgRcvd++;
         }
  }

  /**
   * Overwrites the member count with the current length of the channel's member array. Until this
   * is first called the count stays -1, so toString leaves it out.
   */
  public void updateGlobalStats(BIpChannel channel) {
    NumberOfChannelMembers = channel.getMemberTable().getChannelMembers().length;
  }



  /** Lists the maintained counters as comma separated name,value pairs */
  public String toString()
  {
    // The first two pairs are always written and every other counter only when it is not -1, so a
    // fresh instance gives pairs such as ",LonPacketsSentToIpChan,0" only for the counters that
    // initialize zeroed.
    StringBuffer sb = new StringBuffer();
    // The stored value is multiplied by 1000 before it is formatted as a relative time.
    sb.append("TimeSinceCounterReset").append(',').append(BRelTime.toString(TimeSinceCounterReset * 1000));
    sb.append(",TimeOfLastCounterReset").append(',').append(TimeOfLastCounterReset.toString());
    // Each guard below follows the same rule: -1 means not maintained, so that name,value pair is
    // skipped entirely rather than printed as -1.
    if (NumberOfChannelMembers != -1)
      sb.append(",NumberOfChannelMembers").append(',').append(String.valueOf(NumberOfChannelMembers));
    if (NumberOfMembersSentTo != -1)
      sb.append(",NumberOfMembersSentTo").append(',').append(String.valueOf(NumberOfMembersSentTo));
    if (LonPacketsRcvdFromLonChan != -1)
      sb.append(",LonPacketsRcvdFromLonChan").append(',').append(String.valueOf(LonPacketsRcvdFromLonChan));
    if (LonPacketsRcvdAndDiscarded != -1)
      sb.append(",LonPacketsRcvdAndDiscarded").append(',').append(String.valueOf(LonPacketsRcvdAndDiscarded));
    if (LonTotalBytesReceived != -1)
      sb.append(",LonTotalBytesReceived").append(',').append(String.valueOf(LonTotalBytesReceived));
    if (LonPacktsSentOnLonChan != -1)
      sb.append(",LonPacktsSentOnLonChan").append(',').append(String.valueOf(LonPacktsSentOnLonChan));
    if (LonTotalBytesSent != -1)
      sb.append(",LonTotalBytesSent").append(',').append(String.valueOf(LonTotalBytesSent));
    if (LonPacketsSentToIpChan != -1)
      sb.append(",LonPacketsSentToIpChan").append(',').append(String.valueOf(LonPacketsSentToIpChan));
    if (LonBytesSentToIpChan != -1)
      sb.append(",LonBytesSentToIpChan").append(',').append(String.valueOf(LonBytesSentToIpChan));
    if (LonPacketsFromIpChan != -1)
      sb.append(",LonPacketsFromIpChan").append(',').append(String.valueOf(LonPacketsFromIpChan));
    if (LonBytesFromIpChan != -1)
      sb.append(",LonBytesFromIpChan").append(',').append(String.valueOf(LonBytesFromIpChan));
    if (IPPacketsWithLonToIpChan != -1)
      sb.append(",IPPacketsWithLonToIpChan").append(',').append(String.valueOf(IPPacketsWithLonToIpChan));
    if (IPPacketsWithLonFromIp != -1)
      sb.append(",IPPacketsWithLonFromIp").append(',').append(String.valueOf(IPPacketsWithLonFromIp));
    if (AverageAggregateToIpChan != -1)
      sb.append(",AverageAggregateToIpChan").append(',').append(String.valueOf(AverageAggregateToIpChan));
    if (AverageAggregateFromIp != -1)
      sb.append(",AverageAggregateFromIp").append(',').append(String.valueOf(AverageAggregateFromIp));
    if (NumOfUDPPacketsSent != -1)
      sb.append(",NumOfUDPPacketsSent").append(',').append(String.valueOf(NumOfUDPPacketsSent));
    if (NumOfTCPPacketsSent != -1)
      sb.append(",NumOfTCPPacketsSent").append(',').append(String.valueOf(NumOfTCPPacketsSent));
    if (NumOfMcastPacketsSent != -1)
      sb.append(",NumOfMcastPacketsSent").append(',').append(String.valueOf(NumOfMcastPacketsSent));
    if (StaleIpDropped != -1)
      sb.append(",StaleIpDropped").append(',').append(String.valueOf(StaleIpDropped));
    if (TCPConnectionFailures != -1)
      sb.append(",TCPConnectionFailures").append(',').append(String.valueOf(TCPConnectionFailures));
    if (TCPHostFailures != -1)
      sb.append(",TCPHostFailures").append(',').append(String.valueOf(TCPHostFailures));
    if (RouterConfigMsgSent != -1)
      sb.append(",RouterConfigMsgSent").append(',').append(String.valueOf(RouterConfigMsgSent));
    if (RouterConfigMsgRcvd != -1)
      sb.append(",RouterConfigMsgRcvd").append(',').append(String.valueOf(RouterConfigMsgRcvd));
    if (ConfigurationChanges != -1)
      sb.append(",ConfigurationChanges").append(',').append(String.valueOf(ConfigurationChanges));
    if (AverageUdpPerSecSent != -1)
      sb.append(",AverageUdpPerSecSent").append(',').append(String.valueOf(AverageUdpPerSecSent));
    if (AverageUdpPerSecRcvd != -1)
      sb.append(",AverageUdpPerSecRcvd").append(',').append(String.valueOf(AverageUdpPerSecRcvd));
    if (AverageTcpPerSecSent != -1)
      sb.append(",AverageTcpPerSecSent").append(',').append(String.valueOf(AverageTcpPerSecSent));
    if (AverageTcpPerSecRcvd != -1)
      sb.append(",AverageTcpPerSecRcvd").append(',').append(String.valueOf(AverageTcpPerSecRcvd));
    return sb.toString();
  }


  /**
   * Set the initial values for counter variables
   */
  private final void initialize() {
    // Counters set to 0 here are exactly those incremented by sentMsg or receivedMsg; every other
    // counter is set to -1, and toString omits it until something else gives it another value.
    TimeSinceCounterReset = -1;
    // The reset timestamp is taken from BDateTime.make() when the object is built.
    TimeOfLastCounterReset = BDateTime.make();
    // Filled in only by updateGlobalStats.
    NumberOfChannelMembers = -1;
    NumberOfMembersSentTo = -1;
    LonPacketsRcvdFromLonChan = -1;
    LonPacketsRcvdAndDiscarded = -1;
    LonTotalBytesReceived = -1;
    LonPacktsSentOnLonChan = -1;
    LonTotalBytesSent = -1;
    LonPacketsSentToIpChan = 0;
    LonBytesSentToIpChan = 0;
    LonPacketsFromIpChan = 0;
    LonBytesFromIpChan = 0;
    IPPacketsWithLonToIpChan = 0;
    IPPacketsWithLonFromIp = -1;
    AverageAggregateToIpChan = -1;
    AverageAggregateFromIp = -1;
    NumOfUDPPacketsSent = 0;
    NumOfTCPPacketsSent = -1;
    NumOfMcastPacketsSent = -1;
    StaleIpDropped = -1;
    TCPConnectionFailures = -1;
    TCPHostFailures = -1;
    RouterConfigMsgSent = 0;
    RouterConfigMsgRcvd = 0;
    ConfigurationChanges = -1;
    AverageUdpPerSecSent = -1;
    AverageUdpPerSecRcvd = -1;
    AverageTcpPerSecSent = -1;
    AverageTcpPerSecRcvd = -1;
    NumOfUDPPacketsRcvd = 0;
  }

  //class variables

  public long TimeSinceCounterReset;
  /**
   * The fields are public, so other code may read or write them directly. Any writer must keep the
   * -1 convention for toString to treat a counter as not maintained. Counters are long, so byte
   * totals can grow far beyond the int range.
   */
  public BDateTime TimeOfLastCounterReset;
  public long NumberOfChannelMembers;
  public long NumberOfMembersSentTo;
  public long LonPacketsRcvdFromLonChan;
  public long LonPacketsRcvdAndDiscarded;
  public long LonTotalBytesReceived;
  public long LonPacktsSentOnLonChan;
  public long LonTotalBytesSent;
  public long LonPacketsSentToIpChan;
  public long LonBytesSentToIpChan;
  public long LonPacketsFromIpChan;
  public long LonBytesFromIpChan;
  public long IPPacketsWithLonToIpChan;
  public long IPPacketsWithLonFromIp;
  public long AverageAggregateToIpChan;
  public long AverageAggregateFromIp;
  public long NumOfUDPPacketsSent;
  public long NumOfTCPPacketsSent;
  public long NumOfMcastPacketsSent;
  public long StaleIpDropped;
  public long TCPConnectionFailures;
  public long TCPHostFailures;
  public long RouterConfigMsgSent;
  public long RouterConfigMsgRcvd;
  public long ConfigurationChanges;
  public long AverageUdpPerSecSent;
  public long AverageUdpPerSecRcvd;
  public long AverageTcpPerSecSent;
  public long AverageTcpPerSecRcvd;
  public long NumOfUDPPacketsRcvd;


  /**
   * initialize must run here because Java would otherwise start every long at 0, and toString
   * would then list counters that are never maintained.
   */
  public Statistics(){
    initialize();
  }

}
