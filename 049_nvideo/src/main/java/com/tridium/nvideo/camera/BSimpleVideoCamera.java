package com.tridium.nvideo.camera;

import com.tridium.nvideo.BVideoDevice;
import com.tridium.videoDriver.BIVideoNetwork;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.license.LicenseException;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSimpleVideoCamera is a video camera device of a video network: it starts only under the
 * videoDriver license, and finds the DVR and the video network it is under.
 */
public abstract class BSimpleVideoCamera
  extends BVideoDevice
  implements BIVideoCamera
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleVideoCamera.class);

  /**
   * The license check runs before videoCameraStarted; a missing license marks the camera
   * config-fatal, and super.started still runs.
   */
  public final void started()
    throws Exception
  {
    try
    {
      Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
      videoCameraStarted();
    }
    catch (LicenseException e)
    {
      // Only LicenseException is caught. Anything else thrown by videoCameraStarted skips
      // super.started.
      configFatal(e.toString());
    }
    super.started();
  }

  /** Camera drivers override this to start talking to the camera. */
  public void videoCameraStarted()
    throws Exception
  {
  }

  /**
   * The description is the camera's toString.
   */
  public String getCameraDescription() { return toString(); }

  /** The nearest DVR above, or null. */
  public BIVideoDvr getDvr()
  {
    BComplex parent = getParent();
    // Walks up through every parent, not only the direct one.
    while (parent != null && !(parent instanceof BIVideoDvr))
      parent = parent.getParent();
    // When no ancestor is a DVR, parent is null here and so is the result.
    return (BIVideoDvr)parent;
  }

  /** The nearest video network above, or null. */
  public BIVideoNetwork getVideoNetwork()
  {
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BIVideoNetwork))
      parent = parent.getParent();
    return (BIVideoNetwork)parent;
  }
}
