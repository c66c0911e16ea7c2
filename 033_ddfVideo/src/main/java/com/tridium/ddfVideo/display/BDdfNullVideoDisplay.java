/*
 * A placeholder display that sends no requests. It names BDdfVideoNetwork as its network and
 * reports pan/tilt as enabled. Every other query returns null or false, and every layout call does
 * nothing.
 */
package com.tridium.ddfVideo.display;

import com.tridium.ddfVideo.BDdfVideoNetwork;
import com.tridium.videoDriver.display.VideoDisplayController;
import com.tridium.videoDriver.ui.display.BIVideoDisplayLayout;
import com.tridium.videoDriver.ui.display.BVideoDisplayMultistream;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfNullVideoDisplay
  extends BDdfVideoDisplay
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfNullVideoDisplay.class);

  /**
   * With both request types null, the doMove and doZoom methods inherited from BDdfVideoDisplay
   * throw BajaRuntimeException before any request is built, even though isPanTiltEnabled returns
   * true.
   */
  protected Type getPanTiltReqType() { return null; }
  protected Type getZoomReqType() { return null; }
  public Type getNetworkType() { return BDdfVideoNetwork.TYPE; }

  public boolean isPanTiltEnabled() { return true; }
  public VideoDisplayController getVideoDisplayController() { return null; }
  
  /**
   * Callers that format, compare or resolve this display get null or false back rather than a
   * description, a match or a path.
   */
  public String toString(Context ctx) { return null; }
  public boolean equivalent(Object obj) { return false; }
  public SlotPath getSlotPath() { return null; }
  public BVideoDisplayMultistream getVideoDisplayMultistream() { return null; }
  public void switchToLayout(BIVideoDisplayLayout layout) {}
  public void mapCamerasToLayout(BOrd[] cams, BIVideoDisplayLayout layout) {}
  public void mapCamerasToCurrentLayout(BOrd[] cams) {}
  public BIVideoDisplayLayout getCurrentLayout() { return null; }
}
