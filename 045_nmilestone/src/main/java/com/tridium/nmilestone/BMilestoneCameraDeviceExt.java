/*
 * Finds the cameras of its parent Milestone DVR for discovery. getDiscoveryObjects asks the DVR
 * over HTTP through MilestoneHttpUtil, using the network's HTTP communicator, the DVR address and
 * its credentials, and returns the result as discovery objects. Any failure is printed, then
 * rethrown as a BajaRuntimeException that names the DVR.
 */
package com.tridium.nmilestone;

import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.nmilestone.util.MilestoneHttpUtil;
import com.tridium.nvideo.camera.BCameraDeviceExt;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Camera device extension that discovers the cameras of a Milestone DVR.
 */
public class BMilestoneCameraDeviceExt extends BCameraDeviceExt {
  public static final Property discoveryPreferences = newProperty(0, new BMilestoneCameraDiscoveryPreferences(), null);

  public static final Type TYPE = Sys.loadType(BMilestoneCameraDeviceExt.class);

  //----------------------------------------------------------------------------
  //   BValue overrides
  //----------------------------------------------------------------------------

  public Type getType()
  {
    return TYPE;
  }

  //----------------------------------------------------------------------------
  //   BIDiscoverable interface
  //----------------------------------------------------------------------------

  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences discoveryPref) throws Exception {
    // The parent must be a BMilestoneDvr; otherwise the cast throws before the try and is not
    // wrapped.
    BMilestoneDvr dvr = (BMilestoneDvr) getParent();
    Object cameras  = null;
    try {
      cameras =
        MilestoneHttpUtil.discoverCameras(dvr.getMilestoneNetwork().hcomm(),
                                          dvr.httpAddress(),
                                          dvr.getCredentials());
      // The cast sits inside the try, so a result of another type is wrapped like any discovery
      // failure.
      return (BINDiscoveryObject[]) cameras;
    } catch( Exception e ) {
      e.printStackTrace();
      throw new BajaRuntimeException( "Unable to discover camers in " + dvr.getDisplayName(null), e );
    }
  }

}
