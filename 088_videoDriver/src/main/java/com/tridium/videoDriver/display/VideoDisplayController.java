package com.tridium.videoDriver.display;

import com.tridium.videoDriver.ui.display.BIVideoDisplayLayout;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;

/**
 * Base class for the per-driver logic that drives a BIVideoDisplay. Subclasses supply layout
 * switching and camera mapping, and this class holds the owning display and a shared log.
 */
public abstract class VideoDisplayController
{
  /**
   * Switches the display directly to a {@link com.tridium.videoDriver.ui.display.BIVideoDisplayLayout}.
   *
   * @param layout the camera layout to switch to.
   */
  public abstract void switchDisplayToLayout(BIVideoDisplayLayout layout);

  /**
   * Given an array of BOrds, (each of which resolves to a camera) and a
   * layout, maps all of the cameras to streams within the layout.
   *
   * @param cameraOrds        An array containing the paths of the cameras.
   * @param newCameraAssignmentLayout The layout to assign the cameras to.
   */
  public abstract void mapCamerasToLayout(BOrd[] cameraOrds, BIVideoDisplayLayout newCameraAssignmentLayout);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected Log log;

////////////////////////////////////////////////////////////////
// Display
////////////////////////////////////////////////////////////////

  /**
   * The owner BIVideoDisplay instance.
   */
  protected BIVideoDisplay display;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Create a controller for the given display.
   *
   * @param display the owner BIVideoDisplay instance.
   */
  protected VideoDisplayController(BIVideoDisplay display)
  {
    // The log is set up before the display is stored, so it exists for the whole life of the
    // controller. Every instance shares the same named log.
    this.initLog();
    // No null check is made, so a subclass that keeps a null display will fail only when it uses
    // the display.
    this.display = display;
  }

  private void initLog()
  {
    this.log = Log.getLog("videoDriver.VideoDisplayController");
  }
}
