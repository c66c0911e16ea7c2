/*
 * Acts as the LonWorks-over-IP configuration server for one IP channel. A UDP receive thread
 * splits each datagram into messages and dispatches them by packet type to handlers that answer
 * membership, send-list, routing, registration and status requests using the shared member table.
 * A second service thread walks the member table about once a second and, depending on each remote
 * member's state, sends it configuration, a configuration request or a routing request; incoming
 * registrations and acknowledgements advance those states. Membership and send-list timestamps are
 * shared by both threads, and any member change refreshes them and sets newTime so the next
 * service pass pushes configuration to every remote member. The constructor only wires up fields;
 * start must be called afterwards, and no socket or thread is created unless the network config
 * marks this node as config server.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BMemberTable;
import com.tridium.lonIp.enums.BMemberStateEnum;
import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonIp.messages.Acknowledge;
import com.tridium.lonIp.messages.ChannelMembership;
import com.tridium.lonIp.messages.ChannelRouting;
import com.tridium.lonIp.messages.DeviceRegistration;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.messages.RequestMessage;
import com.tridium.lonIp.messages.SendList;
import com.tridium.lonIp.messages.StatisticsResp;
import com.tridium.lonworks.util.NmUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.baja.log.Log;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.sys.Context;

/**
 * Runs the receive loop itself through Runnable, while the inner ConfigService class provides the
 * periodic service loop.
 */
