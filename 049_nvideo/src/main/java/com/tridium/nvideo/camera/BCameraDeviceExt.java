/*
 * Device extension that holds a device's cameras and folds the parent video system's condition
 * into each camera's status. Cameras are found as descendants of any depth that implement
 * BIVideoCamera. The camera type offered for new children comes from the owning device, which is
 * cast to BIVideoDeviceSystem, and folders use BCameraFolder. updateStatus drives the status path:
 * each camera first recomputes its own status, then mergeDvrStatusToCamera overlays the system's
 * disabled, down and fault conditions. As a discovery host, the submit action stores the requested
 * preferences and starts a BNDiscoveryJob for this extension.
 */
package com.tridium.nvideo.camera;

import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BIVideoCameraDeviceExt;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BCameraDeviceExt  extends BDeviceExt implements BIVideoCameraDeviceExt, BIDeviceFolder, BINDiscoveryHost
{
    /*- BCameraDeviceExt properties ------------------------------------------------------------*/
    public static final Property discoveryPreferences = newProperty(0, new BNDiscoveryPreferences(), null);
    public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
    public void setDiscoveryPreferences(BNDiscoveryPreferences d) { set(discoveryPreferences, d, null); }

    /*- BCameraDeviceExt actions ------------------------------------------------------------*/

    public static final Action submitDiscoveryJob = newAction(4, new BNDiscoveryPreferences(), null);
    public BOrd submitDiscoveryJob(BNDiscoveryPreferences p) { return (BOrd)invoke(submitDiscoveryJob, p, null); }


    public BCameraDeviceExt() {}

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCameraDeviceExt.class);

    /**
     * The owning device must implement BIVideoDeviceSystem, or this cast throws
     * ClassCastException.
     */
    public BIVideoDeviceSystem getVideoSystem() { return (BIVideoDeviceSystem)getDevice(); }

    ////////////////////////////////////////////////////////////////////////
    // Accessors
    ////////////////////////////////////////////////////////////////////////
    protected Type getCameraFolderType() { return BCameraFolder.TYPE; }
    protected Type getCameraType() { return getVideoSystem().getVideoCameraType(); }

    /**
     * Searches every descendant, so cameras inside nested camera folders are included, and returns
     * the matches as a BIVideoCamera array.
     */
    public BIVideoCamera[] getAllCameras() { return (BIVideoCamera[])DrUtil.getDecendantsByClass(this, BIVideoCamera.class); }

    /**
     * Merges the disabled, down and fault condition of the parent video system device into the camera status.
     * @param viC the camera device
     */
    protected void mergeDvrStatusToCamera(BDevice viC)
    {
        BIVideoDeviceSystem dvrNetwork = getVideoSystem();
        BDevice viN = null;
        if (dvrNetwork instanceof BDevice)
        {
            viN = (BDevice)dvrNetwork;
        }

        // The starting bits are kept so that the status is written only when the merge changes
        // something.
        int oldStatusBits = viC.getStatus().getBits();
        int statusBits = viC.getStatus().getBits();

        // bit 1: disabled
        if ((viC.getEnabled() == false) ||
            (viN.isDisabled() == true))
        {
            // Either the camera or the system being disabled sets the disabled bit; the bit is
            // cleared only when both are enabled.
            statusBits |= 1;
        }
        else
        {
            statusBits &= ~1;
        }

        // bit 4: down
        if ((viC.getHealth().getDown() == true) ||  // ping status
            (viN.isDown() == true))
        {
            // The down bit is set when the camera's ping health is down or the whole system is
            // down, and is otherwise cleared.
            statusBits |= 4;
        }
        else
        {
            statusBits &= ~4;
        }

        // bit 2: fault
        if ((viC.isFatalFault() == true) ||
            (viC.isFault() == true) ||
            (viN.isFault() == true) ||
            (viN.isFatalFault() == true))
        {
            // Any of the four fault flags, on either the camera or the system, marks the camera as
            // faulted.
            statusBits |= 2;

            // keep the camera's own fault cause; take the system's only if the camera has none
            String lCause = viC.getFaultCause();
            String nCause = viN.getFaultCause();
            // Trimming treats a whitespace-only cause as empty. For example, a camera cause of "
            // " with a system cause of "offline" takes "offline", while a camera cause of "no
            // stream" is kept.
            if ((lCause.trim().length() == 0) && (nCause.trim().length() > 0))
            {
                viC.setFaultCause(nCause);
            }
        }
        else
        {
            statusBits &= ~2;
            // Clearing the fault also blanks the cause, so a system fault cause copied earlier
            // does not outlive the fault.
            viC.setFaultCause("");
        }

        // Example: a camera at bits 4 (down) that is now enabled, reachable and unfaulted, under a
        // disabled system, goes 4, then 5, then 1, then 1. Since 1 differs from 4, the status
        // becomes 1.
        if (oldStatusBits == statusBits)
            return;

        viC.setStatus(BStatus.make(statusBits));
    }

    public void updateStatus()
    {
        BIVideoCamera[] cams = getAllCameras();
        for (int i = 0; i < cams.length; i++)
        {
            // Only cameras that are also BDevice instances are refreshed. The camera's own
            // updateStatus runs before the merge, so the merge reads the bits just computed.
            if (cams[i] instanceof BDevice)
            {
                ((BDevice)cams[i]).updateStatus();
                mergeDvrStatusToCamera(((BDevice)cams[i]));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // BIDeviceFolder
    ////////////////////////////////////////////////////////////////////////
    public Type getDeviceType() { return getCameraType(); }
    /**
     * Declared final, so subclasses change the folder type through getCameraFolderType instead.
     */
    public final Type getDeviceFolderType() { return getCameraFolderType(); }

    public BFolder getDiscoveryFolder()
    {
        return null;
    }

    
    /**
     * Disabled and fault state are taken from the owning device rather than kept on the extension.
     */
    public boolean isDisabled()
    {
        return getDevice().isDisabled();
    }
    
    public boolean isFault()
    {
        return getDevice().isFault();
    }
    
    

    public BOrd doSubmitDiscoveryJob(BNDiscoveryPreferences prefs)
    {
        // Two separate copies are made: one is stored as this extension's discoveryPreferences
        // property and the other is given to the job, so the two are distinct objects.
        setDiscoveryPreferences((BNDiscoveryPreferences)prefs.newCopy());
        BNDiscoveryJob job = new BNDiscoveryJob(this);
        job.setDiscoveryPreferences((BNDiscoveryPreferences)prefs.newCopy());
        // Submits the job and returns the ord that identifies it.
        return job.submit(null);
    }

    @Override
    public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception
    {
        throw new BajaRuntimeException("Not Implemented");
    }

    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.make("module://videoDriver/icons/cameraExt.png");
}
