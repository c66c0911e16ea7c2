package com.tridium.ddfVideo.camera;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.BDdfVideoNetwork;
import com.tridium.ddfVideo.DdfVideoLexicon;
import com.tridium.ddfVideo.DdfVideoStreamUtil;
import com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings;
import com.tridium.ddfVideo.camera.controlHelper.BDdfFocusControlHelper;
import com.tridium.ddfVideo.camera.controlHelper.BDdfIrisControlHelper;
import com.tridium.ddfVideo.camera.controlHelper.BDdfMovementControlHelper;
import com.tridium.ddfVideo.camera.controlHelper.BDdfZoomControlHelper;
import com.tridium.ddfVideo.comm.req.BDdfVideoStreamRequest;
import com.tridium.ddfVideo.comm.req.BIDdfFocusCtrlReq;
import com.tridium.ddfVideo.comm.req.BIDdfIrisCtrlReq;
import com.tridium.ddfVideo.comm.req.BIDdfMoveToPresetReq;
import com.tridium.ddfVideo.comm.req.BIDdfPanTiltReq;
import com.tridium.ddfVideo.comm.req.BIDdfStorePresetReq;
import com.tridium.ddfVideo.comm.req.BIDdfVideoStreamRequest;
import com.tridium.ddfVideo.comm.req.BIDdfZoomReq;
import com.tridium.ddfVideo.display.BDdfVideoDisplay;
import com.tridium.ddfVideo.display.BDdfVideoDisplayChooser;
import com.tridium.ddfVideo.dvr.BDdfVideoDvr;
import com.tridium.ddfVideo.identify.BDdfVideoCameraInfo;
import com.tridium.videoDriver.camera.BIVideoPtzCamera;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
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

import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfVideoCamera is a DDF camera that is controlled and streams: pan/tilt, zoom, focus and iris
 * commands are repeated by their control helpers while they last, each repetition sent as the
 * driver's request of that kind (its request type, which must implement the request interface of
 * the kind); presets are moved to and stored by the driver's preset requests; a video stream is
 * the driver's video stream request, set up on a thread of its own (DdfVideoStreamUtil). A command
 * the camera's info does not support is refused.
 */
