package com.tridium.nvideo;

import com.tridium.ndriver.BNNetwork;
import com.tridium.videoDriver.BIVideoNetwork;

import javax.baja.license.LicenseException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BVideoNetwork is the superclass of the networks of video devices of the network driver
 * framework: the network-wide fox video stream preference, and the thread camera controls are
 * sent on.
 */
public abstract class BVideoNetwork
  extends BNNetwork
  implements BIVideoNetwork
{
  /** Whether video is streamed through the station (fox) rather than from the devices. */
  public static final Property foxVideoStreamPreferred = newProperty(0, false, null);
  public boolean getFoxVideoStreamPreferred() { return getBoolean(foxVideoStreamPreferred); }
  public void setFoxVideoStreamPreferred(boolean v) { setBoolean(foxVideoStreamPreferred, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoNetwork.class);

  /**
   * Checks the videoDriver license before starting; a missing license puts the network into
   * config fault, and videoNetworkStarted is not called.
   */
  public final void started()
    throws Exception
  {
    try
    {
      // A missing feature throws LicenseException, so videoNetworkStarted is skipped.
      Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
      videoNetworkStarted();
    }
    catch (LicenseException e)
    {
      // Only a license failure is caught here. An exception from videoNetworkStarted propagates,
      // and super.started is not reached.
      configFatal(e.toString());
    }
    // Runs both when licensed and when the license failed.
    super.started();
  }

  /** Called from started() when the videoDriver feature is licensed. */
  public void videoNetworkStarted()
    throws Exception
  {
  }

  /** The thread the network's camera controls are sent on. */
  public Async getAsync() { return async; }

  /** Posts work on the network's thread. */
  public final class Async
  {
    /**
     * The runnable is queued with postAsync on the network's thread. The returned future tracks
     * it.
     */
    public IFuture post(Runnable r) { return postAsync(r); }
  }

  private final Async async = new Async();
}
