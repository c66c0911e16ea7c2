package com.tridium.ddfVideo;

import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.BDdfWorker;
import com.tridium.videoDriver.BIVideoNetwork;

import javax.baja.license.LicenseException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfVideoNetwork is the the superclass of all Video Network drivers
 *
 */
public abstract class BDdfVideoNetwork
  extends BDdfNetwork
  implements BIVideoNetwork
{

    ////////////////////////////////////////////////////////////////
    // Property
    ////////////////////////////////////////////////////////////////

    public static final Property foxVideoStreamPreferred = newProperty(0, false, null);
    /**
     * Flags value 4 is passed here while foxVideoStreamPreferred uses 0.
     */
    public static final Property backgroundProcessor = newProperty(4, new BDdfWorker(), null);

    ////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////

    public boolean getFoxVideoStreamPreferred()
    {
        // False unless changed, per the property default.
        return getBoolean(foxVideoStreamPreferred);
    }

    public void setFoxVideoStreamPreferred(boolean v)
    {
        setBoolean(foxVideoStreamPreferred, v, null);
    }

    /**
     * Unchecked cast of the backgroundProcessor slot value.
     */
    public BDdfWorker getBackgroundProcessor()
    {
        return (BDdfWorker)get(backgroundProcessor);
    }

    public void setBackgroundProcessor(BDdfWorker val)
    {
        set(backgroundProcessor, val, null);
    }


    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDdfVideoNetwork.class);


    /**
     * No device folder type is defined at this level.
     */
    public Type getDeviceFolderType()
    {
        // Subclasses are expected to override; callers must handle null here.
        return null;
    }

    /**
     * No device type is defined at this level.
     */
    public Type getDeviceType()
    {
        // Subclasses are expected to override; callers must handle null here.
        return null;
    }


    /**
     * Checks the videoDriver license before starting; a missing license
     * puts the network into config fault.
     */
    public final void started()
        throws Exception
    {
        try
        {
            // Checked on every start; a LicenseException skips videoNetworkStarted() entirely.
            Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
            videoNetworkStarted();
        }
        catch( LicenseException e )
        {
            // Only LicenseException is caught; other exceptions from videoNetworkStarted()
            // propagate and super.started() is not reached.
            configFatal(e.toString());
        }

        // Runs after both the licensed and the faulted path, so base startup happens even without
        // a license.
        super.started();
    }

    /**
     * Called from started() when the videoDriver feature is licensed.
     */
    public void videoNetworkStarted()
        throws Exception
    {
    }

}
