/*
 * Sends LonIp configuration requests to IP channel members over UDP and reports their replies as
 * text. A single shared instance, created by init, owns a datagram socket on a system-chosen local
 * port and a receive thread. The static request methods build a RequestMessage with a type code
 * and pass it to send, which addresses the member's segment IP and unicast port and records that
 * member. The thread reads datagrams, splits each into LonIp messages, dispatches them by packet
 * type, and fires each reply through the IP channel's status-response event, labelled with the
 * member last sent to. init must run before any request method, because they all use the shared
 * instance.
 */
package com.tridium.lonIp.util;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonIp.messages.Acknowledge;
import com.tridium.lonIp.messages.ChannelMembership;
import com.tridium.lonIp.messages.ChannelRouting;
import com.tridium.lonIp.messages.DeviceRegistration;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.messages.RequestMessage;
import com.tridium.lonIp.messages.StatisticsResp;
import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.baja.log.Log;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.sys.BString;

/**
 * MemberAction is used for sending unicast user datagrams
 */
public class MemberAction 
  implements Runnable, LonIp
{
/////////////////////
// State

  private static boolean inuse=false;
  /**
   * Shared instance used by every static request method; it stays null until init is called.
   */
  private static MemberAction ma=null;

//////////////////
// Attributes
//////////////////

  private BChannelMember cm;
  private BLonNetwork lonworks;
  private BIpChannel ipChan;
  private BIpLonNetworkConfig netCfg;				// configuration of network we are working with
  private DatagramSocket udpPort;
  private LonIpLinkLayer link;
  private Log log;
  private boolean done;
  private Thread t;


  /**
   * Each call builds a new instance with its own socket and receive thread and replaces the shared
   * reference.
   */
  public static void init(BLonNetwork lonworks, LonIpLinkLayer link)
  {
    ma = new MemberAction(lonworks, link);
  }

  /**
   * get Channel statistics
   */
  public static void getStatus(BChannelMember cm, boolean clear)
  {
    RequestMessage rm = new RequestMessage(96);
    // The clear flag is carried inside the request message itself.
    rm.clear = clear;
    ma.send(rm, cm);
  }


  /**
   * get Channel DeviceConfiguration
   */
  public static void getDeviceConfig(BChannelMember cm)
  {
    RequestMessage rm = new RequestMessage(99);
    ma.send(rm, cm);
  }


  /**
   * get Channel Routing
   */
  public static void getRoute(BChannelMember cm)
  {
    RequestMessage rm = new RequestMessage(104);
    // Unlike the other requests, the routing request also carries the member's segment IP in its
    // body.
    rm.ipAddress = cm.getSegmentIp(ma.netCfg);
    ma.send(rm, cm);
  }

  /**
   * get Channel Membership
   */
  public static void getChannelMembership(BChannelMember cm)
  {
    RequestMessage rm = new RequestMessage(100);
    ma.send(rm, cm);
  }

  
  /**
   * Process an incoming LonIp message.
   */
  private final void processIpMessage(LonIpMessage m)
  {
    // Each case casts the message to the class that matches its type code; unknown types are
    // printed in hex, so type 17 prints as "11".
    switch(m.packetType)
    {
      case 7	: rcvAcknowledge((Acknowledge)m); 	break;
      case 8 : rcvChannelRouting((ChannelRouting)m);	break;
      case 4 : rcvChannelMembership((ChannelMembership)m);	break;
      case 113 : rcvDeviceConfiguration((DeviceRegistration)m);	break;
      case 112 : rcvStatusResponse((StatisticsResp)m);	break;
      default:
        System.out.println("Packet type not implemented:"+Integer.toString(m.packetType, 16));
    }
  }

  private final void rcvDeviceConfiguration(DeviceRegistration m)
  {
    String tmp =m.toString();
    // cm is whichever member was passed to the most recent send, so a reply is labelled with that
    // member's name, whatever address it came from.
    ipChan.fireStatusResponse(BString.make( cm.getCnName() + ',' + tmp) );
  }

  private final void rcvChannelMembership(ChannelMembership m)
  {
    String tmp =m.toString();
    ipChan.fireStatusResponse(BString.make( cm.getCnName() + ',' + tmp) );
  }

  private final void rcvChannelRouting(ChannelRouting m)
  {
    String tmp =m.toString();
    ipChan.fireStatusResponse(BString.make( cm.getCnName() + ',' + tmp) );
  }

  private final void rcvStatusResponse(StatisticsResp m)
  {
    String tmp =m.stats.toString();
    ipChan.fireStatusResponse(BString.make( cm.getCnName() + ',' + tmp) );
  }

  private final void rcvAcknowledge(Acknowledge ack)
  {
    // Stays empty for an ackType outside 0 to 5, so the event text then ends in "ackType=??".
    String txt="";

    switch(ack.ackType)
    {
      case 0 		: txt = "AckOk";	break;
      case 1 		: txt = "AckFixed";	break;
      case 2 	: txt = "AckBadMessage";	break;
      case 3 	: txt = "AckCantComply";	break;
      case 4 	: txt = "AckDeviceRefused"; break;
      case 5 	: txt = "AckNotSupported";	break;
      default:
    }
    ipChan.fireStatusResponse(BString.make( cm.getCnName() + ", received ackType=" +
    				txt + "??") );

   }



  /**
   * Send a message to an IP Channel
   */
  private final void send(LonIpMessage msg, BChannelMember cm)
  {
    // Kept in the shared field so the receive thread can label replies with this member's name.
    this.cm = cm;
    InetAddress inetAddr = cm.getSegmentIp(ma.netCfg).getInetAddress();
    int dstPort = cm.getIpUcPort();

    // The member's sequence number is advanced on every send, including sends that later fail.
    int seq = cm.getSequenceAndIncrement();

    if (netCfg.getUseExtendedNat()) 
    {
      msg.addExtendedNat(netCfg, false);
      // With extended NAT the message tells the receiver to reply to this socket's local port,
      // which is the socket that run reads.
      msg.ipPort = udpPort.getLocalPort();
    }

    msg.sequenceNumber = seq;
    byte[] outgoing = msg.toNetworkBytes();

    if (log.isTraceOn())
    {
       System.out.println();
       link.writeLinkDebug("MA Send " + inetAddr + ':' + dstPort + ':',
                           outgoing,
                           outgoing.length);
    }

    DatagramPacket outgoingPacket = null;
    outgoingPacket = new DatagramPacket(outgoing,
                                         outgoing.length,
                                         inetAddr,
                                         dstPort);
    try
    {
      udpPort.send(outgoingPacket);
    } catch (Exception ex) {
      // Send failures are only logged; the caller is not told.
      log.warning("Can not send to " + inetAddr + ':' + dstPort);
    }
  }

  /**
   * Receive a Member Action
   * Main receive thread for configuration messages
   */
  public void run()
  {
    // done is set to true only by the ThreadDeath handler, so otherwise the loop keeps running
    // after errors.
    while(!done)
    {
      // A new 1600-byte buffer is used for each datagram; anything longer is cut off by receive.
      byte[] bcd = new byte[1600];
      try
      {
        DatagramPacket rcvPack = new DatagramPacket(bcd, bcd.length);

        try
        {
          udpPort.receive(rcvPack);
        } catch(InterruptedIOException iioe) {
          continue;
        }

        if (log.isTraceOn())
        {
          link.writeLinkDebug("MA Rcvd:" + rcvPack.getAddress() + ':' + rcvPack.getPort() + "  ",
          			bcd,
          			rcvPack.getLength());
        }

	int packetLength = rcvPack.getLength();
	int currentLength = 0;
        byte[] msgdata = bcd;
        // Splits one datagram into several messages. For example, with a 40-byte datagram whose
        // first message has packetLength 24, the next length is read at offset 24; if it is 16,
        // then 24+16=40 fits and 16 bytes are copied; after that message currentLength is 40 and
        // the loop ends.
        while (currentLength < packetLength)
        {
          LonIpMessage msg = LonIpMessage.make(msgdata);
          msg.setSrcAddress(rcvPack.getAddress());
          msg.setSrcPort(rcvPack.getPort());

	  processIpMessage(msg);
	  currentLength += msg.packetLength;

          // check for multiple messages from queue
	  if (currentLength < packetLength)
          {
	    // Each message starts with a big-endian 16-bit length; bytes 0x00 0x10 give 16.
	    int nextPacketLength = ((bcd[currentLength] & 0xff) << 8) +
	    			    (bcd[currentLength+1] & 0xff);
            // A length running past the datagram's end, such as 20 at offset 24 in a 40-byte
            // datagram, drops the rest of that datagram.
            if (nextPacketLength+currentLength > packetLength) break;	// bad packet length
	    msgdata = new byte[nextPacketLength];
	    System.arraycopy(bcd, currentLength, msgdata, 0, nextPacketLength);
	  }

        }

      }catch(SocketException se)
      {
        // A SocketException is logged only while the loop is still meant to run.
        if (done == false)
          log.error("SocketException in MemberAction!", se);
      }catch(IOException ioe)
      {
        log.error("Error receiving LonIp packet!", ioe);
      }
      catch(ThreadDeath td)
      {
        done = true; // end receive loop
      }
      catch(Throwable t)
      {
        t.printStackTrace();
        log.error("MemberAction error", t);
        // Dumps the whole buffer, including bytes past the received length.
        System.out.println(LonByteArrayUtil.toString(bcd));
      }
    }
  }


  private final void clearDone()
  {
    done = false;
  }


  //////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////

  private MemberAction(BLonNetwork lonworks, LonIpLinkLayer link)
  {
    clearDone();

    this.lonworks = lonworks;
    this.link = link;
    ipChan = (BIpChannel)lonworks.get("ipChannel");
    netCfg = ipChan.getNetworkConfig();
    log = Log.getLog(lonworks.getLogName() + '.' + "channelMonitor");


    try
    {
      udpPort = new DatagramSocket();
    }catch(Throwable t)
    {
      log.error(t.toString());
    }
    if (udpPort == null)
    {
      String ermsg = new String("DatagramSocket is null!  Socket " +
      				netCfg.getConfigServerPort()
      				+ " may be in use by another process.");
      log.error(ermsg);
      // Without a socket no thread is started, and later sends through this instance have no
      // socket to use.
      return;
    }

    done = false;
    t = new Thread(this, lonworks.getLogName() + '.' + "LonIpMemberAction");
    t.start();
    // The priority is set after the thread has already started.
    t.setPriority(Thread.NORM_PRIORITY);
  }

}
