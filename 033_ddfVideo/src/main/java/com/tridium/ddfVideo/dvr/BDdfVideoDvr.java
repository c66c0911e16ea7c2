/*
 * Models a video recorder as a device component whose ping monitor, id params, fox stream setting,
 * multistream preferences, display extension and camera extension are stored as properties and
 * exposed through the video driver interfaces. Startup runs a license feature check before the
 * subclass hook, and a fault cause change pushes a status refresh to the display and camera
 * extensions. Stream requests are built from a request type that each subclass supplies, and
 * stream delivery goes through one helper created on first use. The playback preferences are read
 * from the multistream preferences, and an 'inherit' fox setting is resolved by walking up to the
 * enclosing video network.
 */
package com.tridium.ddfVideo.dvr;

import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.BIDdfCommunicating;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.BDdfVideoDevice;
import com.tridium.ddfVideo.BDdfVideoNetwork;
import com.tridium.ddfVideo.DdfVideoStreamUtil;
import com.tridium.ddfVideo.camera.BDdfCameraDeviceExt;
import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences;
import com.tridium.ddfVideo.comm.req.BDdfVideoStreamRequest;
import com.tridium.ddfVideo.comm.req.BIDdfVideoStreamRequest;
import com.tridium.ddfVideo.display.BDdfDisplayDeviceExt;
import com.tridium.ddfVideo.display.BDdfNullVideoDisplay;
import com.tridium.ddfVideo.identify.BDdfDvrId;
import com.tridium.ddfVideo.recordingServer.BDdfNullVideoRecordingServer;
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
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Models a digital video recorder.
 *
 */
