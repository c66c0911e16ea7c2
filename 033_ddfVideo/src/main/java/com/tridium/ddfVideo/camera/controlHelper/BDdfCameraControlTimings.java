package com.tridium.ddfVideo.camera.controlHelper;

import com.tridium.ddf.DdfFacets;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Per-axis timings for camera control helpers. Each interval sets how often an active move, zoom,
 * iris or focus command is resent, and zero turns resending off. Each watchdog timeout sets how
 * long a command may go without a keep-alive before the helper treats it as done and sends the
 * stop value. All values have a minimum of zero and are shown with milliseconds, since sub-second
 * tuning is common. The defaults are a 1 second resend and a 5 second watchdog, so an unrenewed
 * command is resent about five times before it stops. A watchdog shorter than its interval makes
 * the helper time out before the first resend, giving a single send followed by a stop. Each focus
 * and iris helper reads these values again on every run, so edits take effect without recreating
 * helpers.
 */
public class BDdfCameraControlTimings extends BStruct
{
/*-
  class BDdfCameraControlTimings extends BStruct
  {
    properties
    {
      moveWatchdogTimeout: BRelTime
        default {{ BRelTime.makeSeconds(5) }}
        facets {min = 0, showMilliseconds = true}

      moveInterval: BRelTime
        default {{ BRelTime.makeSeconds(1) }}
        facets {min = 0, showMilliseconds = true}

      zoomWatchdogTimeout: BRelTime
        default {{ BRelTime.makeSeconds(5) }}
        facets {min = 0, showMilliseconds = true}

      zoomInterval: BRelTime
        default {{ BRelTime.makeSeconds(1) }}
        facets {min = 0, showMilliseconds = true}

      irisWatchdogTimeout: BRelTime
        default {{ BRelTime.makeSeconds(5) }}
        facets {min = 0, showMilliseconds = true}

      irisInterval: BRelTime
        default {{ BRelTime.makeSeconds(1) }}
        facets {min = 0, showMilliseconds = true}

      focusWatchdogTimeout: BRelTime
        default {{ BRelTime.makeSeconds(5) }}
        facets {min = 0, showMilliseconds = true}

      focusInterval: BRelTime
        default {{ BRelTime.makeSeconds(1) }}
        facets {min = 0, showMilliseconds = true}
      
    }
  }
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "moveWatchdogTimeout"

  /**
   * Slot for the <code>moveWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getMoveWatchdogTimeout
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setMoveWatchdogTimeout
   */
  public static final Property moveWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>moveWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#moveWatchdogTimeout
   */
  public BRelTime getMoveWatchdogTimeout() { return (BRelTime)get(moveWatchdogTimeout); }
  /**
   * Set the <code>moveWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#moveWatchdogTimeout
   */
  public void setMoveWatchdogTimeout(BRelTime v) { set(moveWatchdogTimeout, v, null); }

  //endregion Property "moveWatchdogTimeout"

  //region Property "moveInterval"

  /**
   * Slot for the <code>moveInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getMoveInterval
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setMoveInterval
   */
  public static final Property moveInterval = newProperty(0, BRelTime.makeSeconds(1), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>moveInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#moveInterval
   */
  public BRelTime getMoveInterval() { return (BRelTime)get(moveInterval); }
  /**
   * Set the <code>moveInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#moveInterval
   */
  public void setMoveInterval(BRelTime v) { set(moveInterval, v, null); }

  //endregion Property "moveInterval"

  //region Property "zoomWatchdogTimeout"

  /**
   * Slot for the <code>zoomWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getZoomWatchdogTimeout
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setZoomWatchdogTimeout
   */
  public static final Property zoomWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>zoomWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#zoomWatchdogTimeout
   */
  public BRelTime getZoomWatchdogTimeout() { return (BRelTime)get(zoomWatchdogTimeout); }
  /**
   * Set the <code>zoomWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#zoomWatchdogTimeout
   */
  public void setZoomWatchdogTimeout(BRelTime v) { set(zoomWatchdogTimeout, v, null); }

  //endregion Property "zoomWatchdogTimeout"

  //region Property "zoomInterval"

  /**
   * Slot for the <code>zoomInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getZoomInterval
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setZoomInterval
   */
  public static final Property zoomInterval = newProperty(0, BRelTime.makeSeconds(1), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>zoomInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#zoomInterval
   */
  public BRelTime getZoomInterval() { return (BRelTime)get(zoomInterval); }
  /**
   * Set the <code>zoomInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#zoomInterval
   */
  public void setZoomInterval(BRelTime v) { set(zoomInterval, v, null); }

  //endregion Property "zoomInterval"

  //region Property "irisWatchdogTimeout"

  /**
   * Slot for the <code>irisWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getIrisWatchdogTimeout
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setIrisWatchdogTimeout
   */
  public static final Property irisWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>irisWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#irisWatchdogTimeout
   */
  public BRelTime getIrisWatchdogTimeout() { return (BRelTime)get(irisWatchdogTimeout); }
  /**
   * Set the <code>irisWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#irisWatchdogTimeout
   */
  public void setIrisWatchdogTimeout(BRelTime v) { set(irisWatchdogTimeout, v, null); }

  //endregion Property "irisWatchdogTimeout"

  //region Property "irisInterval"

  /**
   * Slot for the <code>irisInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getIrisInterval
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setIrisInterval
   */
  public static final Property irisInterval = newProperty(0, BRelTime.makeSeconds(1), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>irisInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#irisInterval
   */
  public BRelTime getIrisInterval() { return (BRelTime)get(irisInterval); }
  /**
   * Set the <code>irisInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#irisInterval
   */
  public void setIrisInterval(BRelTime v) { set(irisInterval, v, null); }

  //endregion Property "irisInterval"

  //region Property "focusWatchdogTimeout"

  /**
   * Slot for the <code>focusWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getFocusWatchdogTimeout
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setFocusWatchdogTimeout
   */
  public static final Property focusWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>focusWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#focusWatchdogTimeout
   */
  public BRelTime getFocusWatchdogTimeout() { return (BRelTime)get(focusWatchdogTimeout); }
  /**
   * Set the <code>focusWatchdogTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#focusWatchdogTimeout
   */
  public void setFocusWatchdogTimeout(BRelTime v) { set(focusWatchdogTimeout, v, null); }

  //endregion Property "focusWatchdogTimeout"

  //region Property "focusInterval"

  /**
   * Slot for the <code>focusInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#getFocusInterval
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#setFocusInterval
   */
  public static final Property focusInterval = newProperty(0, BRelTime.makeSeconds(1), DdfFacets.combine(BFacets.make(BFacets.MIN, BRelTime.make(0)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)));
  /**
   * Get the <code>focusInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#focusInterval
   */
  public BRelTime getFocusInterval() { return (BRelTime)get(focusInterval); }
  /**
   * Set the <code>focusInterval</code> property.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlTimings#focusInterval
   */
  public void setFocusInterval(BRelTime v) { set(focusInterval, v, null); }

  //endregion Property "focusInterval"

  //region Type

  /**
   * Get the type information.
   */
  public Type getType() { return TYPE; }
  /**
   * The type is loaded once for the struct and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BDdfCameraControlTimings.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
