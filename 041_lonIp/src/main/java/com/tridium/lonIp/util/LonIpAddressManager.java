package com.tridium.lonIp.util;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BMemberTable;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;
import com.tridium.lonIp.link.LonIpAddress;
import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonworks.datatypes.BLonRouteTable;
import com.tridium.lonworks.loncomm.NAppBuffer;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.enums.BLonRepeatTimer;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Context;

/*
 * This class encapsulates the logic necessary for generating the list
 * of LonIpAddresses for sending a message.
 *
 */

public class LonIpAddressManager
  implements LonIp
{

    /**
     * Indicates that we a waiting for more information.
     */
    private static final int WAIT      = 0;
    
    /**
     * Indicates that sndAdr in in the hash table.  This may only be 
     * Msg Tag Subnet Node Acknowledged or Request Response messages.
     */
    private static final int USED_HASH = 1;
    
    /**
     * Indicates that broadcast is being used to communicate with the 
     * node.
     */
    private static final int USED_BCAST = 2;
    
    /**
     * Indicates we should be receiving a response message.
     */
    private static final int RCV_RESP   = 3;
    
//------------------------------------------------------------------------
// instance variables
//------------------------------------------------------------------------        
    
    /**
     * Current state.  Values are represented using constants above.
     */
    int  state;
    /**
     * NAppBuffer tag number
     */
    int tag;
    /**
     * Destination address we are searching for in the address table.
     */
    LonAddress sndAdr;
    /**
     * Message that we are holding until we have all the information
     * necessary for sending it.  We make use of it to set our flag
     * after a response is received.
     */
    LonIpMessage ipMsgHold;
    /**
     * Broadcast list of LonIpAddresses.
     */
    LonIpAddress bcast;
    /**
     * Repeat list of LonIpAddresses.
     */
    LonIpAddress repeats;
    /**
     * Hastable: LonAddress -> LonIpAddress.  
     */
    Hashtable adrHash;
    /**
     * True when BMemberTable has changed for the state information
     * we are interested in.
     */
    boolean staleSend;
    
    private BLonNetwork lonworks;
    private BIpChannel  ipChan;
    private BIpLonNetworkConfig netCfg;
    private BMemberTable memTab;


//------------------------------------------------------------------------
// Package Level Methods
//------------------------------------------------------------------------        

    /**
     * Called when a response message is received.  We may add the
     * message source to the hash table of responders.
     */
    public synchronized void receivedResponseMessage(LonIpMessage msg, int msgTag)
    {
         // note that this is only true for BChannelMembers found in the BMemberTable.
         if ((state == USED_BCAST) && (tag == msgTag))
         {
             // put the address in the list
             BChannelMember newMem = memTab.findEntry(msg.getSrcAddress(),
                                                      msg.getSrcPort());
             // newMem is null if the source is not in the member table; the learned entry also
             // carries the repeat list.
             LonIpAddress addr = new LonIpAddress(newMem, netCfg);
             addr.copyToNext(repeats);
             // The address that answered a broadcast is cached, so later messages to sndAdr go
             // unicast.
             adrHash.put(sndAdr, addr);
         }
         
         // a response arrived for the held message, so don't retransmit it
         if ((tag == msgTag) && (ipMsgHold != null))
         {
            // The held message is told a response came, and the reference is dropped so no later
            // response matches it.
            ipMsgHold.responseReceived();
            ipMsgHold = null;
         }
         
         // The state becomes RCV_RESP even for a tag that does not match.
         state = RCV_RESP;
    }
    
    /**
     * The LonIpMessage will provide us with a NAppBuffer and we will fill
     * out the sendlist.  The possiblilities are: bcast or hash lookup.
     */
    public synchronized void getSendList(LonIpMessage msg, NAppBuffer nab)
    {
        // The lists are rebuilt lazily on the first send after a member change.
        if (staleSend) updateSendLists();
        
        // don't remove a broadcast - because we haven't sent one yet.
        if (state == USED_HASH) adrHash.remove(sndAdr); 
        
        // get the destination address
        LonAddress a = nab.getDestAddress();
        // Address types 0, 3 and 126 always go to every member in the broadcast list.
        switch (a.getAddressType())
        {
            case 0:
            case 3:
            case 126:
            {
                state = WAIT;
                msg.sendList = bcast;
                break;
            }
            default:
            {
                tag = nab.getTag();
                boolean holdMessage = false;
                BLonRepeatTimer rt = null;
                
                // a request or response message
                if (!nab.isResp())
                {
                    switch (nab.getServiceType().getOrdinal())
                    {
                        // Ordinals 0 and 3 expect a reply, so they use the transmit timer and hold
                        // the message; ordinal 1 repeats without a hold.
                        case 0:
                        {
                            rt = nab.getTransmitTimer();
                            holdMessage = true;
                            break;
                        }
                        case 1:
                        {
                            rt = nab.getRepeatTimer();
                            break;
                        }
                        case 3:
                        {
                           rt = nab.getTransmitTimer();
                           holdMessage = true;
                           break;
                        }
                        default: break;
                    }
                    
                    if (rt != null)
                    {
                        // The retry count and timer are copied only for request messages with a
                        // known timer.
                        msg.retries = nab.getRetryCount();
                        msg.repeatTime = rt.getTime();
                    }
                }
                
                // this could either be a response or a subnet node message
                LonIpAddress ipDest = (LonIpAddress) adrHash.get(a);
                sndAdr = a;
                
                if (ipDest != null)
                {
                    state = (holdMessage) ? USED_HASH : WAIT;
                    msg.sendList = ipDest;
                }
                else
                {
                    // An unknown destination is broadcast, and receivedResponseMessage caches
                    // whoever answers with the same tag.
                    state = USED_BCAST;
                    msg.sendList = bcast;
                }
                
                // hold the message until its response arrives
                if (holdMessage)
                {
                    ipMsgHold = msg;
                }
                break;
            }
        }
    }

    /**
     * Set a flag that the addresses we send might need to
     * be updated.
     */
    public void memberChanged(Context cx)
    {
        staleSend = true;
    }
    
    /**
     * Rebuild the broadcast list, repeat list and address hash
     * from the member table.
     */
    private final void updateSendLists()
    {
        // figure out what things to send to
        BChannelMember[] members = memTab.getChannelMembers();      
        
        // The masks are computed from remote members but not used after the loop.
        int maxSubnetMask = 1;
        int maxGroupMask = 0;
        
        LonIpAddress bcastList = null;
        LonIpAddress repeatList = null;
        
        Hashtable bDestTable = new Hashtable(64);
        
        // The repeat list is built first, because every entry copied into the hash below takes it
        // as its tail.
        for (int i = 0; i < members.length; i++)
        {
            BIpLonRouterTypeEnum x = members[i].getRouterType();
            if ((x == BIpLonRouterTypeEnum.Bridge) || (x == BIpLonRouterTypeEnum.Repeater))
            {
                LonIpAddress addr = new LonIpAddress(members[i], netCfg);
                addr.next = repeatList;
                repeatList = addr;
            }
        }
        
        for (int i = 0; i < members.length; i++)
        {
            // Local members are left out of the broadcast list and the hash.
            if (!netCfg.isLocal(members[i]))
            {
                maxSubnetMask = findMax(members[i].getSubnetMask(), maxSubnetMask);
                maxGroupMask = findMax(members[i].getGroupMask(), maxGroupMask);
                
                // add it to the broadcast list
                LonIpAddress newAddr = new LonIpAddress(members[i], netCfg);
                newAddr.next = bcastList;
                bcastList = newAddr;
                
                // put a copy of this in the address hash table: subnetnode and neuronId
                bDestTable.put(members[i].getSubnetNode(), newAddr.copy(repeatList));
                bDestTable.put(members[i].getNeuronId(), newAddr.copy(repeatList));                
            }
        }
        
        // The new lists are built outside the lock and swapped in together, so a sender never sees
        // them half built.
        synchronized (this)
        {
            bcast = bcastList;
            staleSend = false;            
            adrHash = bDestTable;
            repeats = repeatList;            
        }
    }
    
    /**
     * Return the last position at or after i whose route table flag
     * is clear, or i if there is none.
     */
    private final int findMax(BLonRouteTable rTab, int i)
    {
        int max = i;
        // The scan stops at 254; cur = 255 is never checked.
        for (int cur = i; cur < 255; cur++)
        {
            if (!rTab.getFlag(cur))
            {
                max = cur;
            }
        }
        
        return max;
    }
    
    /**
     * Spy this object.
     */
    public void spy(SpyWriter out) throws Exception
    {               
        out.startProps();
        out.trTitle("sendlist", 1);
        out.prop("bcast", ipToString(bcast));
        out.prop("repeats", ipToString(repeats));
        out.endProps();
        
        out.startProps();
        out.trTitle("adrHash", 1);
        // adrHash is null until the first rebuild, so spying before any send builds the lists
        // first.
        if (adrHash == null) 
            updateSendLists();
        Enumeration en = adrHash.keys();
        while (en.hasMoreElements())
        {
            LonAddress la = (LonAddress) en.nextElement();
            LonIpAddress addr = (LonIpAddress) adrHash.get(la);
            out.prop(la, ipToString(addr));
        }
        out.endProps();       
    }
    
    private final String ipToString(LonIpAddress addr)
    {
        StringBuffer ips = new StringBuffer();        
        while (addr != null)
        {
            ips.append(addr).append(", ");
            addr = addr.next;
        }
        
        return ips.toString();
    }

//------------------------------------------------------------------------
// Construction
//------------------------------------------------------------------------        
    
    private final void reset()
    {
        state = WAIT;
        ipMsgHold = null;
        staleSend = true;
    }
    
    public LonIpAddressManager(BLonNetwork lw, LonIpLinkLayer ll)
    {
        // staleSend starts true, so the first getSendList builds the lists.
        reset();
        
        lonworks = lw;
        // The network must hold a BIpChannel named ipChannel, or this cast or the next call fails.
        ipChan   = (BIpChannel) lw.get("ipChannel");
        netCfg   = ipChan.getNetworkConfig();
        memTab   = ipChan.getMemberTable();
        
        ((BIpChannel) lw.get("ipChannel")).registerAddressManager(this);
    }

}
