package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonCommConfig;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonIpNetwork is the primary interface for LON over IP networks.
 *
 */
public class BLonIpNetwork
    extends BLonNetwork
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    /**
     * Slot for the LON comm configuration.
     */
    public static final Property lonCommConfig = newProperty(0, new BIpLonCommConfig(), null);

    /**
     * Slot for the local LON device.
     */
    public static final Property localLonDevice = newProperty(0, new BIpLocalDevice(), null);

    /**
     * Slot for IP Channel.
     * @see com.tridium.lonIp.BLonIpNetwork#getIpChannel()
     * @see com.tridium.lonIp.BLonIpNetwork#setIpChannel(com.tridium.lonIp.datatypes.BIpChannel v)
     */
    public static final Property ipChannel = newProperty(0, new BIpChannel(), null);

    /**
     * Get the IP Channel.
     * @see com.tridium.lonIp.BLonIpNetwork#ipChannel
     */
    public com.tridium.lonIp.datatypes.BIpChannel getIpChannel() { return (com.tridium.lonIp.datatypes.BIpChannel)get(ipChannel); }

    /**
     * Set the IP Channel.
     * @see com.tridium.lonIp.BLonIpNetwork#ipChannel
     */
    public void setIpChannel(com.tridium.lonIp.datatypes.BIpChannel v) { set(ipChannel, v, null); }

    //region Type

    @Override
    public Type getType() { return TYPE; }
    /**
     * The channel, comm config and local device slots are each created with a default instance, so
     * getIpChannel does not return null on a new network.
     */
    public static final Type TYPE = Sys.loadType(BLonIpNetwork.class);

    //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Defaults
  ////////////////////////////////////////////////////////////////

    /**
     * Default constructor.
     */
    public BLonIpNetwork()
    {
    }

  ////////////////////////////////////////////////////////////////
  // BINavNode overrides
  ////////////////////////////////////////////////////////////////

    /**
     * Return the navigation children of this component, with the IP channel first.
     */
    public BINavNode[] getNavChildren()
    {
        // The IP channel is placed ahead of the inherited children, so it is listed first in
        // navigation.
        BINavNode[] base = super.getNavChildren();
        // The Array is typed with the BINavNode class so that trim() returns a real BINavNode[]
        // and the cast cannot fail.
        Array ret = new Array(binNavNodeClass == null ? (binNavNodeClass = BLonIpNetwork.loadClass("[Ljavax.baja.nav.BINavNode;", false)) : binNavNodeClass);

        ret.add(getIpChannel());
        for (int i = 0; i < base.length; i++)
            ret.add(base[i]);
        return (BINavNode[])ret.trim();
    }
    
    /**
     * The class is cached after the first lookup, so later calls skip the reflection.
     */
    static Class binNavNodeClass;
    
    /**
     * Loads a class by name; unless asIs is set, returns the component type
     * of the named array class.
     */
    static Class loadClass(String className, boolean asIs)
    {
        try
        {
            Class cls = Class.forName(className);
            // With asIs false, an array descriptor string resolves to its element type; with true,
            // the named class is returned unchanged.
            return (asIs) ? cls : cls.getComponentType();
        }
        catch (ClassNotFoundException e)
        {
            String message = e.getMessage();
            throw new NoClassDefFoundError(message);        
        }
    }
    
}
