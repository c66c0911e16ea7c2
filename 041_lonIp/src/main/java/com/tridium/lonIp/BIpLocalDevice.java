/*
 * The local LON node that sits on an IP network. On start it gives itself an identity if it has
 * none, registers with the network's address manager, and registers the network's message receiver
 * for service-pin messages. Changes to addressing fields, and each completed bind, push updated
 * local routes to the IP channel's local member. Pings always succeed, and the local NV manager
 * agent is hidden from the agent list.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonworks.ui.device.BLocalNvManager;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.lonworks.BLocalLonDevice;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BProgramId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.enums.BLonMfgId;
import javax.baja.lonworks.enums.BLonNodeState;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpLocalDevice represents very basic Lon Node on the network.
 *
 */
public class BIpLocalDevice
    extends BLocalLonDevice
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BIpLocalDevice.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    /**
     * Constructor.
     */
    public BIpLocalDevice() { }

    /** @inheritDoc */
    public void added(Property p, Context c) {}

    /** @inheritDoc */
    public void removed(Property p, BValue v, Context c) { }

    /** @inheritDoc */
    public void checkAdd(String slotName, BValue value, int flags, BFacets facets, Context c) { }

    /** @inheritDoc */
    public void renamed(Property p, String oldName, Context c) { }


    /** @inheritDoc */
    public void started()
        throws Exception
    {
        updateFaultCause();
        BDeviceData devData = getDeviceData();
        // A default neuron id means the device was never set up, so identity fields are filled in
        // only then; an identity already stored is kept across restarts.
        if (devData.getNeuronId().equals(BNeuronId.DEFAULT))
        {
            // A random id stands in because this node has no hardware neuron id.
            devData.setNeuronId(createNeuronId());
            devData.setProgramId(IpLonProgramId);
            devData.setNodeState(BLonNodeState.configOnline);
            devData.setSubnetNodeId(BSubnetNode.make(1, 127));
            devData.setChannelId(1);
        }
        // Set on every start, not only when the identity is first filled in.
        devData.setAddressCount(15);
        lonNetwork().addressManager().registerLonDevice(this);
        // The class is resolved on first use and cached in a static field. Passing false to
        // loadClass turns the array descriptor into its component class, ServicePin.
        lonNetwork().lonComm().registerLonListener(
            lonNetwork().netMessageReceiver(), 127, null,
            servicePinClass == null ? (servicePinClass = BIpLocalDevice.loadClass("[Lcom.tridium.lonworks.netmessages.ServicePin;", false)) : servicePinClass);
    }

    /** @inheritDoc */
    public void forceStart()
    {
    }

    /** @inheritDoc */
    public void deviceDataChanged(Property p, Context cx)
    {
        // Only these four fields affect routing, so other property changes are ignored.
        if (p == BDeviceData.neuronId || p == BDeviceData.subnetNodeId ||
            p == BDeviceData.channelId || p == BDeviceData.addressTable)
        {
            // The channel is looked up by slot name, so a network without an "ipChannel" slot
            // makes this a no-op.
            BIpChannel ipChnl = (BIpChannel)getNetwork().get("ipChannel");
            if (ipChnl == null)
                return;

            BChannelMember localMember = ipChnl.getLocalMember();
            if (localMember != null)
                localMember.updateLocalRoutes(this, true);
        }
    }

    /** @inheritDoc */
    public void bindComplete()
    {
        // Same route refresh as deviceDataChanged, run once binding finishes.
        BIpChannel ipChnl = (BIpChannel)getNetwork().get("ipChannel");
        if (ipChnl == null)
            return;
        
        BChannelMember localMember = ipChnl.getLocalMember();
        if (localMember != null)
            localMember.updateLocalRoutes(this, true);
    }

    /** @inheritDoc */
    public void updateNodeState()
    {
    }

    /** @inheritDoc */
    public void updateDomainTable()
    {
    }

    /** @inheritDoc */
    public void doPing()
    {
        pingOk();
    }


    /**
     * Build a neuron id from the low six bytes of a random double's bit pattern.
     */
    final private BNeuronId createNeuronId()
    {
        // Math.random() returns a value in [0, 1); its IEEE bit pattern supplies the bytes.
        long l = Double.doubleToLongBits(Math.random());
        byte[] data = new byte[6];
        for (int i = 0; i < data.length; i++) {
            // Bytes are taken lowest first. For example, bits ending in 0x0102 give data[0]=0x02
            // and data[1]=0x01.
            data[i] = (byte)(l & 0xFF);
            l >>= 8;
        }
        return BNeuronId.make(data);
    }

    /** @inheritDoc */
    public AgentList getAgents(Context cx)
    {
        // Starts from the inherited agents and removes each one whose type is BLocalNvManager.
        AgentList al = super.getAgents(cx);
        AgentInfo[] infos = al.list();
        for (int i = 0; i < infos.length; i++)
            if (infos[i].getAgentType().is(BLocalNvManager.TYPE))
                al.remove(i);
        return al;
    }

    private static final BProgramId IpLonProgramId;

    static
    {
        // Built once when the class loads; it is applied only when a fresh identity is filled in
        // at start.
        IpLonProgramId =
            BProgramId.make(9,
                BLonMfgId.tridium, 0x103,
                0x8000, 4);
    }

    static Class servicePinClass;
    /**
     * Loads a class by name; unless asIs is set, returns the component type
     * of the named array class.
     */
    static Class loadClass(String className, boolean asIs)
    {
        try
        {
            Class cls = Class.forName(className);
            // With asIs false, a descriptor such as
            // "[Lcom.tridium.lonworks.netmessages.ServicePin;" yields ServicePin.class.
            return (asIs) ? cls : cls.getComponentType();
        }
        catch (ClassNotFoundException e)
        {
            // The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError
            // that keeps the original message.
            String message = e.getMessage();
            throw new NoClassDefFoundError(message);        
        }
    }
    
}
