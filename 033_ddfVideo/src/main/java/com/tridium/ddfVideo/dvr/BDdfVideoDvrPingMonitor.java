/*
 * A ping monitor that lives under a video recorder, which is its parent, and reports that
 * recorder's network along with the cameras that can be pinged. The list of pingables is rebuilt
 * on every call from the recorder's camera extension, keeping only the cameras that implement
 * BIPingable.
 */
package com.tridium.ddfVideo.dvr;

import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

public class BDdfVideoDvrPingMonitor
    extends BPingMonitor

{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Property management
////////////////////////////////////////////////////////////////

    public BIVideoDvr getDvr() {
        // If the parent does not implement BIVideoDvr, this cast throws ClassCastException, and
        // every other method here depends on it.
        return (BIVideoDvr)getParent();
    }

////////////////////////////////////////////////////////////////
// Abstract interface overrides
////////////////////////////////////////////////////////////////

    /**
     * Override to get network of this device.
     */
    public BDeviceNetwork getNetwork()     { return ((BDevice)getDvr()).getNetwork(); }

    /**
     * Override to get the pingable devices for this device.
     */
    public BIPingable[] getPingables() {
        BIVideoCamera[] vCams = getDvr().getCameraExt().getAllCameras();
        Array cams = new Array(BIPingable.class);
        for(int i = 0; i < vCams.length; i++) {
            // Cameras that cannot be pinged are skipped rather than causing a failure.
            if(vCams[i] instanceof BIPingable) cams.add((BIPingable)vCams[i]);
        }
         // trim returns an array sized to the cameras that were kept, which is an empty array when
         // there are none.
         return (BIPingable[])cams.trim();
    }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  /*+ 
   + TYPE
   + This must be last property.
   +*/
        public static final Type TYPE = Sys.loadType(BDdfVideoDvrPingMonitor.class);
  /**
   * Public no-argument constructor, which the property default new BDdfVideoDvrPingMonitor() in
   * BDdfVideoDvr relies on.
   */
  public BDdfVideoDvrPingMonitor()
  {
  }

}
