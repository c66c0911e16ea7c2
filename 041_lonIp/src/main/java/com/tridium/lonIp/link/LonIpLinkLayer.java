package com.tridium.lonIp.link;

import com.tridium.lonIp.ChannelMonitor;
import com.tridium.lonIp.ConfigServer;
import com.tridium.lonIp.NetMangementListener;
import com.tridium.lonIp.RouterListener;
import com.tridium.lonIp.Statistics;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.messages.DataMessage;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.util.LonIpAddressManager;
import com.tridium.lonIp.util.MemberAction;
import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.baja.log.Log;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.io.AppBuffer;
import javax.baja.lonworks.io.LonLinkLayer;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * LonIpLinkLayer carries the LonWorks messages of a network over its LonWorks/IP channel: UDP
 * on the channel's receive port at this node's address. LonWorks messages travel in data
 * packets to the members of the send list the address manager gives; the channel's own
 * packets (registration, membership, routing, statistics) go to the channel monitor, and the
 * network management and router messages to the local node are answered here. The link runs
 * the channel monitor and the config server of the channel.
 */
public class LonIpLinkLayer
  implements LonLinkLayer
{
  public LonIpLinkLayer(LonComm lonComm, BLonNetwork network)
  {
    this.lonComm = lonComm;
    this.network = network;
    this.netCfg = ((BIpChannel)network.get("ipChannel")).getNetworkConfig();
    this.log = Log.getLog(network.getLogName() + ".lonIp");
    this.stats = new Statistics();
    this.adrMan = new LonIpAddressManager(network, this);
    this.chanMon = new ChannelMonitor(network, this);
    this.configServer = new ConfigServer(network, this);
    this.netMgmt = new NetMangementListener(this, lonComm, network);
    this.router = new RouterListener(this, lonComm, network);
  }

  public synchronized void start()
    throws Exception
  {
    // Binds the channel's receive port on this node's address; start fails if the port is taken.
    socket = new DatagramSocket(netCfg.getRcvPort(), netCfg.getMyIpAddress().getInetAddress());
    // The receiver keeps its own reference, since stop sets the field to null.
    final DatagramSocket s = socket;
    receiver = new Thread(network.getLogName() + ".LonIpRcv")
    {
      public void run() { receive(s); }
    };
    // A daemon, so it does not keep the JVM running.
    receiver.setDaemon(true);
    receiver.start();
    MemberAction.init(network, this);
    chanMon.start();
    configServer.start();
  }

  public synchronized void stop()
  {
    chanMon.stop();
    configServer.stop();
    // Before start, or on a second stop, only the monitor and server are stopped.
    if (socket == null) return;
    socket.close();
    socket = null;
    // the port is free once the receiver has left the socket
    try { receiver.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

////////////////////////////////////////////////////////////////
// Send
////////////////////////////////////////////////////////////////

  /** A LonWorks message in a data packet, repeated until answered when its service wants it. */
  public void send(AppBuffer buf)
  {
    NAppBuffer nab = (NAppBuffer)buf;
    DataMessage msg = new DataMessage(nab, network);
    adrMan.getSendList(msg, nab);
    // Sent at least once; retry decides whether to repeat.
    do sendIpMessage(msg, msg.sendList); while (msg.retry());
  }

  /** Answers the request with the message, to its source. */
  public void sendResponse(NAppBuffer request, LonMessage response)
  {
    NAppBuffer r = NAppBuffer.makeAppBuffer();
    r.setDestAddress(request.getSourceAddress());
    // The tag is kept so the requester can match the answer; the request's source becomes the
    // destination.
    r.setTag(request.getTag());
    r.setResp(true);
    r.setMessageCode(response.getMessageCode());
    LonOutputStream out = new LonOutputStream();
    response.toOutputStream(out);
    r.setData(out.toByteArray());
    send(r);
  }

  /** The packet to each address of the list dest. */
  public void sendIpMessage(LonIpMessage msg, LonIpAddress dest)
  {
    // A local copy, so a concurrent stop cannot null it mid-send; after stop, packets are dropped
    // without a log.
    DatagramSocket s = socket;
    if (s == null) return;
    // Only data packets are numbered: one number per packet, the same for every address of the
    // list.
    if (msg.isDataMessage()) msg.sequenceNumber = ++sequence;
    byte[] b = msg.toNetworkBytes();
    for (LonIpAddress a = dest; a != null; a = a.next)
    {
      try
      {
        if (log.isTraceOn()) writeLinkDebug("Send " + a + ' ', b, b.length);
        // A failing address is only logged; the rest of the list still gets the packet.
        s.send(new DatagramPacket(b, b.length, a.inetAdr, a.port));
        stats.sentMsg(msg, a.inetAdr, b.length);
      }
      catch (IOException e)
      {
        log.warning("Can not send to " + a + ": " + e);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Receive
////////////////////////////////////////////////////////////////

  private void receive(DatagramSocket s)
  {
    while (!s.isClosed())
    {
      try
      {
        // A new 1600-byte buffer per packet; a longer datagram is cut to this size.
        byte[] b = new byte[1600];
        DatagramPacket p = new DatagramPacket(b, b.length);
        s.receive(p);
        if (log.isTraceOn()) writeLinkDebug("Rcvd " + p.getAddress() + ':' + p.getPort() + ' ', b, p.getLength());
        // The whole buffer is passed in; the packet's length is used only for the trace and
        // statistics.
        LonIpMessage msg = LonIpMessage.make(b);
        msg.setSrcAddress(p.getAddress());
        msg.setSrcPort(p.getPort());
        stats.receivedMsg(msg, p.getAddress(), p.getLength());
        if (msg.isDataMessage()) receiveData((DataMessage)msg);
        else chanMon.receiveMessage(msg);
      }
      catch (IOException e)
      {
        // Closing the socket in stop ends the blocked receive; that is not logged, and the loop
        // ends.
        if (!s.isClosed()) log.error("Error receiving LonIp packet", e);
      }
      catch (Throwable e)
      {
        // Any other fault drops just this packet, and receiving goes on.
        log.error("Bad LonIp packet", e);
      }
    }
  }

  /**
   * A data packet to the local node: a completion ends its transaction; network management
   * and router messages are answered here; the rest goes to the stack.
   */
  private void receiveData(DataMessage msg)
  {
    // Packets not addressed to the local device are dropped.
    if (!msg.isMyMessage(network.getLocalLonDevice())) return;
    NAppBuffer buf = (NAppBuffer)msg.getAppBuffer();
    // A completion ends its transaction and still goes on to the stack; answered management or
    // router messages stop here.
    if (buf.getComplCode() != null)
      adrMan.receivedResponseMessage(msg, buf.getTag());
    else if (netMgmt.receiveLonMessage(buf) || router.receiveLonMessage(buf))
      return;
    lonComm.receive(buf);
  }

  /** A trace line of the packet's bytes. */
  public void writeLinkDebug(String title, byte[] b, int len)
  {
    log.trace(title + LonByteArrayUtil.toString(b, 16, ' ', len, 0, true));
  }

  private final LonComm lonComm;
  private final BLonNetwork network;
  private final BIpLonNetworkConfig netCfg;
  private final Log log;
  private final ChannelMonitor chanMon;
  private final ConfigServer configServer;
  private final NetMangementListener netMgmt;
  private final RouterListener router;
  private DatagramSocket socket;
  private Thread receiver;
  private int sequence;

  public final LonIpAddressManager adrMan;
  public Statistics stats;
}
