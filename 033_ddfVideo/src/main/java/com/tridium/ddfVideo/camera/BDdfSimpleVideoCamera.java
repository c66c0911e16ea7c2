package com.tridium.ddfVideo.camera;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.comm.req.BIDdfPingRequest;
import com.tridium.ddf.comm.req.IDdfPingable;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.BDdfVideoDevice;
import com.tridium.ddfVideo.DdfVideoLexicon;
import com.tridium.ddfVideo.comm.req.BIDdfCameraTimeReq;
import com.tridium.ddfVideo.comm.rsp.BIDdfCameraTimeRsp;
import com.tridium.videoDriver.BIVideoNetwork;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.license.LicenseException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

/**
 * BDdfSimpleVideoCamera is a simple DDF video camera device.
 */
public class BDdfSimpleVideoCamera extends BDdfVideoDevice implements BIVideoCamera
{

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Method called by platform when component is started.
   */
  public final void started() throws Exception
  {
      // The license check runs before videoCameraStarted, so an unlicensed station never runs the
      // driver's first ping or clock sync.
      try
      {
          Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
          videoCameraStarted();
      }
      catch(LicenseException e)
      {
          // A license failure only marks the device config-fatal. super.started still runs below.
          // Any other exception from videoCameraStarted propagates and skips super.started.
          configFatal(e.toString());
      }
      super.started();
  }

  /**
   * Camera drivers should override this and do first ping or clock sync stuff.
   * Camera has been officially started if this has no exceptions.
   */
  public void videoCameraStarted() throws Exception { }

  public static final Type TYPE = Sys.loadType(BDdfSimpleVideoCamera.class);
  public Type getType() { return TYPE; }

  /**
   * This is like toString().
   */
  public String getCameraDescription() { return toString(); }

  /**
   * Get the next parent DVR, if any!
   */
  public BIVideoDvr getDvr()
  {
    // Walks up through every ancestor, not just the direct parent. Returns null when no ancestor
    // implements BIVideoDvr, including when there is no parent at all.
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BIVideoDvr))
      parent = parent.getParent();
    return (BIVideoDvr)parent;
  }

  /**
   * Get the parent IVideoNetwork, if any!
   */
  public BIVideoNetwork getVideoNetwork()
  {
    // Same ancestor walk as getDvr, stopping at the first BIVideoNetwork. Returns null if there is
    // none.
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BIVideoNetwork))
      parent = parent.getParent();
    return (BIVideoNetwork)parent;
  }

////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////


  /**
   * Do a ping request, using this device and every device that
   * shares its device id as the pingable source.
   */
  public void doPing() throws Exception
  {
    // A null request means the driver has no ping, so nothing is sent.
    BIDdfPingRequest req = makePingRequest();
    if (req != null)
    {
      // first find pingable pointers
      Array pingable = new Array(IDdfPingable.class);
      BIVideoDvr dvr = getDvr();
      Object[] devices = null;
      // Cameras under a DVR are matched only against that DVR's cameras. Otherwise every device on
      // the DDF network is a candidate.
      if (dvr == null)
        devices = ((BDdfNetwork)getNetwork()).getDevices();
      else
        devices = dvr.getCameraExt().getAllCameras();
      for(int i=0; i<devices.length; i++)
      {
        // Entries that are not DDF devices cannot carry a device id, so they are skipped.
        if (!(devices[i] instanceof BDdfDevice)) continue;

        BDdfDevice device = (BDdfDevice)devices[i];
        // This device is always included. Others are included only when their device id is
        // equivalent, so one ping reply can update every device that addresses the same hardware.
        if (device == this || device.getDeviceId().equivalent(getDeviceId()))
        {
          // Keeps each device once, even if the source array lists it twice.
          if (!pingable.contains(device))
          {
            pingable.add(device);
          }
        }
      }

      // communicate
      IDdfPingable[] pingables = (IDdfPingable[])pingable.trim();
      // The request's pingable source holds at least this device.
      req.setPingableSource(pingables);

      // Blocks the calling thread until the communicator finishes with the request.
      DdfRequestUtil.communicateSync(getDdfCommunicator(), req);
    }
  }


////////////////////////////////////////////////////////////////
// Clock Sync
////////////////////////////////////////////////////////////////

  /**
   * Get the camera's real world time.
   * This method does a makeCameraTimeReq, if available.
   * If a camera time request can't be made, or if camera returns null, null is returned
   */
  public BAbsTime getCameraTime()
  {
    // With no request type configured, the result is null without any communication.
    BIDdfCameraTimeReq req = makeCameraTimeReq();
    if (req == null)
      return null;
    DdfRequestUtil.communicateSync(getDdfCommunicator(), req);
    // The response stays null when the camera did not answer or could not be parsed, and
    // getCameraTime then returns null.
    BIDdfCameraTimeRsp rsp = req.getCameraTimeRsp();
    if (rsp == null)
      return null;
    else
      return rsp.getCameraTime();
  }

  /**
   * Make the driver specific camera time request, or null if
   * no camera time request type is given.
   */
  public BIDdfCameraTimeReq makeCameraTimeReq()
  {
    Type type = getCameraTimeReqType();
    if (type == null)
      return null;
    // A configured type that does not implement BIDdfCameraTimeReq is a driver setup error and is
    // thrown at once rather than failing in the cast below.
    if (!type.is(BIDdfCameraTimeReq.TYPE))
      throw new BajaRuntimeException(DdfVideoLexicon.VideoCameraTime.getCameraTyeMustImplementProperInterface(type));
    BIDdfCameraTimeReq req = (BIDdfCameraTimeReq)type.getInstance();
    // The request gets its own copy of the device id rather than sharing this device's id object.
    req.setDeviceId((BDdfIdParams)getDeviceId().newCopy());
    req.setVideoComponent(this);
    // A time request that is also a ping request reports only this camera as its pingable, not the
    // devices that share its id.
    if (req instanceof BIDdfPingRequest)
      ((BIDdfPingRequest)req).setPingableSource(new IDdfPingable[] { this });
    return req;
  }

  /**
   * Get the driver specific camera time request type.
   * This must return type of BIDdfCameraTimeReq.
   */
  public Type getCameraTimeReqType()
  {
    // Returning null here turns clock reads off. Drivers override this to enable them.
    return null;
  }

  /**
   * Return a common icon, that's all...
   */
  public BIcon getIcon() { return icon; }
  /**
   * Every instance shares this one icon, whatever the driver.
   */
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/camera.png");

}
