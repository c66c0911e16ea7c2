/*
 * Abstract base for DVR devices on a video network. It holds the DVR's id, ping monitor, address,
 * stream preferences and its display and camera extensions, and it answers driver queries by
 * reading those children. On start it checks the video driver license before it runs the subclass
 * hook videoDvrStarted. A change of fault cause makes both extensions refresh their status. Most
 * preference getters read straight from multistreamPreferences, while the fox stream choice can
 * fall back to the parent network's setting, and subclasses must supply streamToDestination.
 */
package com.tridium.nvideo.dvr;

import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.BVideoDevice;
import com.tridium.nvideo.BVideoNetwork;
import com.tridium.nvideo.camera.BCameraDeviceExt;
import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.nvideo.camera.BVideoSourcePreferences;
import com.tridium.nvideo.datatypes.BDvrId;
import com.tridium.nvideo.datatypes.BVideoDeviceId;
import com.tridium.nvideo.display.BDisplayDeviceExt;
import com.tridium.nvideo.display.BNullVideoDisplay;
import com.tridium.nvideo.recordingServer.BNullVideoRecordingServer;
import com.tridium.videoDriver.BIVideoNetwork;
import com.tridium.videoDriver.camera.BIVideoCameraDeviceExt;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.ui.playback.VideoPlaybackSession;
import com.tridium.videoDriver.videoStream.BIVideoMultistreamServer;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoPlayback;

import javax.baja.driver.ping.BPingMonitor;
import javax.baja.gx.BColor;
import javax.baja.license.LicenseException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoDvr is the base class for video DVR devices under a 
 * BVideoNetwork component.
 *
 */
