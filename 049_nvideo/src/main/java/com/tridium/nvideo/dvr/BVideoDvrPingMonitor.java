/*
 * A ping monitor that lives under a DVR and pings that DVR's cameras: it takes its DVR from its
 * parent, its network from that DVR, and its targets by filtering the DVR's cameras.
 */
package com.tridium.nvideo.dvr;

import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoDvrPingMonitor monitors the reachability of the camera components
 * installed under a video DVR.
 */
public class BVideoDvrPingMonitor
      extends BPingMonitor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoDvrPingMonitor.class);

  public BIVideoDvr getDvr() { return (BIVideoDvr)getParent(); }

  /**
   * The DVR must also be a BDevice for this cast to work.
   */
  public BDeviceNetwork getNetwork() { return ((BDevice)getDvr()).getNetwork(); }

  /**
   * Returns the pingable cameras of the DVR.
   */
  public BIPingable[] getPingables()
  {
    // Only cameras that implement BIPingable are kept, and trim returns an array sized to that
    // count, which is empty when no camera qualifies.
    BIVideoCamera[] cams = getDvr().getCameraExt().getAllCameras();
    Array a = new Array(BIPingable.class);
    for(int i=0; i<cams.length; ++i)
    {
      if (cams[i] instanceof BIPingable)
      {
        a.add((BIPingable)cams[i]);
      }
    }
    return (BIPingable[])a.trim();
  }
}
