/*
 * Base for a display device that turns pan/tilt, zoom and camera-selection actions into requests
 * sent through the device's DDF communicator. Each do method asks a subclass hook for the request
 * type and checks it against the matching request interface. It then builds the request through
 * makePanTiltReq, makeZoomReq or makeActiveCameraReq and passes it to communicate. activeCamera
 * keeps the absolute ord of the camera last chosen through makeActiveCamera. getLocation and
 * getDisplayDeviceExt find the nearest enclosing location and display extension by walking up the
 * parents.
 */
package com.tridium.ddfVideo.display;

import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.BDdfVideoDevice;
import com.tridium.ddfVideo.DdfVideoLexicon;
import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.ddfVideo.comm.req.BIDdfMakeActiveCameraReq;
import com.tridium.ddfVideo.comm.req.BIDdfPanTiltReq;
import com.tridium.ddfVideo.comm.req.BIDdfZoomReq;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfVideoDisplay models a single display within a Video System.
 */
public abstract class BDdfVideoDisplay
  extends BDdfVideoDevice
  implements BIVideoPanTiltControl, BIVideoDisplay
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
  public static final String NO_MONITOR_FEED = "";
  
//+ $Properties

  public BOrd    getActiveCamera()         { return (BOrd)get(activeCamera); }
  public void    setActiveCamera(BOrd b)   { set(activeCamera, b, null); }

  /**
   * Set before any request is built, so it holds the selection even when the subclass supplies no
   * active-camera request type.
   */
  public static final Property activeCamera         = newProperty(0, BOrd.NULL, null);
//- $Properties

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////
//+ $BuildActions
  public void move(BVideoPanTiltEnum panTilt) { invoke(move, panTilt, null); }
  public void zoom(BVideoZoomEnum zoomType) { invoke(zoom, zoomType, null); }
  public void makeActiveCamera(BOrd ord) { invoke(makeActiveCamera, ord, null); }
//- $BuildActions
  public static final Action move                   = newAction(0, BVideoPanTiltEnum.none, null);
  public static final Action zoom                   = newAction(0, BVideoZoomEnum.none, null);
  public static final Action makeActiveCamera       = newAction(4, BOrd.NULL, null);

////////  /////////////////////////////////////////////////////////////
// BIVideoDevice Interface Support
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoDisplay.class);

  public BDdfVideoLocation getLocation()
  {
    // Walk up the parents to the nearest location
    BComplex c = getParent();
    // Stops at the first BDdfVideoLocation ancestor; if there is none the loop ends with c null
    // and null is returned.
    while (c != null && !(c instanceof BDdfVideoLocation))
      c = (c).getParent();
    return (BDdfVideoLocation)c;
  }
  
  public BIVideoDisplayDeviceExt getDisplayDeviceExt()
  {
    // Walk up the parents to the nearest display device ext
    BComplex c = getParent();
    // Only a BDdfDisplayDeviceExt ancestor counts, not any BIVideoDisplayDeviceExt; null is
    // returned when none encloses this display.
    while (c != null && !(c instanceof BDdfDisplayDeviceExt))
      c = (c).getParent();
    return (BIVideoDisplayDeviceExt)c;
  }
  