public abstract class BDdfVideoCamera
  extends BDdfSimpleVideoCamera
  implements BIVideoPtzCamera, BIVideoFocusControl, BIVideoIrisControl, BIVideoStorePresetControl, BIVideoSource
{
  /** What the camera supports. */
  public static final Property ptzSupport = newProperty(0, new BDdfVideoCameraInfo(), IDdfFacetConst.MGR_INCLUDE);
  public BDdfVideoCameraInfo getPtzSupport() { return (BDdfVideoCameraInfo)get(ptzSupport); }
  public void setPtzSupport(BDdfVideoCameraInfo v) { set(ptzSupport, v, null); }

  /** How often control commands are repeated, and how long they last without renewal. */
  public static final Property controlTiming = newProperty(0, new BDdfCameraControlTimings(), null);
  public BDdfCameraControlTimings getControlTiming() { return (BDdfCameraControlTimings)get(controlTiming); }
  public void setControlTiming(BDdfCameraControlTimings v) { set(controlTiming, v, null); }

  public static final Property videoPreferences = newProperty(0, new BDdfVideoSourcePreferences(), null);
  public BDdfVideoSourcePreferences getVideoPreferences() { return (BDdfVideoSourcePreferences)get(videoPreferences); }
  public void setVideoPreferences(BDdfVideoSourcePreferences v) { set(videoPreferences, v, null); }

  public static final Action move = newAction(20, BVideoPanTiltEnum.none, null);
  public void move(BVideoPanTiltEnum v) { invoke(move, v, null); }

  public static final Action zoom = newAction(20, BVideoZoomEnum.none, null);
  public void zoom(BVideoZoomEnum v) { invoke(zoom, v, null); }

  public static final Action focusControl = newAction(20, BVideoFocusEnum.none, null);
  public void focusControl(BVideoFocusEnum v) { invoke(focusControl, v, null); }

  public static final Action irisControl = newAction(20, BVideoIrisEnum.none, null);
  public void irisControl(BVideoIrisEnum v) { invoke(irisControl, v, null); }

  /**
   * The preset position is any BValue. "-" is only the default argument and goes unchanged to the
   * preset request.
   */
  public static final Action moveToPreset = newAction(20, BString.make("-"), null);
  public void moveToPreset(BValue v) { invoke(moveToPreset, v, null); }

  public static final Action storePreset = newAction(20, BString.make("-"), null);
  public void storePreset(BValue v) { invoke(storePreset, v, null); }

  /** Make this camera the active one of the display the chooser names. */
  public static final Action makeActive = newAction(20, new BDdfVideoDisplayChooser(), null);
  public void makeActive(BDdfVideoDisplayChooser v) { invoke(makeActive, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoCamera.class);

  /**
   * Interframe timeout used while the camera is down.
   */
  public static final BRelTime ONE_SECOND = BRelTime.makeSeconds(1);

////////////////////////////////////////////////////////////////
// The driver's requests
////////////////////////////////////////////////////////////////

  protected abstract Type getPanTiltReqType();
  protected abstract Type getZoomReqType();
  protected abstract Type getFocusCtrlReqType();
  protected abstract Type getIrisCtrlReqType();
  protected abstract Type getMoveToPresetReqType();
  protected abstract Type getStorePresetReqType();
  /**
   * Used through BDdfVideoStreamRequest.makeVideoStreamRequest, not through makeRequest.
   */
  protected abstract Type getVideoStreamRequestType();

  /** The driver's request of the type: checked against the interface of its kind. */
  private Object makeRequest(Type type, Type kind, String cantBeNull, String mustImplement)
  {
    // A null type means the driver has no request of this kind; the message is that kind's
    // can't-be-null text.
    if (type == null) throw new BajaRuntimeException(cantBeNull);
    // Checked before the type is instantiated, so the caller's cast to the kind's interface cannot
    // fail.
    if (!type.is(kind)) throw new BajaRuntimeException(mustImplement);
    Object req = type.getInstance();
    ((BIDdfRequest)req).setDeviceId((BDdfIdParams)getDeviceId().newCopy());
    return req;
  }

  /** Sends one pan/tilt command (the movement helper repeats it). */
  public void onMove(BVideoPanTiltEnum action)
  {
    // Throws BajaRuntimeException if the driver's pan/tilt type is null or not a BIDdfPanTiltReq.
    // Each repetition of the movement helper goes through here.
    BIDdfPanTiltReq req = (BIDdfPanTiltReq)makeRequest(getPanTiltReqType(), BIDdfPanTiltReq.TYPE,
      DdfVideoLexicon.PanTilt.panTiltReqTypeCantBeNull, DdfVideoLexicon.PanTilt.panTiltReqTypeMustImplementBIDdfPanTiltReq);
    req.setVideoComponent(this);
    req.setPanTiltAction(action);
    getDdfCommunicator().communicate(req);
  }

  /**
   * Zoom, focus and iris follow onMove: make the checked request, give it this camera and the
   * action, then communicate it.
   */
  public void onZoom(BVideoZoomEnum action)
  {
    BIDdfZoomReq req = (BIDdfZoomReq)makeRequest(getZoomReqType(), BIDdfZoomReq.TYPE,
      DdfVideoLexicon.Zoom.zoomReqTypeCantBeNull, DdfVideoLexicon.Zoom.zoomReqTypeMustImplementBIDdfZoomReq);
    req.setVideoComponent(this);
    req.setZoomAction(action);
    getDdfCommunicator().communicate(req);
  }

  public void onFocusControl(BVideoFocusEnum action)
  {
    BIDdfFocusCtrlReq req = (BIDdfFocusCtrlReq)makeRequest(getFocusCtrlReqType(), BIDdfFocusCtrlReq.TYPE,
      DdfVideoLexicon.Focus.focusCtrlReqTypeCantBeNull, DdfVideoLexicon.Focus.focusCtrlReqTypeMustImplementBIDdfFocusCtrlReq);
    req.setVideoComponent(this);
    req.setFocusEnum(action);
    getDdfCommunicator().communicate(req);
  }

  public void onIrisControl(BVideoIrisEnum action)
  {
    BIDdfIrisCtrlReq req = (BIDdfIrisCtrlReq)makeRequest(getIrisCtrlReqType(), BIDdfIrisCtrlReq.TYPE,
      DdfVideoLexicon.Iris.irisCtrlReqTypeCantBeNull, DdfVideoLexicon.Iris.irisCtrlReqTypeMustImplementBIDdfIrisCtrlReq);
    req.setVideoComponent(this);
    req.setIrisEnum(action);
    getDdfCommunicator().communicate(req);
  }

  /** The driver's video stream request to the destination, or null when it has none. */
  public BIDdfVideoStreamRequest makeVideoStreamRequest(BPlaybackParams params, IVideoDestination destination)
  {
    return BDdfVideoStreamRequest.makeVideoStreamRequest(getVideoStreamRequestType(), this, params, destination);
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void doMove(BVideoPanTiltEnum action)
  {
    // The capability check comes first, so an unsupported command is refused before any helper
    // starts repeating and before the request type is looked at.
    if (!isPanTiltEnabled()) throw new BajaRuntimeException(DdfVideoLexicon.PanTilt.videoCameraDoesNotSupportPanTilt(getSlotPath()));
    // The helper, not this action, sends the requests, repeating them per controlTiming.
    movementHelper.controlCamera(action);
  }

  public void doZoom(BVideoZoomEnum action)
  {
    if (!isZoomEnabled()) throw new BajaRuntimeException(DdfVideoLexicon.Zoom.videoCameraDoesNotSupportZoom(getSlotPath()));
    zoomHelper.controlCamera(action);
  }

  public void doFocusControl(BVideoFocusEnum action)
  {
    if (!isFocusEnabled()) throw new BajaRuntimeException(DdfVideoLexicon.Focus.videoCameraDoesNotSupportFocusControl(getSlotPath()));
    focusHelper.controlCamera(action);
  }

  public void doIrisControl(BVideoIrisEnum action)
  {
    if (!isIrisEnabled()) throw new BajaRuntimeException(DdfVideoLexicon.Iris.videoCameraDoesNotSupportIrisControl(getSlotPath()));
    irisHelper.controlCamera(action);
  }

  public void doMoveToPreset(BValue position)
  {
    // Presets are sent once, directly, with no helper.
    if (!isMoveToPresetEnabled()) throw new BajaRuntimeException(DdfVideoLexicon.CameraPreset.videoCameraDoesNotSupportMoveToPreset(getSlotPath()));
    BIDdfMoveToPresetReq req = (BIDdfMoveToPresetReq)makeRequest(getMoveToPresetReqType(), BIDdfMoveToPresetReq.TYPE,
      DdfVideoLexicon.CameraPreset.moveToPresetReqTypeCantBeNull, DdfVideoLexicon.CameraPreset.moveToPresetReqTypeMustImplementBIDdfMoveToPresetReq);
    req.setVideoComponent(this);
    req.setPosition(position);
    getDdfCommunicator().communicate(req);
  }

  public void doStorePreset(BValue position)
  {
    if (!isStorePresetEnabled()) throw new BajaRuntimeException(DdfVideoLexicon.CameraPreset.videoCameraDoesNotSupportStorePreset(getSlotPath()));
    BIDdfStorePresetReq req = (BIDdfStorePresetReq)makeRequest(getStorePresetReqType(), BIDdfStorePresetReq.TYPE,
      DdfVideoLexicon.CameraPreset.storePresetReqTypeCantBeNull, DdfVideoLexicon.CameraPreset.storePresetReqTypeMustImplementBIDdfStorePresetReq);
    req.setVideoComponent(this);
    req.setPosition(position);
    getDdfCommunicator().communicate(req);
  }

  /** Makes this camera the active one of the display the chooser names. */
  public void doMakeActive(BDdfVideoDisplayChooser chooser)
  {
    // The chooser's ord is resolved relative to this camera's host ord. It must name a
    // BDdfVideoDisplay, or the cast below throws ClassCastException.
    Object display = BOrd.make(getOrdInHost(), chooser.getVideoDisplayOrd()).get();
    ((BDdfVideoDisplay)display).makeActiveCamera(getAbsoluteOrd());
  }

////////////////////////////////////////////////////////////////
// Capabilities
////////////////////////////////////////////////////////////////

  public boolean isPanTiltEnabled() { return getPtzSupport().getSupportsPanTilt(); }
  public boolean isZoomEnabled() { return getPtzSupport().getSupportsZoom(); }
  public boolean isFocusEnabled() { return getPtzSupport().getSupportsFocus(); }
  public boolean isIrisEnabled() { return getPtzSupport().getSupportsIris(); }
  public boolean isMoveToPresetEnabled() { return getPtzSupport().getSupportsMoveToPreset(); }
  public boolean isStorePresetEnabled() { return getPtzSupport().getSupportsStorePreset(); }
  public Action getMoveToPresetAction() { return moveToPreset; }
  public Action getStorePresetAction() { return storePreset; }

////////////////////////////////////////////////////////////////
// Video source
////////////////////////////////////////////////////////////////

  public boolean supportsPlaybackControl() { return false; }

  public VideoPlaybackSession newPlaybackSession(IVideoPlayback playback) { return new VideoPlaybackSession(playback); }

  /** Sets up the driver's video stream to the destination. */
  public void streamToDestination(BPlaybackParams params, IVideoDestination destination)
  {
    // Made on first use and kept, so later streams reuse the same util.
    if (streamUtil == null) streamUtil = new DdfVideoStreamUtil(this);
    streamUtil.streamToDestination(params, destination);
  }

  public boolean isTimestampPreferred() { return getVideoPreferences().getTimestampPreferred(); }

  /**
   * While the camera is down, frames are waited for one second, whatever the preferences say.
   */
  public BRelTime getInterframeTimeout() { return isDown() ? ONE_SECOND : getVideoPreferences().getInterframeTimeout(); }

  public BFoxVideoStreamEnum getFoxVideoStreamSetting() { return getVideoPreferences().getPreferredVideoStreamFox(); }

  /** Yes or no as set; inherit asks the DVR, then the network. */
  public boolean isFoxVideoStreamPreferred()
  {
    BFoxVideoStreamEnum fs = getFoxVideoStreamSetting();
    // yes and no answer directly; only inherit falls through.
    if (fs != BFoxVideoStreamEnum.inherit) return fs == BFoxVideoStreamEnum.yes;
    // A DDF DVR decides for its cameras. Otherwise the DDF video network decides, and any other
    // network gives false.
    if (getDvr() instanceof BDdfVideoDvr) return ((BDdfVideoDvr)getDvr()).isFoxVideoStreamPreferred();
    return getVideoNetwork() instanceof BDdfVideoNetwork && ((BDdfVideoNetwork)getVideoNetwork()).getFoxVideoStreamPreferred();
  }

  public BColor getPreferredBackgroundColor() { return getVideoPreferences().getPreferredBackgroundColor(); }
  public BVideoAspectRatioEnum getPreferredAspectRatio() { return getVideoPreferences().getPreferredAspectRatio(); }
  public BVideoResolutionEnum getPreferredResolution() { return getVideoPreferences().getPreferredResolution(); }
  public BVideoFrameRateEnum getPreferredFrameRate() { return getVideoPreferences().getPreferredFrameRate(); }
  public BVideoCompressionEnum getPreferredCompression() { return getVideoPreferences().getPreferredCompression(); }

  /**
   * Each helper is made with this camera at construction and lives as long as the camera.
   */
  private final BDdfMovementControlHelper movementHelper = new BDdfMovementControlHelper(this);
  private final BDdfZoomControlHelper zoomHelper = new BDdfZoomControlHelper(this);
  private final BDdfFocusControlHelper focusHelper = new BDdfFocusControlHelper(this);
  private final BDdfIrisControlHelper irisHelper = new BDdfIrisControlHelper(this);
  private DdfVideoStreamUtil streamUtil;
}