public abstract class BDdfVideoDvr
   extends BDdfVideoDevice
   implements BIVideoDvr, BIDdfCommunicating, BIVideoMultistreamServer
{
  

////////////////////////////////////////////////////////////////
// Attributes   
////////////////////////////////////////////////////////////////
   
   /** Ping monitor */
   public BPingMonitor getMonitor()               { return (BPingMonitor) get(monitor); }
   
   public void setMonitor(BPingMonitor v)         { set(monitor, v, null); }

   /** BIDdfIdParams - configuration for the device manager */
   public BDdfIdParams getDeviceId()                { return (BDdfIdParams) get(deviceId); }

   public void setDeviceId(BDdfIdParams v)          { set(deviceId, v, null); }

   /** Whether a fox video stream is preferred */
   public BFoxVideoStreamEnum getFoxVideoStreamPreferred() { return (BFoxVideoStreamEnum) get(foxVideoStreamPreferred); }

   public void setFoxVideoStreamPreferred(BFoxVideoStreamEnum v)  { set(foxVideoStreamPreferred, v, null); }

   /** BDdfVideoSourcePreferences for the multistream video source */
   public BDdfVideoSourcePreferences getMultistreamPreferences() { return (BDdfVideoSourcePreferences) get(multistreamPreferences); }

   public void setMultistreamPreferences(BDdfVideoSourcePreferences preferences) { set(multistreamPreferences, preferences, null); }

   /** Display device extension */
   public BDdfDisplayDeviceExt getDisplays()        { return (BDdfDisplayDeviceExt) get(displays); }

   public void setDisplays(BDdfDisplayDeviceExt v)  { set(displays, v, null); }

   /** Camera device extension */
   public BDdfCameraDeviceExt getCameras()        { return (BDdfCameraDeviceExt) get(cameras); }

   public void setCameras(BDdfCameraDeviceExt v)  { set(cameras, v, null); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }   
   
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void changed(Property prop, Context context) {
    // The displays and cameras derive part of their status from this device, so they refresh
    // whenever its fault cause changes.
    if(prop.equals(faultCause)) {
      //update status of all displays and cameras
      getDisplays().updateStatus();
      getCameras().updateStatus();  
    }
    // The base handling runs for every property, including the fault cause, after the extensions
    // above have been refreshed.
    super.changed(prop, context);
  }
  
  /**
   * Declared final so that no subclass can skip the license check; device-specific startup work
   * belongs in videoDvrStarted instead.
   */
  public final void started() throws Exception
  {
    try
    {
      // If the feature is not licensed this throws LicenseException, so videoDvrStarted is skipped
      // and configFatal records the exception text on the device.
      Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
      
      //if we get here, the license check was successful
      videoDvrStarted();
    }
    catch(LicenseException le) { configFatal(le.toString()); }
    
    // This runs whether or not the license check passed, so the base startup always completes.
    super.started();
  }
  
  /**
   * Empty by default; it is called only from started and only after a successful license check.
   */
  public void videoDvrStarted() throws Exception {  }  
  
////////////////////////////////////////////////////////////////
// BIVideoServer Methods
////////////////////////////////////////////////////////////////
  
  public Type getVideoDisplayType()
  {
    // Uses the null display type, so by default this recorder offers no display of its own.
    return BDdfNullVideoDisplay.TYPE;
  }

  public Type getVideoRecordingServerType()
  {
    // Uses the null recording server type, in the same way as the display type above.
    return BDdfNullVideoRecordingServer.TYPE;
  }

  public BIVideoCameraDeviceExt getCameraExt()     { return getCameras(); }

  public BIVideoDisplayDeviceExt getDisplayExt()   { return getDisplays(); }
  
  public String getDvrDescription() 
  {
    // When the id params are a BDdfDvrId, its description is used; any other params, including
    // null, fall back to the component's display name.
    BDdfIdParams did = getDeviceId();
    if(did instanceof BDdfDvrId)
    { return ((BDdfDvrId)did).getDescription(); }
    else
    { return getDisplayName(null); }
  }
  
////////////////////////////////////////////////////////////////
// Streaming
////////////////////////////////////////////////////////////////
  
  protected abstract Type getMultistreamVideoStreamRequestType();
  
  /**
   * The concrete request class comes from getMultistreamVideoStreamRequestType, so each subclass
   * decides which request is built while this method fills in the device, the playback params and
   * the destination.
   */
  public BIDdfVideoStreamRequest makeMultistreamVideoStreamRequest(BPlaybackParams pbParams, IVideoDestination vDest)
  {
    return BDdfVideoStreamRequest.makeVideoStreamRequest(getMultistreamVideoStreamRequestType(), this, pbParams, vDest); 
  }
  
  public boolean supportsPlaybackControl()
  {
    // Always false here, so callers are told that playback control is not available for this
    // recorder.
    return false;
  }
  
////////////////////////////////////////////////////////////////
// Video display/playback preference methods
////////////////////////////////////////////////////////////////
  
  public boolean isTimestampPreferred()
  {
    return getMultistreamPreferences().getTimestampPreferred();
  }
  
  public BRelTime getInterframeTimeout()
  {
    // When the device is down, the timeout is fixed at BDdfVideoCamera.ONE_SECOND instead of the
    // configured value, so a stalled stream is noticed within one second.
    if(isDown()) return BDdfVideoCamera.ONE_SECOND;
    
    return getMultistreamPreferences().getInterframeTimeout(); 
  }
  
  ////

  public BIVideoNetwork getVideoNetwork()
  {
    // Climbs the parent chain and returns the first ancestor that implements BIVideoNetwork, or
    // null when no ancestor does.
    BComplex parent = getParent(); 
    
    while(parent != null)
    {
      if(parent instanceof BIVideoNetwork) return (BIVideoNetwork) parent;
      parent = parent.getParent();
    }
    return null;
  }
  
  protected boolean recurseFoxVideoStreamPreferredToNet()
  {
    BIVideoNetwork bivDnet = getVideoNetwork();
      
    // Only a BDdfVideoNetwork carries a fox preference that can be read here, so any other kind of
    // network, or no network at all, takes the fallback branch.
    if(bivDnet != null && bivDnet instanceof BDdfVideoNetwork)
    {
      //make sure our copy of the network is up to date
      if(bivDnet instanceof BComponent)
      {  
        ((BComponent)bivDnet).lease(); //mark this copy as in use
        
        // sync the leased copy so we don't act on stale values
        try { ((BComponent)bivDnet).getComponentSpace().sync(); }
        catch(Exception e)
        {
          // If the sync fails, the error is logged and the preference resolves to false rather
          // than to a value that may be stale.
          getDdfCommunicator().getLog().error("Unable to retrieve updated property values on the network. "+
            "This was needed to resolve the fox video stream preference of 'inherit'. "+
            "Defaulting to false.", e);

          return false;
        }
      }
      
      // Reached only after a successful lease and sync, or when the network is not a BComponent
      // and so nothing needs syncing.
      return ((BDdfVideoNetwork)bivDnet).getFoxVideoStreamPreferred();
    }
    else //our network is null or not a subclass of BDdfVideoNetwork
    {
      // Logged as a message rather than an error because this is an expected setup: an 'inherit'
      // setting that cannot be resolved simply means no fox stream.
      getDdfCommunicator().getLog().message("Network does not inherit from BDdfVideoNetwork. "+
        "Unable to recurse beyond the 'inherit' setting on the DVR. Defaulting to 'No' "+
        "for 'foxStreamPreferred'."); 
      
      return false;
    }  
  }
  
  public boolean isFoxVideoStreamPreferred()
  {
    // The setting is read from the multistream preferences, not from this device's
    // foxVideoStreamPreferred property.
    BFoxVideoStreamEnum fse = getMultistreamPreferences().getPreferredVideoStreamFox();  
    
    // 'inherit' is resolved through the network and 'no' and 'yes' map directly to false and true;
    // any other enum value throws IllegalStateException.
    if(fse == BFoxVideoStreamEnum.inherit) return recurseFoxVideoStreamPreferredToNet(); 
    else 
    if(fse == BFoxVideoStreamEnum.no) return false;
    else                     
    if(fse == BFoxVideoStreamEnum.yes) return true;
    else
    {
      throw new IllegalStateException("Unrecognized foxStreamEnum: "+fse
          +". Please have my program fixed.");  
    }    
  }
  
  public BFoxVideoStreamEnum getFoxVideoStreamSetting()
  {
    // Returns the raw setting, so 'inherit' comes back unresolved here, unlike
    // isFoxVideoStreamPreferred.
    return getMultistreamPreferences().getPreferredVideoStreamFox(); 
  }
  
  
  public BColor getPreferredBackgroundColor()
  {
    return getMultistreamPreferences().getPreferredBackgroundColor();
  }
  
  public BVideoAspectRatioEnum getPreferredAspectRatio()
  {
    return getMultistreamPreferences().getPreferredAspectRatio();
  }

  public BVideoResolutionEnum getPreferredResolution()
  {
    return getMultistreamPreferences().getPreferredResolution();
  }

  public BVideoFrameRateEnum getPreferredFrameRate()
  {
    return getMultistreamPreferences().getPreferredFrameRate();
  }

  public BVideoCompressionEnum getPreferredCompression()
  {
    return getMultistreamPreferences().getPreferredCompression();
  }
  
////////////////////////////////////////////////////////////////
// Playback Session Methods
////////////////////////////////////////////////////////////////  
  
  public VideoPlaybackSession newPlaybackSession(IVideoPlayback vp)
  {
    // Each call builds a fresh session around the given playback; sessions are not cached or
    // shared.
    return new VideoPlaybackSession(vp);  
  }
  
////////////////////////////////////////////////////////////////
// Video Stream Methods
////////////////////////////////////////////////////////////////
  
  protected DdfVideoStreamUtil multistreamVideoStreamUtil;

  /**
   * <P>Initiates a video stream to a given IVideoDestination.</P>
   * @param pbParams specifies the time and source of the video stream
   * @param destination the destination of the video stream
   */
  public void streamToDestination(BPlaybackParams pbParams, IVideoDestination destination)
  {
    // The helper is built on the first call and kept in the field, so every later stream from this
    // device reuses the same instance.
    if(multistreamVideoStreamUtil == null)
    { multistreamVideoStreamUtil = new DdfVideoStreamUtil(this); }
    
    // All the stream work is handed to the helper, which was constructed with this device.
    multistreamVideoStreamUtil.streamToDestination(pbParams, destination);  
  }  
  
////////////////////////////////////////////////////////////////
// Property Definitions
////////////////////////////////////////////////////////////////

  /*+ Ping monitor +*/
  public static final Property monitor  = newProperty(0, new BDdfVideoDvrPingMonitor(),null);

  /*+ BIDdfIdParams - configuration for the device manager +*/
  public static final Property deviceId         = newProperty(0, new BDdfDvrId(), null);

  /*+ Whether a fox video stream is preferred +*/
  public static final Property foxVideoStreamPreferred = newProperty(0, 
    BFoxVideoStreamEnum.inherit, 
    DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE, IDdfFacetConst.MGR_OPTIONAL_IN_TABLE));

  /*+ BDdfVideoSourcePreferences for the multistream video source +*/
  public static final Property multistreamPreferences     = newProperty(0, new BDdfVideoSourcePreferences(), null);
  
  /*+ Displays  +*/
  public static final Property displays               = newProperty(4, new BDdfDisplayDeviceExt(), null);

  /*+ Cameras  +*/
  public static final Property cameras                = newProperty(0, new BDdfCameraDeviceExt(), null);
  
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////


  public static final Type TYPE = Sys.loadType(BDdfVideoDvr.class);
  
} // END CLASS
