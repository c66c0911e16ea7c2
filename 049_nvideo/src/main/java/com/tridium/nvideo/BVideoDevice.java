/*
 * Base component for devices in a video network. It carries a video-device-id property, finds its
 * owning BVideoNetwork by walking up the component tree, and caches that network in a field.
 * Asynchronous work is routed through the cached network. The nav tree view of the device is
 * filtered down to child devices, device extensions and dynamically added children.
 */
package com.tridium.nvideo;

import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.datatypes.BNullVideoDeviceId;
import com.tridium.nvideo.datatypes.BVideoDeviceId;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFuture;

public abstract class BVideoDevice extends BNDevice
{
    /*- VideoDevice properties ------------------------------------------------------------*/

    public static final Property videoDeviceId = newProperty(0, new BNullVideoDeviceId(), SfUtil.incl("ed"));

    public BVideoDeviceId getVideoDeviceId() { return (BVideoDeviceId)get(videoDeviceId); }

    public void setVideoDeviceId(BVideoDeviceId id) { set(videoDeviceId, id, null); }
  
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVideoDevice.class);
  
    // Async work is handed to the parent video network.
    public IFuture postAsync(Runnable r) { return vnetwork().postAsync(r); }

    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////
    // Constructor and associated methods.
    ///////////////////////////////////////////////////////////////////
    public BVideoDevice()
    {
        // The device starts with no cached network, so the first vnetwork() call performs the
        // parent lookup.
        clearVnetwork();
    }

    private final void clearVnetwork()
    {
        vnetwork = null;
    }
    ///////////////////////////////////////////////////////////////////////////

    public BVideoNetwork vnetwork()
    {
        // The ancestor search runs on the first call. If it finds nothing, the field stays null
        // and the search is repeated on the next call.
        if (vnetwork == null)
        {
            vnetwork = (BVideoNetwork)DrUtil.getParent(this, BVideoNetwork.TYPE);
        }
        return vnetwork;
    }
  
    // only devices, device extensions and dynamic children are shown in the nav tree
    public BINavNode[] getNavChildren()
    {
        BINavNode[] baseKids = super.getNavChildren();
        Array a = new Array(BINavNode.class);
        for(int i = 0; i < baseKids.length; ++i)
        {
            // Each base nav child is cast to BComponent so the dynamic flag of its parent property
            // can be checked.
            BComponent c = (BComponent)baseKids[i];
            if (c instanceof BDevice || c instanceof BDeviceExt || c.getPropertyInParent().isDynamic())
                a.add(c);
        }
        // trim returns an array sized to the kept children; for example, keeping 2 of 5 base
        // children gives a length-2 array.
        return (BINavNode[])a.trim();
    }

    /**
     * Package-visible cache of the owning network, filled by vnetwork().
     */
    BVideoNetwork vnetwork;
}
