/*
 * Runs a dedicated thread that waits until the IP channel is running, builds this node's device
 * registration and channel routing, and then takes received LonWorks/IP messages off a queue and
 * dispatches each by packet type. A one-second periodic ticket scheduled on the channel drives a
 * state machine through WAIT_DR, WAIT_CM, WAIT_CR and IDLE. On each tick it resends the
 * registration with growing backoff, asks for channel membership, or re-requests configuration and
 * routing from members until none are pending. A received channel membership list adds, updates
 * and removes entries in the shared member table. When this node is the config server,
 * registration-type messages are only acknowledged, and the timer turns itself off.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BMemberTable;
import com.tridium.lonIp.enums.BMemberStateEnum;
import com.tridium.lonIp.link.LonIpAddress;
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
import com.tridium.lonIp.util.LonIpAddressManager;
import com.tridium.lonworks.loncomm.LinkedQueue;
import com.tridium.lonworks.util.NmUtil;

import javax.baja.log.Log;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;

/**
 * Monitors the LonWorks/IP channel: registers with the config server
 * and keeps the member table current.
 */

public class ChannelMonitor
    implements Runnable, LonIp
{
    /**
     * Reads the config-server and NAT flags and computes configServerIp before the thread starts,
     * so the thread never sees them unset; done is cleared first so the run loop does not exit at
     * once.
     */
    public void start()
    {
        this.isConfigServer = netCfg.getIsConfigServer();
        this.useExtendedNat = netCfg.getUseExtendedNat();
        setConfigServerIp();
        done = false;
        // then start our thread
        t = new Thread( this, lonworks.getLogName() + ".LonIpChannelMon" );
        t.start();
        t.setPriority( 5 );
    }

    public void stop()
    {
        done = true;
        // wake the thread if it is blocked on the queue
        if( t != null )
        {
            t.interrupt();
        }
    }

    /**
     * Polls once a second until the channel runs, then builds curCnfg and curRoute before
     * registering. curRoute is null when the member table has no entry for this node's own network
     * IP and receive port.
     */
    public void run()
    {
        while( !ipChan.isRunning() )
        {
            NmUtil.wait( 1000 );
        }

        curCnfg = createDeviceRegistration();
        curRoute = createChannelRouting();

        startDeviceRegistration();
        // Every Throwable is caught and logged, so one bad message or interrupted dequeue does not
        // end the loop; only done does.
        while( !done )
        {
            try
            {
                LonIpMessage im = (LonIpMessage)recvQueue.dequeue();
                // Dequeue Blocks.
                if( im != null )
                {
                    processIpMessage( im );
                }
            }
            catch (Throwable e)
            {
                log.error( "Error in ChannelMonitor:", e );
            }
        }
    }

    private void processIpMessage( LonIpMessage m )
    {
        // Any message carrying extended NAT data switches the setting on in the network config.
        // The useExtendedNat field used by send() only picks it up when it is reread from netCfg.
        if( m.hasExtendedNat )
        {
            netCfg.setUseExtendedNat( true );
        }
        // A config server answers types 3, 4, 6, 8 and 113 with ack type 3 and handles them no
        // further. For example, a type 113 message gets an ack at a config server but reaches
        // rcvDeviceConfiguration on any other node.
        if( isConfigServer )
        {
            switch( m.packetType )
            {
                case 3:
                case 4:
                case 6:
                case 8:
                case 113:
                    sendAck( m, 3 );
                    return;
                default:
            }
        }

        switch( m.packetType )
        {
            case 3:
                rcvDeviceRegistration((DeviceRegistration)m );
                break;
            case 4:
                rcvChannelMembership( (ChannelMembership)m );
                break;
            case 6:
                rcvSendList( (SendList)m );
                break;
            case 7:
                rcvAcknowledge( (Acknowledge)m );
                break;
            case 96:
                rcvStatusRequest( (RequestMessage)m );
                break;
            case 8:
                rcvChannelRouting( (ChannelRouting)m );
                break;
            case 99:
                rcvDeviceConfigurationRequest( (RequestMessage)m );
                break;
            case 100:
                rcvChannelMembershipRequest( (RequestMessage)m );
                break;
            case 113:
                rcvDeviceConfiguration((DeviceRegistration)m );
                break;
            case 104:
                rcvChannelRoutingRequest( (RequestMessage)m );
                break;
            case 102:
                // Packet types are logged in hex, so type 102 is shown as 66.
                log.trace( "Packet type not processed:" + Integer.toString( m.packetType, 16 ) );
                break;
            default:
                log.trace( "Packet type not implemented:" + Integer.toString( m.packetType, 16 ) );
        }
    }

    /** passes the message into the recvQueue */
    public void receiveMessage( LonIpMessage m )
    {
        // Handing the message to the queue means all processing runs on the monitor thread,
        // whatever thread delivered it.
        recvQueue.enqueue( m );
    }

    /** Network Configured Item, callback when the underlying
     *  config changes.
     */
    public void networkConfigChanged(Context cx)
    {
        // don't do anything if the network isn't enabled
        if( lonworks.getEnabled() == false )
        {
            return;
        }

        // The flags are refreshed before the DEFAULT check, so they update even while no config
        // server address is set.
        isConfigServer = netCfg.getIsConfigServer();
        useExtendedNat = netCfg.getUseExtendedNat();
        // set up routing to the config server
        // when the value is valid for configServerIp, it won't be
        // the default, so check for that.
        if( netCfg.getConfigServerIp().equals( BIpAddress.DEFAULT ) )
        {
            return;
        }
        // The address is recomputed before the registration is rebuilt and sent, because
        // sendToConfigServer uses configServerIp.
        setConfigServerIp();
        curCnfg = createDeviceRegistration();
        if( lonworks.isFault() )
        {
            // a way to get back into service
            lonworks.configOk();
            // restart the service if it got stopped
            if( !lonworks.isServiceRunning() )
            {
                // The link is stopped before the network is told its service started again.
                link.stop();
                lonworks.serviceStarted();
            }
        }
        startDeviceRegistration();
    }

    /** called when the local DeviceRegistration or ChannelRouting information changes
     *  configChanged is true if the DeviceRegistration has changed
     *  channelRoutingChanged is true if the ChannelRouting has changed
     */
    public void localDataChanged( boolean configChanged, boolean channelRoutingChanged )
    {
        // Only a configuration change restarts registration. A routing-only change just refreshes
        // curRoute, which goes out later on a routing request or after the server's configuration
        // reply.
        if( configChanged )
        {
            curCnfg = createDeviceRegistration();
        }
        if( channelRoutingChanged )
        {
            curRoute = createChannelRouting();
        }
        if( configChanged )
        {
            startDeviceRegistration();
        }
    }

    /** handles requests to update a local member - whose configuration may have changed */
    public void doUpdateMember( BChannelMember mem )
    {
        // nothing to do for the configserver
        if( isConfigServer )
        {
            return;
        }
        if( log.isTraceOn() )
        {
            log.trace( "doUpdate member " + mem.getCnName() );
        }
        // Only the entry for this node is rewritten from the local configuration; both local
        // messages are rebuilt and registration restarts.
        if( netCfg.isLocal( mem ) )
        {
            mem.storeLocalConfiguration( netCfg, lonworks );
            localDataChanged( true, true );
        }
    }

    private synchronized final void setConfigServerIp()
    {
        configServerIp = LonIpAddress.make( netCfg.getConfigServerIp().getInetAddress(), netCfg.getConfigServerPort() );
    }

    /**
     * starts device registration process - to the configuration server
     */
    private final void startDeviceRegistration()
    {
        // Enters WAIT_DR, sends once at once and starts the timer. delay is reset to 1 so the
        // first resend comes on the next tick.
        if( isConfigServer || netCfg.getConfigServerIp().equals( BIpAddress.DEFAULT ) == true )
        {
            // don't do anything for the configserver
            // don't do anything here, unless the config server ip is set
            return;
        }
        monitorState = WAIT_DR;
        sendDeviceRegistration();
        startTimer();
        delay = currentDelay = 1;
    }

    private final synchronized void startTimer()
    {
        // Only one ticket is kept, so repeated registration restarts do not stack timers.
        if( ticket != null )
        {
            return;
        }
        ticket = Clock.schedulePeriodically( ipChan,
                                             BRelTime.makeSeconds( 1 ), BIpChannel.channelMonitorTimeout, null );
        return;
    }

    private final synchronized void stopTimer()
    {
        if( ticket != null )
        {
            ticket.cancel();
        }
        // Cleared even when no ticket exists, so a later startTimer schedules a fresh one.
        ticket = null;
    }

    /** On Cycling 1sec timer, called when ticket times out */
    public void channelTimerCallback()
    {
        // for a configserver we just turn the timer off
        if( isConfigServer )
        {
            // A config server never registers, so a running ticket is cancelled on its first tick.
            stopTimer();
            return;
        }
        // Each state will do a different thing, and increase the delay
        switch( monitorState )
        {
            case WAIT_DR:
                // Backoff trace, starting with delay 1: resends at ticks 1, 3, 7, 15, 31 and 63,
                // then every 32 seconds. currentDelay goes 2, 4, 8, 16, 32 and stops at 32 because
                // 32 is not below 30.
                if( --delay == 0 )
                {
                    // send dr then double delay
                    sendDeviceRegistration();
                    if( currentDelay < 30 )
                    {
                        currentDelay = currentDelay * 2;
                    }
                    delay = currentDelay;
                }
                break;
            case WAIT_CM:
                // Resent every tick until rcvChannelMembership moves the state on.
                sendChannelMembershipRequest();
                break;
            case WAIT_CR:
                // IDLE is reached only once no member waits in SentDRReq or SentCRReq.
                if( updateDevices() == true )
                {
                    monitorState = IDLE;
                }
                break;
            case IDLE:
                // keep checking
                updateDevices();
                break;
        }
    }

    /**
     * Used only by spy; unknown values show their number.
     */
    private final String stateToString()
    {
        switch( monitorState )
        {
            case WAIT_DR:
                return "WAIT_DR";
            case WAIT_CM:
                return "WAIT_CM";
            case WAIT_CR:
                return "WAIT_CR";
            case IDLE:
                return "IDLE";
            default:
                return "undefined state {" + Integer.toString( monitorState ) + '}';
        }
    }

    private final void sendDeviceRegistration()
    {
        if( log.isTraceOn() )
        {
            log.trace( "send device registration to config server\n" + curCnfg.toString() );
        }
        // The same curCnfg object is also sent as type 113 in rcvDeviceConfigurationRequest, so
        // the type must be set on every send.
        curCnfg.packetType = 3;
        sendToConfigServer( curCnfg );
    }

    /**
     * Sends the current route to the config server. The only caller checks curRoute for null
     * first.
     */
    private final void sendRoute()
    {
        if( log.isTraceOn() )
        {
            log.trace( "send channel route to config server\n" + curRoute );
        }
        if( curRoute == null )
        {
            System.out.println( "****\n*****\ncurRoute==null\n" );
        }
        if( netCfg == null )
        {
            System.out.println( "****\n*****\n netCfg==null\n" );
        }
        sendToConfigServer( curRoute );
    }

    private final void sendChannelMembershipRequest()
    {
        if( log.isTraceOn() )
        {
            log.trace( "request channel membership from config server" );
        }
        // Type 100 asks for the channel membership list; it is resent each tick while in WAIT_CM.
        sendToConfigServer( new RequestMessage( 100 ) );
    }

    // received a DeviceConfigurationRequest
    // from a configserver
    private final void rcvDeviceConfigurationRequest( RequestMessage dr )
    {
        if( log.isTraceOn() )
        {
            log.trace( "receive device configuration request from " + dr.getSrcAddress() );
        }
        // Replies with curCnfg, which after a configuration reply from the server is the server's
        // copy, not the locally built one.
        curCnfg.packetType = 113;
        sendResponse( dr, curCnfg );
    }

    private final void sendResponse( RequestMessage req, LonIpMessage rspMsg )
    {
        // The reply carries the request's sequence number so the requester can pair them.
        rspMsg.sequenceNumber = req.sequenceNumber;
        send( rspMsg, LonIpAddress.make( req ) );
    }

    private final void rcvChannelMembershipRequest( RequestMessage cmr )
    {
        if( log.isTraceOn() )
        {
            log.trace( "send channel membership on request to " + cmr.getSrcAddress() );
        }
        // The membership list is rebuilt from the member table on every request.
        send( createChannelMembership(), LonIpAddress.make( cmr ) );
    }

    private final void rcvChannelRoutingRequest( RequestMessage crr )
    {
        if( log.isTraceOn() )
        {
            log.trace( "rcvChannelRoutingRequest from " + crr.getSrcAddress() + " for " + crr.ipAddress );
        }
        // A request naming DEFAULT, or an address that is neither this node's own nor its NAT
        // address, gets ack type 4 and no routing.
        BIpAddress crrIp = crr.ipAddress;
        // only answer if the request names one of my addresses
        if( crrIp.equals( BIpAddress.DEFAULT ) ||
            !( crrIp.equals( netCfg.getMyIpAddress() ) || crrIp.equals( netCfg.getNatIpAddress()) ) )
        {
            sendAck( crr, 4 );
            return;
        }
        // Rebuilt on every request so the reply shows the current subnet, node and domain data.
        curRoute = createChannelRouting();
        if( log.isTraceOn() )
        {
            log.trace( "send channel routing on request to " + crr.getSrcAddress() + '\n' + curRoute.toString() );
        }
        send( curRoute, LonIpAddress.make( crr ) );
    }

    private final BIpAddress getMyNetworkIp()
    {
        return netCfg.getMyNetworkIp();
    }

    private final int getMyPort()
    {
        return netCfg.getRcvPort();
    }

    private final ChannelRouting createChannelRouting()
    {
        // Looks up this node's own entry by network IP and receive port; without it there is
        // nothing to report, so the result is null. The message holds exactly one neuron ID, one
        // subnet/node record pointing at domain 0 and neuron ID 0, and one domain record whose
        // masks are copied from the entry.
        BChannelMember mem = memTab.findEntry( this.getMyNetworkIp(), this.getMyPort() );
        if( mem == null )
        {
            return null;
        }

        BDeviceData ldd = lonworks.getLocalLonDevice().getDeviceData();
        ChannelRouting cr = new ChannelRouting();
        cr.dateTime = mem.getRouteTimeStamp();
        cr.ucIpPort = netCfg.getRcvPort();
        cr.ucIpAdr = getMyNetworkIp();
        cr.nids = new BNeuronId[]{ldd.getNeuronId()};
        ChannelRouting.SubnetNodeRecord snr = new ChannelRouting.SubnetNodeRecord();
        snr.sn = ldd.getSubnetNodeId();
        snr.domainNdx = 0;
        snr.nidNdx = 0;
        cr.snRec = new ChannelRouting.SubnetNodeRecord[]{snr};
        ChannelRouting.DomainRecord dr = new ChannelRouting.DomainRecord();
        dr.subnetMask = mem.getSubnetMask().getByteArrayCopy();
        dr.groupMask = mem.getGroupMask().getByteArrayCopy();
        dr.domainId = lonworks.getLonNetmgmt().getDomainId();
        cr.domRec = new ChannelRouting.DomainRecord[]{dr};
        return cr;
    }

    /**
     * Builds three parallel arrays in member table order. Entry i gives member i's segment IP for
     * this config, its port and its route time stamp.
     */
    private final ChannelMembership createChannelMembership()
    {
        ChannelMembership cm = new ChannelMembership();
        cm.dateTime = BDateTime.make();
        BChannelMember[] mems = memTab.getChannelMembers();
        cm.ips = new BIpAddress[mems.length];
        cm.ports = new int[mems.length];
        cm.chanRouteTime = new BDateTime[mems.length];
        for( int i = 0; i < mems.length; i++ )
        {
            cm.ips[i] = mems[i].getSegmentIp( netCfg );
            cm.ports[i] = mems[i].getIpUcPort();
            cm.chanRouteTime[i] = mems[i].getRouteTimeStamp();
        }
        return cm;
    }

    /**
     * chanMembershipDt is set to the registration's own time. processMyDeviceConfiguration
     * compares it with the server's value to decide whether membership must be fetched again.
     */
    private final DeviceRegistration createDeviceRegistration()
    {
        DeviceRegistration dr = new DeviceRegistration();
        dr.dateTime = BDateTime.make();
        dr.ucIpPort = netCfg.getRcvPort();
        dr.ucIpAdr = getMyNetworkIp();
        dr.chanMembershipDt = dr.dateTime;
        dr.sendlistDt = sendlistDt;
        // A config server names itself; any other node names the configured server address.
        dr.configServerIp = netCfg.getIsConfigServer() ? getMyNetworkIp() : netCfg.getConfigServerIp();
        dr.configServerPort = netCfg.getConfigServerPort();
        dr.mcIps = new BIpAddress[0];
        dr.mcPorts = new int[0];
        // The id bytes come from the local device's neuron ID address.
        dr.id = lonworks.getLocalLonDevice().getNeuronIdAddress().getByteArray();
        dr.name = netCfg.getNetName();
        return dr;
    }

    // receive device configuration
    private final void rcvDeviceConfiguration( DeviceRegistration dr )
    {
        // A configuration is this node's own only when both unicast IP and port match; anything
        // else describes another member.
        if( dr.ucIpAdr.equals( getMyNetworkIp() ) && dr.ucIpPort == netCfg.getRcvPort() )
        {
            processMyDeviceConfiguration( dr );
        }
        else
        {
            processDeviceConfiguration( dr );
        }
    }

    // receive device configuration for me
    private final void processMyDeviceConfiguration( DeviceRegistration dr )
    {
        if( log.isTraceOn() )
        {
            log.trace( "receive device configuration :\n" + dr.toString() );
        }
        boolean waitingForDr = false;
        // the sender of this message becomes the new configServerIp
        if( !dr.getSrcAddress().equals( configServerIp.inetAdr ) || dr.getSrcPort() != configServerIp.port )
        {
            if( log.isTraceOn() )
            {
                log.trace( "config server ip/port changed" );
            }
            netCfg.setConfigServerIp( BIpAddress.make( dr.getSrcAddress() ) );
            netCfg.setConfigServerPort( dr.getSrcPort() );
        }
        // In WAIT_DR, a reply always moves on to WAIT_CM. Otherwise WAIT_CM is entered again only
        // if the server's membership time differs from the one held. The check must run before
        // curCnfg is replaced below.
        synchronized( this )
        {
            if( monitorState == WAIT_DR )
            {
                waitingForDr = true;
            }
            if( monitorState == WAIT_DR ||
                !dr.chanMembershipDt.equals( this.curCnfg.chanMembershipDt ) )
            {
                // channel membership changed - might be an ip changed
                // get the new one
                monitorState = WAIT_CM;
            }
        }
        curCnfg = dr;

        // Ack type 0 accepts the configuration.
        sendAck( dr, 0 );
        // The route goes out only when this reply ended WAIT_DR and a route exists.
        if( waitingForDr == true && curRoute != null )
        {
            // a configserver is waiting for me to reply, so
            // send my channel routing
            sendRoute();
        }
    }

    private final void processDeviceConfiguration( DeviceRegistration dr )
    {
        BIpAddress ip = dr.ucIpAdr;
        // Lookup falls back in order. With extended NAT it uses the message's ipAdr field. Without
        // it, when the packet source differs from the stated unicast IP, it uses the source
        // address. In that case, if the stated IP equals this node's NAT address, it is stored as
        // the member's NAT address.
        BChannelMember m = memTab.findEntry( ip, dr.ucIpPort );
        if( m == null )
        {
            // the member may be behind a NAT, look it up by its other addresses
            if( dr.hasExtendedNat )
            {
                m = memTab.findEntry( dr.ipAdr, dr.ucIpPort );
            }
            else if( !dr.getSrcAddress().equals( ip.getInetAddress() ) )
            {
                m = memTab.findEntry( dr.getSrcAddress(), dr.ucIpPort );
                if( m != null && ip.equals( netCfg.getNatIpAddress() ) )
                {
                    m.setNatIpAddress( ip );
                }
            }
            // A member found by no lookup gets ack type 4, and its configuration is dropped.
            if( m == null )
            {
                log.warning( "receive device configuration for unknown member\n" + dr.toString() );
                sendAck( dr, 4 );
                return;
            }
            // NAT data is refreshed only when the member was found by a fallback lookup.
            m.updateNat( dr );
        }
        sendAck( dr, 0 );
        if( log.isTraceOn() )
        {
            log.trace( "receive device configuration for " + m.getCnName() + " \n" + dr.toString() );
        }
        // Only a member awaiting its configuration continues. Its configuration is stored, then
        // channel routing (type 104) is requested with a DEFAULT time.
        if( m.getIState() == BMemberStateEnum.SentDRReq )
        {
            // This is what is expected here
            m.storeDeviceConfiguration( dr );
            RequestMessage crReq = new RequestMessage( 104, BDateTime.DEFAULT );
            crReq.ipAddress = m.getSegmentIp( netCfg );
            // The port is added only when another member shares the same segment IP, so the
            // receiver can tell them apart.
            if( memTab.hasDuplicateSegmentIp( crReq.ipAddress, netCfg ) )
            {
                crReq.ipUcPort = m.getIpUcPort();
            }
            // Sent to the unicast IP and port stated in the configuration, not to the packet
            // source. SentCRReq makes updateDevices resend until routing arrives.
            send( crReq, LonIpAddress.make( ip.getInetAddress(), dr.ucIpPort ) );
            m.setIState( BMemberStateEnum.SentCRReq );
        }
    }

    private final void rcvDeviceRegistration( DeviceRegistration dr )
    {
        // device registrations are meant for a configserver only
        log.error( "receive device registration - not config server" );
        // A non-server still acknowledges with type 0, so the sender stops resending.
        sendAck( dr, 0 );
    }

    // received channel membership from configserver
    private final void rcvChannelMembership( ChannelMembership cm )
    {
        if( log.isTraceOn() )
        {
            log.trace( "receive channel membership:\n" + cm.toString() );
        }
        boolean goIdle = true;
        // Works on a snapshot of the table. Each matched entry is set to null, and whatever is
        // left is removed at the end. Example: the table holds A and B and the list names B and C;
        // B is matched, C is added and A is removed.
        BChannelMember[] mems = memTab.getChannelMembers();
        for( int i = 0; i < cm.ips.length; i++ )
        {
            BIpAddress ip = cm.ips[i];
            int port = cm.ports[i];
            BChannelMember mm = null;
            for( int j = 0; j < mems.length; j++ )
            {
                // Entries match on segment IP and port together.
                if( mems[j] != null && mems[j].getSegmentIp( netCfg ).equals( ip ) && mems[j].getIpUcPort() == port )
                {
                    mm = mems[j];
                    mems[j] = null; // marked as used
                    break;
                }
            }
            // Self is recognized by IP alone; port is not compared.
            boolean isMySelf = ip.equals( getMyNetworkIp() );
            if( mm == null )
            {
                // this is a new ip
                mm = new BChannelMember();
                mm.setIpUcAddress( ip );
                mm.setIpUcPort( port );
                // The entry for this node is filled from the local configuration and marked up to
                // date, so it is never queried.
                if( isMySelf )
                {
                    mm.storeLocalConfiguration( netCfg, lonworks );
                    mm.setIState( BMemberStateEnum.UpToDate );
                }
                memTab.addMember( mm, BMemberTable.internalChange );
            }
            if( !isMySelf )
            {
                // A member still new, or whose configuration request is unanswered, gets a type 99
                // request. This keeps goIdle false, so the state becomes WAIT_CR.
                if(mm.getIState() == BMemberStateEnum.NewMember ||
                    mm.getIState() == BMemberStateEnum.SentDRReq )
                {
                    // NewMembers require absolute configs
                    mm.setIState( BMemberStateEnum.SentDRReq );
                    RequestMessage drReq = new RequestMessage( 99, BDateTime.DEFAULT );
                    drReq.ipAddress = ip;
                    send( drReq, LonIpAddress.make( ip.getInetAddress(), port ) );
                    goIdle = false;
                }
                else
                {
                    // not new, maybe an update
                    // use routeTime to determine if our copy is older or not
                    if( cm.chanRouteTime[i].isLaterThan( mm.getConfigTimeStamp() ) )
                    {
                        mm.setIState( BMemberStateEnum.SentCRReq );
                        RequestMessage crReq = new RequestMessage( 104,
                                                                   mm.getConfigTimeStamp() );
                        crReq.ipAddress = ip;
                        send( crReq, LonIpAddress.make( ip.getInetAddress(), port ) );
                    }
                    else
                    {
                        mm.setIState( BMemberStateEnum.UpToDate );
                    }
                }
            }
        }
        synchronized( this )
        {
            monitorState = goIdle ? IDLE : WAIT_CR;
        }

        // for any remaining members, remove them
        for( int i = 0; i < mems.length; i++ )
        {
            if( mems[i] != null )
            {
                memTab.removeMember( mems[i], BMemberTable.internalChange );
            }
        }
        // The table time stamp is set from the list after all additions and removals.
        memTab.setTimeStamp( cm.dateTime );
    }

    /**
     * Resends every outstanding request: type 99 for members in SentDRReq and type 104, with their
     * configuration time, for those in SentCRReq. Returns true only when none are pending; an
     * empty table gives true.
     */
    private final boolean updateDevices()
    {
        BChannelMember[] mems = memTab.getChannelMembers();
        // false while any member still waits for a configuration or routing reply
        boolean allValid = true;

        for( int i = 0; i < mems.length; i++ )
        {
            BChannelMember mem = mems[i];
            LonIpAddress dest = LonIpAddress.make( mem.getSegmentIp( netCfg ).getInetAddress(), mem.getIpUcPort() );
            if( mem.getIState() == BMemberStateEnum.SentDRReq )
            {
                RequestMessage drReq = new RequestMessage( 99, BDateTime.DEFAULT );
                drReq.ipAddress = mem.getSegmentIp( netCfg );
                send( drReq, dest );
                allValid = false;
            }
            else if( mem.getIState() == BMemberStateEnum.SentCRReq )
            {
                RequestMessage crr = new RequestMessage( 104, mem.getConfigTimeStamp() );
                crr.ipAddress = mem.getSegmentIp( netCfg );
                send( crr, dest );
                allValid = false;
            }
        }
        return allValid;
    }

    public Object foo()
    {
        return new byte[0];
    }

    private final void sendToConfigServer( LonIpMessage m )
    {
        // Goes to configServerIp as last computed by setConfigServerIp.
        send( m, configServerIp );
    }

    // received SendList
    private final void rcvSendList( SendList sl )
    {
        if( log.isTraceOn() )
        {
            log.trace("receive send list - not implemented");
        }
    }

    // received channel routing
    private final void rcvChannelRouting(ChannelRouting cr)
    {
        if ( log.isTraceOn() )
        {
            log.trace( "received channel routing:\n"+cr);
        }
        // A routing message needs at least one subnet record and one neuron ID. More than one
        // subnet record is logged but still processed.
        if ( cr.snRec.length == 0) {
            log.trace( "ChannelRouting message has no subnet records");
            return;
        }

        if ( cr.snRec.length > 1)
        {
            log.trace( "ChannelRouting message has "+cr.snRec.length+" subnet records");
        }
        if (cr.nids.length ==0) {
            log.trace("ChannelRouting message has no neuronId records");
            return;
        }
        BIpAddress ipAddr = cr.ucIpAdr;

        // Routing for an address and port not in the table is only logged; no ack is sent.
        BChannelMember member = memTab.findEntry(ipAddr,cr.ucIpPort);
        if (member == null) {
            log.trace("received ChannelRouting msg for unknown ip "+ipAddr);
            return;
        }
        // NAT data is updated before the route is stored. Only a member waiting for routing
        // becomes UpToDate; other states are kept.
        member.updateNat(cr);
        member.storeChannelRoute(cr,log);
        if (member.getIState() ==BMemberStateEnum.SentCRReq) {
            member.setIState(BMemberStateEnum.UpToDate);
        }
    }

    // received Acknowledge from sender
    private final void rcvAcknowledge(Acknowledge a)
    {
    }

    // received StatisticsRequest from sender
    private final void rcvStatusRequest(RequestMessage sr)
    {
        // The reply is built from the current statistics before the optional reset, so it reports
        // the counts being cleared.
        link.stats.updateGlobalStats(ipChan);
        StatisticsResp ma = new StatisticsResp(link.stats);

        // if clear bit is set, fire up a new link.stats
        if (sr.clear) {
            link.stats = new Statistics();
        }
        send(ma, LonIpAddress.make(sr));
    }

    // sent acknowledge to sender
    private final void sendAck(LonIpMessage dr, int ackType)
    {
        // This class passes ack types 0, 3 and 4. The request id is copied only from request
        // messages, and the ack goes to the packet's source address and port.
        Acknowledge m = new Acknowledge();
        m.dateTime = BDateTime.make();
        m.ackType = ackType;
        if (dr instanceof RequestMessage)
        {
            m.requestId = ((RequestMessage)dr).requestId;
        }

        send(m, LonIpAddress.make(dr.getSrcAddress(), dr.getSrcPort()));
    }

    /** adds the extended NAT information if enabled and sends through the link layer */
    private final void send( LonIpMessage m, LonIpAddress dest )
    {
        // Uses the useExtendedNat field read from netCfg at start and on config change.
        if ( useExtendedNat )
        {
            m.addExtendedNat( netCfg, false );
        }
        link.sendIpMessage( m, dest );
    }

    /**
     * Monitor states, in the order the timer callback moves through them.
     */
    private static final int WAIT_DR = 1;
    private static final int WAIT_CM = 2;
    private static final int WAIT_CR = 3;
    private static final int IDLE = 4;

    public void spy( SpyWriter out )
        throws Exception
    {
        // Shows the address manager's data first, then this monitor's flags and state name.
        adrMan.spy( out );
        out.startProps();
        out.trTitle( "misc" ,  1 );
        out.prop( "isConfigServer", isConfigServer );
        out.prop( "useExtendedNat", useExtendedNat );
        out.prop( "state", stateToString() );
        out.endProps();
    }

    private final void initFields()
    {
        recvQueue = new LinkedQueue();
        sendList = null;
        ticket = null;
        // Starts IDLE; startDeviceRegistration sets WAIT_DR when a config server address exists
        // and this node is not the server.
        monitorState = IDLE;
        isConfigServer = false;
        useExtendedNat = false;
        sendlistDt = BDateTime.DEFAULT;
        t = null;
    }

    public ChannelMonitor( BLonNetwork lonworks, LonIpLinkLayer link )
    {
        initFields();
        this.lonworks = lonworks;
        this.link = link;
        // The network must hold a child named ipChannel of type BIpChannel; the cast fails
        // otherwise.
        this.ipChan = (BIpChannel)lonworks.get( "ipChannel" );
        this.netCfg = ipChan.getNetworkConfig();
        this.memTab = ipChan.getMemberTable();
        this.adrMan = link.adrMan;
        log = Log.getLog( lonworks.getLogName() + ".channelMonitor" );
        // tell the ipChannel, that we are here
        ipChan.registerChannelMonitor( this );
    }

    /**
     * delay counts ticks to the next registration resend; currentDelay is the current interval,
     * doubled up to 32.
     */
    private int delay, currentDelay;
    /**
     * Holds WAIT_DR, WAIT_CM, WAIT_CR or IDLE.
     */
    private int monitorState;
    private boolean isConfigServer;
    private boolean useExtendedNat;
    /**
     * This node's registration, or the server's copy after a configuration reply.
     */
    private DeviceRegistration curCnfg;
    /**
     * Null while the member table has no entry for this node.
     */
    private ChannelRouting curRoute;
    /**
     * Stays DEFAULT here; copied into each registration.
     */
    private BDateTime sendlistDt;
    private BLonNetwork lonworks;
    private BIpChannel ipChan;
    public BIpLonNetworkConfig netCfg;
    private BMemberTable memTab;
    private LonIpLinkLayer link;
    private LonIpAddressManager adrMan;
    private Thread t;
    private boolean done;

    // for processing incoming IpMessages
    LinkedQueue recvQueue;
    BChannelMember[] sendList;
    /**
     * Unicast address and port of the config server, used for every message sent to it.
     */
    LonIpAddress configServerIp;
    /**
     * Non-null only while the periodic timer is scheduled; guarded by startTimer and stopTimer.
     */
    Clock.Ticket ticket;
    private Log log;
}