/////////////////////////////////////////////////////////////////////////
// BVideoDisplay
/////////////////////////////////////////////////////////////////////////
  protected abstract Type getPanTiltReqType();
  protected abstract Type getZoomReqType();
  /**
   * Unlike the pan/tilt and zoom hooks this one is optional: null makes doMakeActiveCamera record
   * the camera and only write a trace message.
   */
  protected Type getActiveCameraReqType() { return null; }

  public void doMove(BVideoPanTiltEnum panTilt)
  {
    
    Type reqType = getPanTiltReqType();
    // Both checks run before a request is built, so a misconfigured subclass fails with a lexicon
    // message instead of a ClassCastException inside makePanTiltReq.
    if (reqType == null)
      throw new BajaRuntimeException(DdfVideoLexicon.PanTilt.panTiltReqTypeCantBeNull);
    if (!reqType.is(BIDdfPanTiltReq.TYPE))
      throw new BajaRuntimeException(DdfVideoLexicon.PanTilt.panTiltReqTypeMustImplementBIDdfPanTiltReq);
    BIDdfPanTiltReq req = makePanTiltReq(panTilt, reqType);
    getDdfCommunicator().communicate(req);
  }

  public void doZoom(BVideoZoomEnum zoomType)
  {
    // Same two checks as doMove, against BIDdfZoomReq.
    Type reqType = getZoomReqType();
    if (reqType == null)
      throw new BajaRuntimeException(DdfVideoLexicon.Zoom.zoomReqTypeCantBeNull);
    if (!reqType.is(BIDdfZoomReq.TYPE))
      throw new BajaRuntimeException(DdfVideoLexicon.Zoom.zoomReqTypeMustImplementBIDdfZoomReq);
    BIDdfZoomReq req = makeZoomReq(zoomType, reqType);
    getDdfCommunicator().communicate(req);
  }
  
  public void doMakeActiveCamera(BOrd ord)
  {
    // The ord is resolved here; a target that resolves to null or to anything other than a
    // BDdfVideoCamera makes the action do nothing and leaves activeCamera unchanged.
    BObject camObj = ord.get();
    if (camObj != null && camObj instanceof BDdfVideoCamera)
    {
      BDdfVideoCamera cam = (BDdfVideoCamera)camObj;
      // The camera's absolute ord is stored rather than the argument, so every way of naming the
      // same camera is kept in one form.
      setActiveCamera(cam.getAbsoluteOrd());
      Type reqType = getActiveCameraReqType();
      if (reqType == null)
      {
        if (getDdfCommunicator().getLog().isTraceOn())
          getDdfCommunicator().getLog().trace(DdfVideoLexicon.MakeActiveCamera.makeActiveCameraNotSupported(getType().getTypeSpec().getModuleName()));
      }
      else
      {
        if (!reqType.is(BIDdfMakeActiveCameraReq.TYPE))
          throw new BajaRuntimeException(DdfVideoLexicon.MakeActiveCamera.makeActiveCameraReqTypeMustImplementBIDdfMakeActiveCameraReq);
        // newCopy gives the request its own BDdfIdParams instead of the instance held by the
        // camera.
        BIDdfMakeActiveCameraReq req = makeActiveCameraReq((BDdfIdParams)cam.getDeviceId().newCopy(), reqType);
        getDdfCommunicator().communicate(req);
      }
    }
  }

  protected BIDdfPanTiltReq makePanTiltReq(BVideoPanTiltEnum panTiltAction, Type reqType)
  {
    // getInstance creates a fresh request on every call, and the caller's is() check guarantees
    // this cast holds.
    BIDdfPanTiltReq req = (BIDdfPanTiltReq)reqType.getInstance();
    req.setVideoComponent(this);
    req.setPanTiltAction(panTiltAction);
    return req;
  }
  
  protected BIDdfZoomReq makeZoomReq(BVideoZoomEnum zoomAction, Type reqType)
  {
    BIDdfZoomReq req = (BIDdfZoomReq)reqType.getInstance();
    req.setVideoComponent(this);
    req.setZoomAction(zoomAction);
    return req;
  }
  
  protected BIDdfMakeActiveCameraReq makeActiveCameraReq(BDdfIdParams cameraId, Type reqType)
  {
    BIDdfMakeActiveCameraReq req = (BIDdfMakeActiveCameraReq)reqType.getInstance();
    req.setVideoDisplay(this);
    req.setActiveCameraId(cameraId);
    return req;
  }
  
  public void gotoPlaybackTime(BAbsTime time)
  {
    
  }
  
/////////////////////////////////////////////////////////////////////////
// Presentation
/////////////////////////////////////////////////////////////////////////
  
  /**
   * Return the icon to use.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/videoDisplay.png");
}
