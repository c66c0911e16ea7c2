package com.tridium.videoDriver.display;

import com.tridium.videoDriver.ui.display.BIVideoDisplayLayout;
import com.tridium.videoDriver.ui.display.BVideoDisplayMultistream;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Display contract for the video driver. The methods hand back the display's slot path, its
 * multistream, its owning device extension and its current layout, and they switch layouts, map
 * camera ords onto streams and seek playback.
 */
public interface BIVideoDisplay
  extends BInterface
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BIVideoDisplay.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Slot path of this display in the station.
  public SlotPath getSlotPath();

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Returns the video display multistream of this display.
  public BVideoDisplayMultistream getVideoDisplayMultistream();

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Returns the display device extension that owns this display.
  public BIVideoDisplayDeviceExt getDisplayDeviceExt();

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Sets the display to play back video from the given point in time.
  public void gotoPlaybackTime(BAbsTime playbackTime);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Switches the display to the given layout.
  public void switchToLayout(BIVideoDisplayLayout layout);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Maps the cameras (each ord resolves to a camera) onto the streams of the given layout.
  public void mapCamerasToLayout(BOrd[] cameras,BIVideoDisplayLayout layout);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Maps the cameras (each ord resolves to a camera) onto the display's current layout.
  public void mapCamerasToCurrentLayout(BOrd[] cameras);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Returns the display's current layout.
  public BIVideoDisplayLayout getCurrentLayout();

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
