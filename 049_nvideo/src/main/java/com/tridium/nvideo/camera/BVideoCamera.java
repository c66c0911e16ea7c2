package com.tridium.nvideo.camera;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.BVideoNetwork;
import com.tridium.nvideo.camera.controlHelper.BCameraControlHelper;
import com.tridium.nvideo.camera.controlHelper.BCameraControlTimings;
import com.tridium.nvideo.camera.controlHelper.BFocusControlHelper;
import com.tridium.nvideo.camera.controlHelper.BIrisControlHelper;
import com.tridium.nvideo.camera.controlHelper.BMovementControlHelper;
import com.tridium.nvideo.camera.controlHelper.BZoomControlHelper;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;
import com.tridium.nvideo.display.BVideoDisplay;
import com.tridium.nvideo.display.BVideoDisplayChooser;
import com.tridium.nvideo.dvr.BVideoDvr;
import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.BIVideoNetwork;
import com.tridium.videoDriver.camera.BIVideoPtzCamera;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFocusEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoIrisEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.ui.playback.VideoPlaybackSession;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoPlayback;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoCamera extends simple device (and implement control interfaces) to
 * provide the command interface for controlling PTZ, Focus & Iris
 *
 */
public abstract class BVideoCamera
        extends BSimpleVideoCamera
        implements BIVideoPtzCamera, BIVideoFocusControl, BIVideoIrisControl, BIVideoStorePresetControl, BIVideoSource
{



/**********************************************************************************
* Properties
**********************************************************************************/

//region Properties

/**
 * nvideo:VideoCameraInfo
 */
public static final Property ptzSupport = newProperty(0, new BVideoCameraInfo(), SfUtil.incl("ed.un"));
/**
 * Holds the capability flags that doMove, doZoom, doIrisControl, doFocusControl and the is*Enabled
 * methods consult before any command is sent.
 */
public BVideoCameraInfo getPtzSupport() { return (BVideoCameraInfo) get(ptzSupport); }
public void setPtzSupport(BVideoCameraInfo bVideoCameraInfo) { set(ptzSupport,bVideoCameraInfo,null); }

/**
 * Timings for sending consecutive commands to the device.
 */
public static final Property controlTiming = newProperty(0, new BCameraControlTimings(), null);
/**
 * Returned by reference; the control helpers built in initHelpers are the consumers of these
 * spacing timings.
 */
public BCameraControlTimings getControlTiming() { return (BCameraControlTimings)get(controlTiming); }
public void setControlTiming(BCameraControlTimings timings) { set(controlTiming, timings, null); }

/**
 * Per-source stream preferences; every getPreferred* method and the fox stream setting read
 * through this struct, so replacing it changes all of them at once.
 */
public static final Property videoPreferences = newProperty(0, new BVideoSourcePreferences(), SfUtil.incl());
public BVideoSourcePreferences getVideoPreferences() { return (BVideoSourcePreferences) get(videoPreferences); }
public void setVideoPreferences(BVideoSourcePreferences b) { set(videoPreferences, b, null); }



//endregion

/**********************************************************************************
* Actions
**********************************************************************************/

//region Actions

/**
 * Pan or tilt the camera in a given direction, or stop the motion of the device.
 */
public static final Action move = newAction(20, BVideoPanTiltEnum.none, null);
public void move(BVideoPanTiltEnum action) { invoke(move, action, null); }

/**
 * Zoom the camera in or out, or stop the motion of the lens.
 */
public static final Action zoom = newAction(20, BVideoZoomEnum.none, null);
public void zoom(BVideoZoomEnum action) { invoke(zoom, action, null); }

/**
 * Command the camera to move to a stored preset.
 * Source implementations inside drivers provide their own Move To Preset action through getMoveToPresetAction().
 */
public static final Action moveToPreset = newAction(20, BString.make("-"), null);
/**
 * Subclasses return the driver-specific action, which may carry a richer parameter than the
 * placeholder string default declared here.
 */
public abstract Action getMoveToPresetAction();
public void moveToPreset(BValue action) { invoke(moveToPreset, action, null); }

/**
 * Make this source the active camera on the display selected by the given BVideoDisplayChooser.
 */
public static final Action makeActive = newAction(20, new BVideoDisplayChooser(), null);
public void makeActive(BVideoDisplayChooser action) { invoke(makeActive, action, null); }

/**
 * Command the lens to open, close, or stop a current motion command.
 */
public static final Action irisControl = newAction(20, BVideoIrisEnum.none, null);
public void irisControl(BVideoIrisEnum action) { invoke(irisControl, action, null); }

/**
 * Command the lens to focus in or out, or stop a current motion command.
 */
public static final Action focusControl = newAction(20, BVideoFocusEnum.none, null);
public void focusControl(BVideoFocusEnum action) { invoke(focusControl, action, null); }

/**
 * Command the camera to store its present position as a preset.
 * Source implementations inside drivers provide their own Store Preset action through getStorePresetAction().
 */
public static final Action storePreset = newAction(20, BString.make("-"), null);
/**
 * Same contract as getMoveToPresetAction, for the store-preset action a driver exposes.
 */
public abstract Action getStorePresetAction();
public void storePreset(BValue action) { invoke(storePreset, action, null); }

@Override
public BValue getActionParameterDefault(Action action)
{
  // The display chooser default is pointed at the owning video system so the chooser lists that
  // system's displays; this casts getVideoSystem() to BComponent and will fail when the camera has
  // no BIVideoDeviceSystem ancestor.
  if (action.equals(makeActive))
  {
    BOrd pathToSystem = ((BComponent)getVideoSystem()).getAbsoluteOrd();
    BVideoDisplayChooser chooser = new BVideoDisplayChooser();
    chooser.setVideoSystemOrd(pathToSystem);

    return chooser;
  }
  else if (action.equals(moveToPreset))
  {
    // Only move-to-preset consults a subclass hook here; storePreset falls through to the
    // superclass default, so getStorePresetActionDefault is not used by this method.
    return getMoveToPresetActionDefault();
  }

  return super.getActionParameterDefault(action);
}

  /**
   * Placeholder default used until a driver supplies its own preset list or value.
   */
  protected BValue getMoveToPresetActionDefault()
  {
   return BString.make("-");
  }

  protected BValue getStorePresetActionDefault()
  {
   return BString.make("-");
  }

/**
 * Let the given control helper re-evaluate its state.
 */
public static final Action reevaluate = newAction(20, new BMovementControlHelper(null), null);
/**
 * Queues the helper's re-evaluation through the action framework so it runs on the component's
 * action thread rather than the caller's.
 */
public void reevaluate(BCameraControlHelper action) { invoke(reevaluate, action, null); }

public static final Action sendToDisplay = newAction(0, null);
public void sendToDisplay() { invoke(sendToDisplay, null, null); }

//endregion

/**********************************************************************************
* Class Members
**********************************************************************************/

//region Class Members

public static final Type TYPE = Sys.loadType(BVideoCamera.class);

public Type getType()
{
  return TYPE;
}

protected static final BIcon icon = BIcon.make("module://videoDriver/icons/camera.png");

/**
 * One second rel time
 */
public static final BRelTime ONE_SECOND = BRelTime.makeSeconds(1);

//endregion

/**********************************************************************************
* Fields
**********************************************************************************/

//region Fields

protected int videoStreamThreadNumber;

protected BFocusControlHelper focusControlHelper;

protected BIrisControlHelper irisControlHelper;

protected BZoomControlHelper zoomControlHelper;

protected BMovementControlHelper movementControlHelper;

//endregion

/**********************************************************************************
* Constructor
**********************************************************************************/

public BVideoCamera()
{

  // Helpers are created in the constructor so the action handlers never see null helper fields.
  initHelpers();
}

//region Agents
/**********************************************************************************
* Agents
**********************************************************************************/

/* (non-Javadoc)
 * @see javax.baja.sys.BComponent#getAgents(javax.baja.sys.Context)
 */
public AgentList getAgents(Context cx)
{
 AgentList agents = super.getAgents(cx);

   // Live view and playback agents are resolved by type spec at runtime, so a subclass may swap in
   // its own views by overriding the spec methods.
   if (addLiveVideoView())
   {
     String typeSpec = getCameraViewTypeSpec();
     // getType is called on whatever the registry returns; an unknown spec is not caught here,
     // unlike the accessControl lookup below.
     javax.baja.registry.TypeInfo type =  Sys.getRegistry().getType(typeSpec);
     AgentInfo liveVideoCameraAgent = type.getAgentInfo();
     agents.add(liveVideoCameraAgent);
     // toTop moves the agent to the head of the list; because playback is added and promoted after
     // live video, playback ends up first when both are top-most.
     if (areCameraViewsTopMost())
     {
      agents.toTop(liveVideoCameraAgent);
     }
   }
   if (addPlaybackView())
   {
     String typeSpec = getPlaybackViewTypeSpec();
     javax.baja.registry.TypeInfo type =  Sys.getRegistry().getType(typeSpec);
     AgentInfo playBackAgent = type.getAgentInfo();
     agents.add(playBackAgent);
     if (areCameraViewsTopMost())
     {
      agents.toTop(playBackAgent);
     }
   }
   /***
     Add the access details view if available
    */
   try
   {
     // The access view lives in an optional module; any failure to resolve it is swallowed so
     // cameras still load on platforms without it.
     agents.add(javax.baja.sys.Sys.getRegistry().getType("accessControl:HxWbAccessView").getAgentInfo());
   }
   catch (Exception e)
   {
    // accessControl not exist on platform do nothing
   }


 return agents;
} //end of getAgents(...) override method


  /**
   * Whether the live video view should be added to this object
   * @return boolean
   */
  protected boolean addLiveVideoView() 
  {
    return true;
  }

  /**
   * Whether the playback view should be added to this object
   * @return boolean
   */
  protected boolean addPlaybackView() 
  {
    return true;
  }
  
  /**
   * Returns the camera view type spec. Override in subclasses where necessary.
   * @return String type spec
   */
  protected String getCameraViewTypeSpec()
  {
    return "videoDriver:LiveVideo";
  }


  /**
   * Returns the playback view type spec. Override in subclasses where necessary.
   * @return String type spec
   */
  protected String getPlaybackViewTypeSpec()
  {
    return "videoDriver:VideoPlayback";
  }

  protected boolean areCameraViewsTopMost()
  {
    return true;
  }
//endregion

/**********************************************************************************
* Capabilities
**********************************************************************************/

//region Capabilities

/**
  * Delegates to the BVideoCameraInfo held in the ptzSupport property.
  */
public BVideoCameraInfo getCameraInfo()
{
  return getPtzSupport();
}

/**
  * Returns the nearest ancestor that is a BIVideoDeviceSystem, or null if there is none.
  */
public BIVideoDeviceSystem getVideoSystem()
{
  // Walks upward from the parent through every ancestor; the first BIVideoDeviceSystem found wins.
  BComplex parent = getParent();
  while (parent != null)
  {
    if (parent instanceof BIVideoDeviceSystem) return (BIVideoDeviceSystem) parent;

    parent = parent.getParent();
  }
  return null;
}


/**
 * Let the given control helper re-evaluate its state.
 */
@SuppressWarnings("unused")
public void doReevaluate(BCameraControlHelper helper)
{
  helper.doReevaluate();
}

//endregion

/**********************************************************************************
* Action Handlers for PTZ/Video Controls
**********************************************************************************/

//region Action Handlers for PTZ/Video Controls

/**
  * Control the pan and tilt motion of the camera.
  * @param action - direction to move, or none to stop
  */
public void doMove(BVideoPanTiltEnum action)
{
 // Commands are dropped silently when the camera reports no pan/tilt support; getCameraInfo is
 // assumed non-null here, unlike in isPanTiltEnabled.
 if (getCameraInfo().getSupportsPanTilt()) movementControlHelper.controlCamera(action);
}

/**
  * Control the zoom action of the camera.
  * @param action - zoom direction, or none to stop
  */
public void doZoom(BVideoZoomEnum action)
{
  if (getCameraInfo().getSupportsZoom()) zoomControlHelper.controlCamera(action);
}

 /**
   * Control the movement of the camera to a preset location.
   * @param action - preset to move to
   */
  public void doMoveToPreset(BValue action)
  {
  }

 /**
   * Store the present position of the camera as a preset.
   * @param action - preset to store
   */
  public void doStorePreset(BValue action)
  {
  }

/**
  * Set this source as the active camera on the display selected by the chooser.
  */
public void doMakeActive(BVideoDisplayChooser videoDisplayChooser)
{
  BOrd searchOrdForDisplay = videoDisplayChooser.getVideoDisplayOrd();

  try
  {
    // The display ord from the chooser is resolved relative to this camera's host, so it need not
    // be absolute.
    Object res = BOrd.make(getOrdInHost(), searchOrdForDisplay).get();
    BVideoDisplay display = (BVideoDisplay)res;
    display.makeActiveCamera(getAbsoluteOrd());
  }
  catch (NullOrdException e)
  {
    // A null display ord means the chooser had nothing selected, reported as the localized
    // no-displays error.
    throw new LocalizableRuntimeException("nvideo", "makeCameraActive.noDisplays");
  }
}

/**
 * Control the intensity of the image passed by the iris of the camera.
 */
public void doIrisControl(BVideoIrisEnum action)
{
  if (getCameraInfo().getSupportsIris()) irisControlHelper.controlCamera(action);
}

/**
 * Control the focus of the camera lens.
 * @param action focus direction, or none to stop.
 */
public void doFocusControl(BVideoFocusEnum action)
{

 if (getCameraInfo().getSupportsFocus()) focusControlHelper.controlCamera(action);
}

/**
 * Map this source to the current layout of the first display of its DVR.
 */
public void doSendToDisplay()
{
  // Only the first display of the DVR receives the source; with no displays the action does
  // nothing.
  BIVideoDisplay[] displays = getDvr().getDisplayExt().getAllDisplays();
  if (displays.length == 0) return;
  BIVideoDisplay display = displays[0];
  BOrd[] sources = new BOrd[1];
  // The handle ord is sent as a one-element array because the display API maps a list of sources
  // onto its current layout.
  sources[0] = getHandleOrd();
  display.mapCamerasToCurrentLayout(sources);
}

//endregion

/**********************************************************************************
* Camera functions that subclasses can override.
**********************************************************************************/

//region Camera functions that subclasses can override.

public String getCameraDescription()
{
  return getVideoDeviceId().getDescription();
}

/**
 * Called when the focus control is activated on the camera.
 */
@SuppressWarnings("unused")
public void onFocusControl(BVideoFocusEnum action)
{
}

@SuppressWarnings("unused")
public void onIrisControl(BVideoIrisEnum action)
{
}

@SuppressWarnings("unused")
public void onZoom(BVideoZoomEnum action)
{
}

@SuppressWarnings("unused")
public void onMove(BVideoPanTiltEnum action)
{
}

public boolean isMoveToPresetEnabled()
{
  BVideoCameraInfo info = getCameraInfo();
  // Null-safe variants of the capability checks, used where the info struct may not yet be
  // present.
  return info != null && info.getSupportsMoveToPreset();
}

public boolean isPanTiltEnabled()
{
  BVideoCameraInfo info = getCameraInfo();
  return info != null && info.getSupportsPanTilt();
}

public boolean isStorePresetEnabled()
{
  BVideoCameraInfo info = getCameraInfo();
  return info != null && info.getSupportsStorePreset();
}

public boolean isZoomEnabled()
{
  BVideoCameraInfo info = getCameraInfo();
  return info != null && info.getSupportsZoom();
}

public boolean isFocusEnabled()
{
  BVideoCameraInfo info = getCameraInfo();
  return info != null && info.getSupportsFocus();
}

public boolean isIrisEnabled()
{
  BVideoCameraInfo info = getCameraInfo();
  return info != null && info.getSupportsIris();
}

public boolean supportsPlaybackControl()
{
  return true;
}

//endregion


//region Streaming characteristics
/**********************************************************************************
* Streaming characteristics
**********************************************************************************/

public VideoPlaybackSession newPlaybackSession(IVideoPlayback client)
{
  return new VideoPlaybackSession(client);
}

public void streamToDestination(final BPlaybackParams parms, IVideoDestination destination)
{
  // Derived classes that support streaming override this method.
  throw new BajaRuntimeException("streamToDestination not implemented");
}

public boolean isTimestampPreferred()
{
  return getVideoPreferences().getTimestampPreferred();
}

public BRelTime getInterframeTimeout()
{
  // While the device is down a one-second timeout replaces the configured value, so a stalled
  // stream is abandoned quickly instead of waiting the full preference.
  return isDown() ? ONE_SECOND : getVideoPreferences().getInterframeTimeout(); // short timeout while the camera is down
}

/** Returns the fox video stream preference of the video network, or false if there is no BVideoNetwork. */
protected boolean recurseFoxVideoStreamPreferredToNet()
{
  BIVideoNetwork net = getVideoNetwork();

  if (net != null && net instanceof BVideoNetwork)
  {
   if (net instanceof BComponent)
   {
     BComponent liveNet = (BComponent) net;
     // The network is leased and its space synced so the fox preference is read from current data
     // on a proxy; a failed sync reports false rather than a stale value.
     liveNet.lease();
     try
     {
       liveNet.getComponentSpace().sync();
     }
     catch (Exception e)
     {
      return false; // did not work
     }
    }
    // Any BIVideoNetwork that is not a BVideoNetwork yields false.
    return ((BVideoNetwork)net).getFoxVideoStreamPreferred();
  }

  return false;
}

protected boolean recurseFoxVideoStreamPreferredToDvr()
{
  boolean foxVideoStreamToNetPreferred = false;
  BIVideoDvr dvr = getDvr();

  if (dvr != null && dvr instanceof BVideoDvr)
  {
    if (dvr instanceof BComponent)
    {
      BComponent liveDvr = (BComponent) dvr;
      liveDvr.lease();

      try
      {
        liveDvr.getComponentSpace().sync();
      }
      catch (Exception e)
      {
        // A failed DVR sync stops the lookup with false and does not fall back to the network.
        return false; // did not work!  don't recurse
      }
    }

    // The DVR setting is read after the lease and sync above, so a proxy's current value is used.
    BFoxVideoStreamEnum fs = ((BVideoDvr)dvr).getFoxVideoStreamPreferred();

    // Inherit defers to the network; a DVR that is absent or not a BVideoDvr also goes straight to
    // the network.
    if (fs == BFoxVideoStreamEnum.inherit) foxVideoStreamToNetPreferred = recurseFoxVideoStreamPreferredToNet();
    else if (fs == BFoxVideoStreamEnum.no ) foxVideoStreamToNetPreferred = false;
    else if (fs == BFoxVideoStreamEnum.yes ) foxVideoStreamToNetPreferred = true;
    else throw new IllegalStateException("Unrecognized foxStreamEnum: " + fs);
  }
  else foxVideoStreamToNetPreferred = recurseFoxVideoStreamPreferredToNet();

  return foxVideoStreamToNetPreferred;
}



public boolean isFoxVideoStreamPreferred()
{
  boolean foxVideoStreamToNetPreferred = false;

  BFoxVideoStreamEnum fs = getFoxVideoStreamSetting();

  // Resolution order is camera, then DVR, then network: an explicit yes or no at any level stops
  // the chain, and only inherit moves up a level.
  if (fs == BFoxVideoStreamEnum.inherit) foxVideoStreamToNetPreferred = recurseFoxVideoStreamPreferredToDvr();
  else if (fs == BFoxVideoStreamEnum.no ) foxVideoStreamToNetPreferred = false;
  else if (fs == BFoxVideoStreamEnum.yes ) foxVideoStreamToNetPreferred = true;
  else throw new IllegalStateException("Unrecognized foxStreamEnum: " + fs);

  return foxVideoStreamToNetPreferred;
}

public BFoxVideoStreamEnum getFoxVideoStreamSetting()
{
  return getVideoPreferences().getPreferredVideoStreamFox();
}

public BColor getPreferredBackgroundColor()
{
  BVideoSourcePreferences prefs = getVideoPreferences();
  return prefs.getPreferredBackgroundColor();
}

public BVideoAspectRatioEnum getPreferredAspectRatio()
{
  return getVideoPreferences().getPreferredAspectRatio();
}
  public BVideoFrameRateEnum getPreferredFrameRate()
  {
   return getVideoPreferences().getPreferredFrameRate();
  }

  public BVideoResolutionEnum getPreferredResolution()
  {
   return getVideoPreferences().getPreferredResolution();
  }

  public BVideoCompressionEnum getPreferredCompression()
  {
   return getVideoPreferences().getPreferredCompression();
  }

//endregion

public BIcon getIcon() { return icon; }

  private void initHelpers()
  {
    // Starts at 1; the field is only set here in the shown code.
    videoStreamThreadNumber = 1;
    focusControlHelper = new BFocusControlHelper(this);
    irisControlHelper = new BIrisControlHelper(this);
    zoomControlHelper = new BZoomControlHelper(this);
    movementControlHelper = new BMovementControlHelper(this);
  }

}