public abstract class BVideoDvr extends BVideoDevice
                                      implements BIVideoDvr, BIVideoMultistreamServer
{
  /**
   * Defaults to a BDvrId, whose description getDvrDescription returns; with any other id type that
   * method falls back to the display name.
   */
  public static final Property videoDeviceId = newProperty(0, new BDvrId(), SfUtil.incl("ed"));  
  /**
   * The monitor casts its parent to BIVideoDvr to reach the cameras, so it has to stay a direct
   * child of this DVR.
   */
  public static final Property monitor = newProperty(0, new BVideoDvrPingMonitor(), null);
  public static final Property address = newProperty(0, new BAddress(), null);
  /**
   * Starts at inherit; isFoxVideoStreamPreferred and getFoxVideoStreamSetting read the multistream
   * preferences, not this property.
   */
  public static final Property foxVideoStreamPreferred  = newProperty(0, BFoxVideoStreamEnum.inherit, SfUtil.incl("ed.un"));  
  public static final Property multistreamPreferences  = newProperty(0, new BVideoSourcePreferences(), null);
  public static final Property displays                 = newProperty(0, new BDisplayDeviceExt(), null);
  public static final Property cameras                  = newProperty(0, new BCameraDeviceExt(), null);
  
  public BPingMonitor   getMonitor() { return (BPingMonitor)get(monitor); } 
  public void           setMonitor(BPingMonitor v) { set(monitor, v, null); }

  public BAddress getAddress() { return (BAddress)get(address); }
  public void setAddress(BAddress address) { set(BVideoDvr.address, address, null); }
  
  public BFoxVideoStreamEnum getFoxVideoStreamPreferred() { return (BFoxVideoStreamEnum)get(foxVideoStreamPreferred); }
  public void setFoxVideoStreamPreferred(BFoxVideoStreamEnum v) { set(BVideoDvr.foxVideoStreamPreferred, v, null); }

  public BVideoSourcePreferences getMultistreamPreferences() { return (BVideoSourcePreferences)get(multistreamPreferences); }
  public void setMultistreamPreferences(BVideoSourcePreferences multistreamPreferences) { set(BVideoDvr.multistreamPreferences, multistreamPreferences, null); }

  public BDisplayDeviceExt getDisplays() { return (BDisplayDeviceExt)get(displays); }
  public void setDisplays(BDisplayDeviceExt displays) { set(BVideoDvr.displays, displays, null); }

  public BCameraDeviceExt getCameras() { return (BCameraDeviceExt)get(cameras); }
  public void setCameras(BCameraDeviceExt cameras) { set(BVideoDvr.cameras, cameras, null); }

    
  public Type getType() { return TYPE; }    
  public static final Type TYPE = Sys.loadType(BVideoDvr.class); 

  /**
   * <code>changed</code>
   * @param prop the property that changed
   * @param cx the context
   */
  public void changed(Property prop, Context cx)
  {
    // A new fault cause is passed to the display and camera extensions so that their status
    // follows this DVR's, and only then does the base class handle the change.
    if (prop.equals(BVideoDvr.faultCause))
    {
      getDisplays().updateStatus();
      getCameras().updateStatus();
    }    
    super.changed(prop, cx);
  }  

  /**
   * <code>started</code>
   * @exception Exception if an exception is thrown
   */
  public final void started()
      throws Exception
  {
    try
    {
      // The license feature is checked first, so videoDvrStarted runs only when that check passes.
      Sys.getLicenseManager().checkFeature("tridium", "videoDriver");  
      videoDvrStarted();
    }
    catch (LicenseException e)
    {
      // A missing license marks the device config-fatal with the exception text, but startup still
      // reaches super.started; any other exception from the hook propagates and skips
      // super.started.
      configFatal(e.toString());         
    }    
    super.started();
  }
  
  /**
   * Empty hook for subclasses, called from started after a successful license check.
   */
  public void videoDvrStarted()  throws Exception {}

  /**
   * Default display and recording server types are the null variants; these methods are not final,
   * so a subclass can return other types.
   */
  public Type getVideoDisplayType()
  {
    return BNullVideoDisplay.TYPE;
  }

  public Type getVideoRecordingServerType()
  {
    return BNullVideoRecordingServer.TYPE;
  }
  
  /**
   * Hands out the extensions through the driver interfaces; BVideoDvrPingMonitor finds the cameras
   * to ping through getCameraExt.
   */
  public BIVideoCameraDeviceExt getCameraExt() { return getCameras(); }
  
  public BIVideoDisplayDeviceExt getDisplayExt() { return getDisplays(); }

  public String getDvrDescription()
  {
    BVideoDeviceId vdId = getVideoDeviceId();
    if (vdId instanceof BDvrId)
    {
      return ((BDvrId)vdId).getDescription();
    }
    else return getDisplayName(null);
  }

  public boolean supportsPlaybackControl()
  {
    // By default playback control is reported as unsupported.
    return false; 
  }
  
  public boolean isTimestampPreferred() 
  { 
    return getMultistreamPreferences().getTimestampPreferred();  
  }
  
  public BRelTime getInterframeTimeout()
  {
    // While the device is down the timeout is fixed at BVideoCamera.ONE_SECOND, whatever the
    // configured preference is.
    if (this.isDown() )
    {
      return BVideoCamera.ONE_SECOND;
    }    
    return getMultistreamPreferences().getInterframeTimeout();
  }
  
  public BIVideoNetwork getVideoNetwork() { return vnetwork(); }


  /**
   * Resolves an inherited fox stream setting from the parent network. It returns false when no
   * BVideoNetwork is found or when syncing its component space throws, and it leases and syncs the
   * network first so that the value it reads is current.
   */
  protected boolean recurseFoxVideoStreamPreferredToNet()
  {
    BIVideoNetwork bNet = getVideoNetwork();
    if (bNet == null || !(bNet instanceof BVideoNetwork) )
    {
      return false;  // default when the video network is not found
    }
    // lease and sync the network so its properties are current
    if (bNet instanceof BComponent)
    {
      ((BComponent)bNet).lease();
      try 
      {
        ((BComponent)bNet).getComponentSpace().sync();
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return ((BVideoNetwork)bNet).getFoxVideoStreamPreferred();
  }
  
  
  public boolean isFoxVideoStreamPreferred()
  {  
    BFoxVideoStreamEnum v = getMultistreamPreferences().getPreferredVideoStreamFox(); 
    // Maps the three-valued preference to a boolean: yes gives true, no gives false, inherit asks
    // the network, and any other value throws IllegalStateException.
    if      ( v == BFoxVideoStreamEnum.inherit) return recurseFoxVideoStreamPreferredToNet();
    else if ( v == BFoxVideoStreamEnum.no ) return false;
    else if ( v == BFoxVideoStreamEnum.yes ) return true;
    else throw new IllegalStateException("Unrecognized foxStreamEnum: " + v);
  }
  
  /**
   * Returns the preferred fox video stream setting from the multistream preferences.
   */
  public BFoxVideoStreamEnum getFoxVideoStreamSetting() { return getMultistreamPreferences().getPreferredVideoStreamFox(); }
 
  ///// Preferences taken from the multistream preferences
  public BVideoResolutionEnum getPreferredResolution() { return getMultistreamPreferences().getPreferredResolution(); }
  public BVideoFrameRateEnum getPreferredFrameRate() { return getMultistreamPreferences().getPreferredFrameRate(); }  
  public BVideoCompressionEnum getPreferredCompression() { return getMultistreamPreferences().getPreferredCompression(); }
  /**
   * Each call builds a new session wrapping the given playback app.
   */
  public VideoPlaybackSession newPlaybackSession(IVideoPlayback playbackApp) { return new VideoPlaybackSession(playbackApp); }
  /**
   * Subclasses implement the actual streaming of playback to the given destination.
   */
  public abstract void streamToDestination(BPlaybackParams params, IVideoDestination vd);

  public BColor getPreferredBackgroundColor()
  {
    return getMultistreamPreferences().getPreferredBackgroundColor();
  }

  public BVideoAspectRatioEnum getPreferredAspectRatio() { return getMultistreamPreferences().getPreferredAspectRatio(); }
}