public class ConfigServer
  implements Runnable, LonIp
{
   ////////////////////////////////////////////////////////////////
   // Public
   ////////////////////////////////////////////////////////////////

   ///////////////////////////////////////////////////
   // Network control
   ///////////////////////////////////////////////////

   public void start()
         throws Exception
   {
      // Stamps both lists even when this node is not a config server, so later messages never
      // carry the DEFAULT timestamps set in initFields.
      updateListTime(true);    // set both send list and membership list
      // Clearing newTime here stops the service thread from doing an updateDevices pass straight
      // after its initial configDevices pass.
      newTime = false;
      isConfigServer = netCfg.getIsConfigServer();
      useExtendedNat = netCfg.getUseExtendedNat();
      if(!isConfigServer)
         return;
      InetAddress ucIp = netCfg.getMyIpAddress().getInetAddress();
      // Binds to the configured local address and port; if the port is taken, the DatagramSocket
      // constructor throws and start fails before any thread exists.
      udpPort = new DatagramSocket(netCfg.getConfigServerPort(), ucIp);
      if(udpPort == null)
      {
         String s = "DatagramSocket is null!  Socket " +  netCfg.getConfigServerPort() +
            " may be in use by another process.";
         log.error(s);
         throw new LonException(s);
      }

      // Must be set before the threads start, because both loops exit as soon as they see it
      // false.
      enabled = true;
      rcvThread = new Thread(this,lonworks.getLogName() +".LonIpConfigSvrRcv");
      rcvThread.start();
      rcvThread.setPriority(Thread.NORM_PRIORITY);
      srvThread = new Thread(new ConfigService(), lonworks.getLogName()+".LonIpConfigSvr");
      srvThread.start();
      srvThread.setPriority(Thread.NORM_PRIORITY);
   }

   /**
    * chanMembershipDt is always refreshed, but sendlistDt only when sendListChges is true, so
    * route-only changes move just the membership stamp; newTime is then raised under this object's
    * lock for the service thread.
    */
   void updateListTime(boolean sendListChges)
   {
      chanMembershipDt = BDateTime.make();
      if(sendListChges)
         sendlistDt = chanMembershipDt;
      memTab.setTimeStamp(chanMembershipDt); // store on member table
      synchronized(this)
      {
         newTime = true;
      }
   }

   public void stop()
   {
      // Clearing enabled before closing the socket makes the SocketException raised by close pass
      // silently in run and ends both loops.
      enabled = false;
      if(rcvThread != null)
         rcvThread.interrupt();
      if(srvThread != null)
         srvThread.interrupt();
      if(udpPort != null)
         udpPort.close();
   }

   ///////////////////////////////////////////////////
   // Incoming packets
   ///////////////////////////////////////////////////

   public void run()
   {
      while(enabled)
      {
         // A fresh buffer is used for each datagram; anything longer than 1600 bytes is cut off by
         // receive.
         byte[] buf = new byte[1600];
         try
         {
            DatagramPacket dgram = new DatagramPacket(buf, buf.length);
            try
            {
               udpPort.receive(dgram);
            }
            catch(InterruptedIOException e)
            {
               // A receive timeout or interrupt just loops again, so enabled is rechecked.
               continue;
            }

            if(log.isTraceOn())
               link.writeLinkDebug("CS Rcvd:" + dgram.getAddress() + ':' + dgram.getPort() + "  ", buf, dgram.getLength());

            int size = dgram.getLength();
            int progress = 0;
            byte[] bytes = buf;

            // a datagram may hold several messages, each led by its two byte length
            while(progress < size)
            {
               // The first message is parsed from the start of buf; later ones come from copies
               // made at the end of each pass.
               LonIpMessage msg = LonIpMessage.make(bytes);
               msg.setSrcAddress(dgram.getAddress());
               msg.setSrcPort(dgram.getPort());
               processIpMessage(msg);

               stats.receivedMsg(msg, msg.getSrcAddress(), msg.packetLength);

               // A non-positive length would leave progress unchanged and loop forever, so parsing
               // stops.
               if(msg.packetLength <= 0)
                  break;
               progress += msg.packetLength;
               if(progress < size)
               {
                  if(progress + 2 > size)
                     break;
                  // Reads the next big-endian length; e.g. size 60 and a first packetLength of 20
                  // give progress 20, and bytes 0x00,0x28 there give length 40 and next 60, so 40
                  // bytes are copied. A length under 2 or one running past size drops the rest of
                  // the datagram.
                  int length = ((buf[progress] & 0xff) << 8) + ((buf[progress+1] & 0xff));
                  int next = progress + length;
                  if(length < 2 || next > size)
                     break;
                  bytes = new byte[length];
                  System.arraycopy(buf, progress, bytes, 0, length);
               }
            } // end of while loop

         }
         catch(SocketException e)
         {
            // Closing the socket in stop raises this, so it is logged only while the server is
            // meant to run.
            if(enabled)
               log.error("SocketException in ConfigServer!", e);
         }
         catch(IOException e)
         {
            log.error("Error receiving LonIp packet!", e);
         }
         catch(ThreadDeath e)
         {
            // Thread death ends the loop, while any other Throwable below is logged and receiving
            // continues.
            enabled = false;
         }
         catch(Throwable e)
         {
            e.printStackTrace();
            log.error("LonIpConfigSvr error", e);
         }
      }
   }

   ///////////////////////////////////////////////////
   // Process messages
   ///////////////////////////////////////////////////

   private final void processIpMessage(LonIpMessage msg)
   {
      // Messages that arrive after stop but before the thread exits, or while not acting as
      // server, are dropped.
      if(!isConfigServer || !enabled)
         return;
      switch(msg.packetType)
      {
         case 100:
            // Unknown senders of this and the send-list request get acknowledge code 4 instead of
            // a list.
            rcvChannelMembershipRequest((RequestMessage)msg);
            break;
         case 102:
            rcvSendListRequest((RequestMessage)msg);
            break;
         case 3:
         case 113:
            rcvDeviceRegistration((DeviceRegistration)msg);
            break;
         case 7:
            rcvAcknowledge((Acknowledge)msg);
            break;
         case 4:
         case 6:
         case 99:
         case 112:
            // These packet types are answered with acknowledge code 5 and nothing else is done
            // with them.
            sendAck(msg, 5);
            break;
         case 104:
            rcvChannelRoutingRequest((RequestMessage)msg);
            break;
         case 8:
            rcvChannelRouting((ChannelRouting)msg);
            break;
         case 96:
            rcvStatusRequest((RequestMessage)msg);
            break;
         default:
            if(log.isTraceOn())
               log.trace("cs Packet type not implemented:" + Integer.toString(msg.packetType, 16));
      }// end of switch
   }

   ///////////////////////////////////////////////////
   // Network Config
   ///////////////////////////////////////////////////

   public void networkConfigChanged(Context context)
   {
      // Changes are ignored while the network is not running.
      if(!lonworks.isRunning())
         return;
      boolean wasCs = isConfigServer;
      isConfigServer = netCfg.getIsConfigServer();
      useExtendedNat = netCfg.getUseExtendedNat();
      // Only a real change of the config-server flag starts or stops the server; a start failure
      // is reported through configFail rather than thrown.
      if(isConfigServer && !wasCs)
      {
         if(log.isTraceOn())
            log.trace("cs enabled");
         try
         {
            start();
         }
         catch(Throwable e)
         {
            lonworks.configFail(e.toString());
         }
      }
      else if(!isConfigServer && wasCs)
      {
         stop();
      }
   }

   public void addMember(BChannelMember member)
   {
      // Like the other member hooks, this does nothing unless the server is running.
      if(!isConfigServer || !enabled)
         return;
      if(log.isTraceOn())
         log.trace("cs add member " + member.getCnName());
      // Raising newTime here also makes the service thread push configuration to all remote
      // members on its next pass.
      updateListTime(true);
      // The local member takes its configuration directly; a remote member is sent a
      // DEVICE_CONFIGURATION_REQUEST right away.
      if(netCfg.isLocal(member))
      {
         member.storeLocalConfiguration(netCfg, lonworks);
         member.setIState(BMemberStateEnum.UpToDate);
      }
      else
      {
         if(log.isTraceOn())
            log.trace("cs new member " + member.getCnName() + ": send DEVICE_CONFIGURATION_REQUEST ");
         RequestMessage msg = new RequestMessage(99);
         send(msg, member.getSegmentIp(netCfg).getInetAddress(), member.getIpUcPort(), member.getSequence());
      }
   }

   public void removeMember(BChannelMember member)
   {
      if(!isConfigServer || !enabled)
         return;
      if(log.isTraceOn())
         log.trace("cs remove member " + member.getCnName());
      updateListTime(true);
   }

   public void updateMember(BChannelMember member, boolean sameSegment)
   {
      if(!isConfigServer || !enabled)
         return;
      if(log.isTraceOn())
         log.trace("cs update member " + member.getCnName());
      // Only a change on the same segment also refreshes the send-list stamp.
      updateListTime(sameSegment);
   }

   public void routeChanged(BChannelMember member)
   {
      if(!isConfigServer || !enabled)
         return;
      if(log.isTraceOn())
         log.trace("cs routeChanged on " + member.getCnName());
      // A route change moves only the membership stamp, leaving the send list untouched.
      updateListTime(false);
   }

   public void doUpdateMember(BChannelMember member)
   {
      if(!isConfigServer || !enabled)
         return;
      if(log.isTraceOn())
         log.trace("cs doUpdate member " + member.getCnName());
      // increment timeStamp and send the configuration now
      BDateTime now = BDateTime.make();
      // Keeps the stamp from moving backward; e.g. a stored stamp of 100 s with a clock of 90 s
      // gives 101 s.
      if(member.getConfigTimeStamp().isLaterThan(now))
         now = BDateTime.make(member.getConfigTimeStamp().getSeconds() + 1);// make sure it is unique
      member.setConfigTimeStamp(now);
      // SentDR makes the device's acknowledge trigger a CHANNEL_ROUTING_REQUEST in rcvAcknowledge.
      member.setIState(BMemberStateEnum.SentDR);
      sendDeviceConfig(member);
   }

   ////////////////////////////////////////////////////////////////
   // Config Service
   ////////////////////////////////////////////////////////////////

   private class ConfigService
      implements Runnable
   {
      /**
       * Makes sure the local entry exists, asks every remote member once for its configuration,
       * then each second either re-sends configuration to all after a list change or retries
       * members by state.
       */
      public void run()
      {
         updateLocal();
         configDevices();
         while(enabled)
         {
            if(newTime)
               updateDevices();
            else
               scanDevices();
            NmUtil.wait(1000); // sleep 1 seconds
         }
      } // end of run

   }// end of ConfigService


   /**
    * Creates the local entry if it is missing and refreshes it when not UpToDate; a newly created
    * entry is already UpToDate, so it is stored only once.
    */
   private final void updateLocal()
   {
      BChannelMember local = ipChan.getLocalMember();
      if(local == null)
      {
         local = new BChannelMember();
         local.storeLocalConfiguration(netCfg, lonworks);
         local.setIState(BMemberStateEnum.UpToDate);
         // internalChange is passed to the member table as the reason for this addition.
         memTab.addMember(local, BMemberTable.internalChange);
      }
      if(local.getIState() != BMemberStateEnum.UpToDate)
      {
         local.storeLocalConfiguration(netCfg, lonworks);
         local.setIState(BMemberStateEnum.UpToDate);
      }
   }

   private final void configDevices()
   {
      BChannelMember[] members = memTab.getChannelMembers();
      for(int i = 0; i < members.length; i++)
      {
         BChannelMember m = members[i];
         if(!netCfg.isLocal(m))
         {
            // State changes are made under the member's lock because the receive thread changes
            // the same state in its handlers.
            synchronized(m)
            {
               m.setIState(BMemberStateEnum.SentDRReq);
            }
            sendDeviceConfigReq(m);
            // The 50 ms pause spaces out sends to successive members.
            NmUtil.wait(50);
         }
      }
   }

   private final void updateDevices()
   {
      synchronized(this)
      {
         // Clearing the flag before the pass means a change made during the pass sets it again and
         // triggers another full pass instead of being lost.
         newTime = false;
      }
      BChannelMember[] members = memTab.getChannelMembers();
      if(log.isTraceOn())
         log.trace("cs updateDevices");
      for(int i = 0; i < members.length; i++)
      {
         BChannelMember m = members[i];
         if(!netCfg.isLocal(m))
         {
            synchronized(m)
            {
               m.setIState(BMemberStateEnum.SentDR);
            }
            sendDeviceConfig(m);
            NmUtil.wait(50);
         }
      }
   }

   private final void scanDevices()
   {
      BChannelMember[] members = memTab.getChannelMembers();
      if(log.isTraceOn())
         log.trace(".");
      for(int i = 0; i < members.length; i++)
      {
         BChannelMember m = members[i];
         if(!netCfg.isLocal(m))
         {
            BMemberStateEnum state;
            // The state is read under the lock but acted on outside it, so a reply handled
            // meanwhile may cause one extra send.
            synchronized(m)
            {
               state = m.getIState();
            }
            // Ordinals 0 and 1 resend the configuration request, 2 resends the configuration, 3
            // resends the routing request, and any other state gets nothing; each resend passes
            // through the member's retry count.
            switch(state.getOrdinal())
            {
               case 0:
               case 1:
                  sendDeviceConfigReq(m);
                  NmUtil.wait(50);
                  break;
               case 2:
                  sendDeviceConfig(m);
                  NmUtil.wait(50);
                  break;
               case 3:
                  sendChannelRouteReq(m);
                  NmUtil.wait(50);
                  break;
               default:
                  break;
            }
         }
      }
   }

   ////////////////////////////////////////////////////////////////
   // Methods
   ////////////////////////////////////////////////////////////////


   /////////////////////////////
   // Device Registration
   ////////////////////////////

   private final void rcvDeviceRegistration(DeviceRegistration msg)
   {
      // Registrations from unknown addresses are dropped silently, unlike requests, which get an
      // acknowledge.
      BChannelMember member = findChannelMember(msg);
      if(null == member)
         return;
      if(log.isTraceOn())
         log.trace("cs rcvDeviceRegistration from " + member.getCnName() + '\n' +  msg.toString());
      // Stores what the device reported, then answers with the server's view of its configuration,
      // echoing the sender's sequence number, and marks it SentDR so its acknowledge starts the
      // routing step.
      member.storeDeviceConfiguration(msg);
      synchronized(member)
      {
         member.setIState(BMemberStateEnum.SentDR);
      }
      DeviceRegistration resp = createDeviceRegistration(member);
      if(log.isTraceOn())
         log.trace("cs send DEVICE_CONFIGURATION to " + member.getCnName() + '\n' + resp.toString());
      sendResponse(resp, msg);
   }

   /**
    * Combines member data with the server-wide timestamps; the multicast lists are left empty, and
    * configServerPort comes from the open socket, so this only works after start.
    */
   private final DeviceRegistration createDeviceRegistration(BChannelMember member)
   {
      DeviceRegistration msg = new DeviceRegistration(113);
      msg.dateTime = member.getConfigTimeStamp();
      msg.ipFlags = member.getIpFlags();
      msg.routerType = member.getRouterType();
      msg.cnFlags = member.getCnFlags();
      msg.nodeType = member.getNodeType();
      msg.ucIpPort = member.getIpUcPort();
      msg.ucIpAdr = member.getSegmentIp(netCfg);
      msg.chanMembershipDt = chanMembershipDt;
      msg.sendlistDt = sendlistDt;
      msg.configServerIp = netCfg.getSegmentConfigServerIp(member);
      msg.configServerPort = udpPort.getLocalPort();
      msg.mcIps = new BIpAddress[0];
      msg.mcPorts = new int[0];
      msg.id = member.getNeuronId().getByteArray();
      msg.name = member.getCnName();
      return msg;
   }

   private final void sendDeviceConfigReq(BChannelMember member)
   {
      // Once the member's retry count goes above 5, the member is flagged with an error and
      // nothing is sent.
      if(member.incrementRetryCount() > 5)
      {
         // we retried too many times!
         member.error("Device will not respond to DEVICE_CONFIGURATION_REQUEST ");
         return;
      }

      if(log.isTraceOn())
         log.trace("cs send DEVICE_CONFIGURATION_REQUEST to " + member.getCnName());
      // send DEVICE_CONFIGURATION_REQUEST
      RequestMessage msg = new RequestMessage(99);
      send(msg, member.getSegmentIp(netCfg).getInetAddress(), member.getIpUcPort(), member.getSequence());
   }

   private final void sendDeviceConfig(BChannelMember member)
   {
      if(member.incrementRetryCount() > 5)
      {
         // we retried too many times!
         member.error("Device will not ack DEVICE_CONFIGURATION ");
         return;
      }

      if(log.isTraceOn())
         log.trace("cs send DEVICE_CONFIGURATION to " + member.getCnName());
      // send DEVICE_CONFIGURATION
      DeviceRegistration msg = createDeviceRegistration(member);
      send(msg, member.getSegmentIp(netCfg).getInetAddress(), member.getIpUcPort(), member.getSequence());
   }


   /**
    * Matches by the packet's source IP and port; null means the sender is not in the member table.
    */
   BChannelMember findChannelMember(LonIpMessage msg)
   {
      return findChannelMember(BIpAddress.make(msg.getSrcAddress()), msg.getSrcPort());
   }

   BChannelMember findChannelMember(BIpAddress ip, int port)
   {
      return memTab.findEntry(ip, port);
   }

   /////////////////////////////
   // Channel Registration
   ////////////////////////////

   private final void rcvChannelMembershipRequest(RequestMessage msg)
   {
      String name = getName(msg.getSrcAddress(), msg.getSrcPort());
      if(log.isTraceOn())
         log.trace("cs rcvChannelMembershipRequest from " + name);
      BChannelMember member = findChannelMember(msg);
      if(null == member)
      {
         // we don't seem to know this member, send acknowledge that we do not
         sendAck(msg, 4);
         return;
      }

      ChannelMembership sndMsg = createChannelMembership(member);
      if(log.isTraceOn()) log.trace("cs send CHANNEL_MEMBERSHIP to " + name + '\n' +  sndMsg.toString());
      sendResponse(sndMsg, msg);
   }

   /**
    * Arrays are parallel by member index, and each address is taken as seen from the receiver's
    * segment, so the list differs from one receiver to another.
    */
   private final ChannelMembership createChannelMembership(BChannelMember receiver)
   {
      // build response packet
      ChannelMembership msg = new ChannelMembership();
      msg.dateTime = chanMembershipDt;
      msg.sendlistDt = sendlistDt;

      BChannelMember[] members = memTab.getChannelMembers();
      msg.ips = new BIpAddress[members.length];
      msg.ports = new int[members.length];
      msg.chanRouteTime = new BDateTime[members.length];
      for(int i = 0; i < members.length; i++)
      {
         msg.ips[i] = members[i].getSegmentIp(receiver);
         msg.ports[i] = members[i].getIpUcPort();
         msg.chanRouteTime[i] = members[i].getRouteTimeStamp();
      }
      return msg;
   }

   private final void rcvSendListRequest(RequestMessage msg)
   {
      if(log.isTraceOn())
         log.trace("cs rcvSendListRequest from " + getName(msg.getSrcAddress(), msg.getSrcPort()));
      BChannelMember member = findChannelMember(msg);
      if(null == member)
      {
         // we don't seem to know this member, send acknowledge that we do not
         sendAck(msg, 4);
         return;
      }

      SendList sndMsg = createSendList(member);
      if(log.isTraceOn()) log.trace("cs send SEND_LIST\n" + sndMsg.toString());
      sendResponse(sndMsg, msg);
   }

   /**
    * Same per-receiver address list as the membership response, but stamped with sendlistDt and
    * without route times.
    */
   private final SendList createSendList(BChannelMember receiver)
   {
      // build response packet
      SendList msg = new SendList();
      msg.dateTime = sendlistDt;

      BChannelMember[] members = memTab.getChannelMembers();
      msg.ips = new BIpAddress[members.length];
      msg.ports = new int[members.length];
      for(int i = 0; i < members.length; i++)
      {
         msg.ips[i] = members[i].getSegmentIp(receiver);
         msg.ports[i] = members[i].getIpUcPort();
      }
      return msg;
   }


   /////////////////////////////
   // Channel Routing
   ////////////////////////////

   private final void rcvChannelRouting(ChannelRouting msg)
   {
      // The member is looked up by the address carried inside the message, not by the packet's
      // source.
      BChannelMember member = findChannelMember(msg.ucIpAdr, msg.ucIpPort);
      if(null == member)
      {
         log.warning("cs received ChannelRouting msg for unknown ip " + msg.ucIpAdr);
         return;
      }

      if(log.isTraceOn()) log.trace("cs rcvChannelRouting from " + member.getCnName() + '\n' +  msg);
      // A changed route bumps the membership stamp and sets newTime, so every remote member later
      // gets configuration again.
      boolean changed = member.storeChannelRoute(msg, log);
      if(changed)
         routeChanged(member);

      boolean send = true;
      synchronized(member)
      {
         if(member.getIState() == BMemberStateEnum.SentCRReq)
            send = false;
         // The member becomes UpToDate whatever state it was in before.
         member.setIState(BMemberStateEnum.UpToDate);
      }
      // no ack when this answers our own CHANNEL_ROUTING_REQUEST
      if(send)
         sendAck(msg, 0);
   }

   /**
    * The requester must be known (else code 4), and a DEFAULT target address gets code 5;
    * otherwise the target is looked up in the requester's segment and its routing is returned.
    */
   private final void rcvChannelRoutingRequest(RequestMessage msg)
   {
      BIpAddress nodeToRouteIp = msg.ipAddress;
      int nodeToRoutePort = msg.ipUcPort;
      BChannelMember sourceMember = findChannelMember(msg);
      if(null == sourceMember)
      {
         // we don't seem to know this member, send acknowledge that we do not
         sendAck(msg, 4);
         return;
      }
      // now lookup member to find routing for
      if(nodeToRouteIp.equals(BIpAddress.DEFAULT))
      {
         sendAck(msg, 5);
         return;
      }
      BChannelMember entry = memTab.findSegmentMember(nodeToRouteIp, nodeToRoutePort, sourceMember);
      if(log.isTraceOn())
         log.trace("cs rcvChannelRoutingRequest for " + entry.getCnName() + " from " + sourceMember.getCnName());
      // send response
      ChannelRouting sndMsg = createChannelRouting(entry, sourceMember);
      if(log.isTraceOn()) log.trace("cs send CHANNEL_ROUTING to " + sourceMember.getCnName() + '\n' +  sndMsg.toString());
      sendResponse(sndMsg, msg);
   }

   /**
    * Builds exactly one neuron id, one subnet/node record pointing at domain index 0 and neuron id
    * index 0, and one domain record holding the network's domain id and copies of the member's
    * masks.
    */
   private final ChannelRouting createChannelRouting(BChannelMember entry, BChannelMember sourceMember)
   {
      ChannelRouting msg = new ChannelRouting();
      msg.dateTime = entry.getRouteTimeStamp();
      msg.ucIpPort = entry.getIpUcPort();
      msg.ucIpAdr = entry.getSegmentIp(sourceMember);
      msg.nids = new BNeuronId[1];
      msg.nids[0] = entry.getNeuronId();
      msg.ipFlags = entry.getIpFlags();
      msg.routerType = entry.getRouterType();
      msg.cnFlags = entry.getCnFlags();
      msg.nodeType = entry.getNodeType();
      // subnetRecords
      ChannelRouting.SubnetNodeRecord[] srecs = new ChannelRouting.SubnetNodeRecord[1];
      srecs[0] = new ChannelRouting.SubnetNodeRecord();
      srecs[0].sn = entry.getSubnetNode();
      srecs[0].domainNdx = 0;
      srecs[0].nidNdx = 0;
      msg.snRec = srecs;
      // domain records
      ChannelRouting.DomainRecord[] domrecs = new ChannelRouting.DomainRecord[1];
      domrecs[0] = new ChannelRouting.DomainRecord();
      domrecs[0].domainId = lonworks.getLonNetmgmt().getDomainId();
      domrecs[0].subnetMask = entry.getSubnetMask().getByteArrayCopy();
      domrecs[0].groupMask = entry.getGroupMask().getByteArrayCopy();
      msg.domRec = domrecs;
      return msg;
   }

   private final void sendChannelRouteReq(BChannelMember member)
   {
      if(member.incrementRetryCount() > 5)
      {
         // we retried too many times!
         member.error("Device will not respond to CHANNEL_ROUTING_REQUEST ");
         return;
      }

      if(log.isTraceOn())
         log.trace("cs send CHANNEL_ROUTING_REQUEST to " + member.getCnName());

      RequestMessage msg = new RequestMessage(104);
      // The request carries the member's own address, asking it for its own routing.
      msg.ipAddress = member.getSegmentIp(netCfg);
      send(msg, member);
   }


   /////////////////////////////
   // Acknowledge
   /////////////////////////////

   private final void rcvAcknowledge(Acknowledge msg)
   {
      // An acknowledge only matters while the member is SentDR; it then moves to SentCRReq and a
      // routing request is sent outside the lock, while acknowledges in other states are ignored.
      BChannelMember member = findChannelMember(msg);
      if(null == member)
         return;

      boolean send = false;

      synchronized(member)
      {
         if(member.getIState() == BMemberStateEnum.SentDR)
         {
            member.setIState(BMemberStateEnum.SentCRReq);
            send = true;
         }
      }

      if(send)
         sendChannelRouteReq(member);
   }

   private final void sendAck(LonIpMessage msg, int code)
   {
      // The acknowledge carries the current time, the given code, the request id when the message
      // was a RequestMessage, and the incoming sequence number.
      Acknowledge au = new Acknowledge();
      au.dateTime = BDateTime.make();
      au.ackType = code;
      if(msg instanceof RequestMessage)
         au.requestId = ((RequestMessage)msg).requestId;
      send(au, msg.getSrcAddress(), msg.getSrcPort(), msg.sequenceNumber);
   }



   private final void rcvStatusRequest(RequestMessage msg)
   {
      if(log.isTraceOn())
         log.trace("cs rcvStatusRequest : " + getName(msg.getSrcAddress(), msg.getSrcPort()));
      // The response is built from the current counters before any clear, so it reports the counts
      // collected up to this request.
      stats.updateGlobalStats(ipChan);
      StatisticsResp resp = new StatisticsResp(stats);
      if(msg.clear)
         stats = new Statistics();
      sendResponse(resp, msg);
   }
   
   /////////////////////////////
   // Utility
   /////////////////////////////
   
   private final void sendResponse(LonIpMessage sndMsg, LonIpMessage rcvMsg)
   {
      // Replies go back to the packet's source address and port with its sequence number echoed.
      send(sndMsg, rcvMsg.getSrcAddress(), rcvMsg.getSrcPort(), rcvMsg.sequenceNumber);
   }
   
   private final void send(LonIpMessage msg, BChannelMember memb)
   {
      // Member-directed sends use the member's address on the config segment and the member's own
      // sequence number.
      send(msg, memb.getSegmentIp(netCfg).getInetAddress(), memb.getIpUcPort(), memb.getSequence());
   }
   
   private final void send(LonIpMessage msg, InetAddress ip, int port, int seq)
   {
      // Extended NAT data is added on every send while the option is on.
      if(useExtendedNat)
         msg.addExtendedNat(netCfg, true);
      msg.sequenceNumber = seq;
      byte[] buf = msg.toNetworkBytes();
      if(log.isTraceOn())
      {
         System.out.println();
         link.writeLinkDebug("CS Send " + ip + ':' + port + ':', buf, buf.length);
      }
      // send out the packet
      DatagramPacket dgram = new DatagramPacket(buf, buf.length, ip, port);
      try
      {
         udpPort.send(dgram);
         // Only sends that succeed are counted; a failed send is logged as a warning and dropped.
         stats.sentMsg(msg, ip, buf.length);
      }
      catch(Exception e)
      {
         log.warning("Can not send to " + ip + ':' + port);
      }
   }

   /**
    * Gives the member name for trace output, falling back to the raw IP for unknown senders.
    */
   private final String getName(InetAddress ip, int port)
   {
      BChannelMember m = findChannelMember(BIpAddress.make(ip), port);
      return (m == null) ? ip.toString() : m.getCnName();
   }

   ////////////////////////////////////////////////////////////////
   // Member fields
   ////////////////////////////////////////////////////////////////

   private boolean isConfigServer;
   private boolean useExtendedNat;
   /**
    * sendlistDt stamps send lists and device configuration; chanMembershipDt stamps membership
    * lists, device configuration and the member table.
    */
   private BDateTime sendlistDt;
   private BDateTime chanMembershipDt;
   /**
    * Set by updateListTime on any member change and cleared by updateDevices; the service thread
    * polls it to choose a full push over a scan.
    */
   private boolean newTime;

   private BLonNetwork     lonworks;
   private LonIpLinkLayer  link;
   private BIpChannel      ipChan;
   private BIpLonNetworkConfig  netCfg;
   private BMemberTable    memTab;
   private Thread rcvThread;
   private Thread srvThread;
   /**
    * Both thread loops run only while this is true; stop clears it.
    */
   private boolean enabled;
   private Log log;
   private DatagramSocket udpPort;
   /**
    * Counts sent and received messages; a status request with clear replaces it with a fresh
    * object.
    */
   private Statistics stats;

   /**
    * Timestamps stay DEFAULT until start stamps them.
    */
   private final void initFields()
   {
      isConfigServer = false;
      useExtendedNat = false;
      sendlistDt = BDateTime.DEFAULT;
      chanMembershipDt = BDateTime.DEFAULT;
      newTime = false;
      rcvThread = null;
      srvThread = null;
      enabled = false;
      log = null;
   }


   ////////////////////////////////////////////////////////////////
   // Constructor
   ////////////////////////////////////////////////////////////////

   public ConfigServer(BLonNetwork lonworks, LonIpLinkLayer link)
   {
      initFields();
      this.lonworks = lonworks;
      this.link = link;
      // Expects the network to hold a BIpChannel under the name "ipChannel", from which the
      // config, member table and statistics sources are taken.
      ipChan = (BIpChannel)lonworks.get("ipChannel");
      netCfg = ipChan.getNetworkConfig();
      memTab  = ipChan.getMemberTable();
      log = Log.getLog(lonworks.getLogName() + ".configServer");
      // Hands this object to the channel; no socket is opened until start is called.
      ipChan.registerConfigServer(this);
      stats = new Statistics();
   }

}  // ConfigServer
