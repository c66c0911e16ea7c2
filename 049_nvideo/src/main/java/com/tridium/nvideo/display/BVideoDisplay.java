package com.tridium.nvideo.display;

import com.tridium.nvideo.BVideoDevice;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;
import com.tridium.videoDriver.display.VideoDisplayController;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.ui.display.BIVideoDisplayLayout;
import com.tridium.videoDriver.ui.display.BVideoDisplayMultistream;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BVideoDisplay object represents a video monitor of a video system.
 * Its layout and camera assignments are switched through the
 * VideoDisplayController supplied by each implementation.
 */
public abstract class BVideoDisplay
  extends BVideoDevice
  implements BIVideoPanTiltControl, BIVideoDisplay
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

  /**
   * Slot for the <i>videoDisplayMultistream</i> property.
   * The video display multistream property
   * @see com.tridium.nvideo.display.BVideoDisplay#getVideoDisplayMultistream
   * @see com.tridium.nvideo.display.BVideoDisplay#setVideoDisplayMultistream
   */
  public static final Property videoDisplayMultistream = newProperty(0, new BVideoDisplayMultistream(), null);
  
  /**
   * Get the <i>videoDisplayMultistream</i> property.
   * The video display multistream property
   * @see com.tridium.nvideo.display.BVideoDisplay#videoDisplayMultistream
   */
  public BVideoDisplayMultistream getVideoDisplayMultistream() { return (BVideoDisplayMultistream)get(videoDisplayMultistream); }
  
  /**
   * Set the <i>videoDisplayMultistream</i> property.
   * The video display multistream property
   * @see com.tridium.nvideo.display.BVideoDisplay#videoDisplayMultistream
   */
  public void setVideoDisplayMultistream(BVideoDisplayMultistream v) { set(videoDisplayMultistream, v, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <i>move</i> action.
   * @see com.tridium.nvideo.display.BVideoDisplay#move(BVideoPanTiltEnum v)
   */
  public static final Action move = newAction(4, BVideoPanTiltEnum.none, null);
  
  /** Invoke the <i>move</i> action. */
  public void move(BVideoPanTiltEnum v) { invoke(move, v, null); }
  
  /**
   * Slot for the <i>zoom</i> action.
   * @see com.tridium.nvideo.display.BVideoDisplay#zoom(BVideoZoomEnum v)
   */
  public static final Action zoom = newAction(4, BVideoZoomEnum.none, null);
  
  /** Invoke the <i>zoom</i> action. */
  public void zoom(BVideoZoomEnum v) { invoke(zoom, v, null); }
  
  /**
   * Slot for the <i>makeActiveCamera</i> action.
   * @see com.tridium.nvideo.display.BVideoDisplay#makeActiveCamera(BOrd v)
   */
  public static final Action makeActiveCamera = newAction(4, BOrd.NULL, null);
  
  /** Invoke the <i>makeActiveCamera</i> action. */
  public void makeActiveCamera(BOrd v) { invoke(makeActiveCamera, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }

  /**
   * The type instance of the <i>com.tridium.nvideo.display.BVideoDisplay</i> class.
   */
  public static final Type TYPE = Sys.loadType(BVideoDisplay.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Strings
////////////////////////////////////////////////////////////////
    
  /**
   * Represents an empty or unused video monitor feed connection.
   */
  public static final String NO_MONITOR_FEED = "";
      
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/videoDisplay.png");
  
  /**
   * Set in started(); it stays null before start and whenever the subclass supplies no controller,
   * and every call that uses it checks for null first.
   */
  protected VideoDisplayController controller;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BVideoDisplay()
  {
    // Adds flag bit 4 to each inherited slot in every instance, so the change applies to
    // subclasses too; the bit is kept as given.
    setFlags(status, getFlags(status) | 4);
    setFlags(faultCause, getFlags(faultCause) | 4);
    setFlags(health, getFlags(health) | 4);
    setFlags(alarmSourceInfo, getFlags(alarmSourceInfo) | 4);
    setFlags(videoDeviceId, getFlags(videoDeviceId) | 4);
  }  
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
     
  public void started()
    throws Exception
  {
    // The parent start logic runs first, so the subclass creates its controller only on a
    // component that is already started.
    super.started();
    // The controller is fetched once per start, and every later layout or camera call uses this
    // cached value.
    controller = getVideoDisplayController();
  }

  /**
   * The nearest BVideoLocation above this display, or null if there is none.
   */
  public BVideoLocation getLocation()
  {
    // Walks up the parents until a BVideoLocation is found or the root is passed.
    BComplex parent = getParent();
    
    while (!(parent instanceof BVideoLocation) && (parent != null))
    {
      parent = parent.getParent();
    }
    
    // Returns null when no location lies above this display, for example when it sits directly
    // under the extension.
    return (BVideoLocation)parent;
  }
  
  /**
   * The nearest BDisplayDeviceExt above this display, or null if there is none.
   */
  public BIVideoDisplayDeviceExt getDisplayDeviceExt()
  {
    // Same upward walk as getLocation, looking for the display extension instead.
    BComplex parent = getParent();
    
    while (!(parent instanceof BDisplayDeviceExt) && (parent != null))
    {
      parent = parent.getParent();
    }
    
    // Returns null when the display is not under a BDisplayDeviceExt.
    return (BIVideoDisplayDeviceExt)parent;
  }
  
////////////////////////////////////////////////////////////////
// Pan/Tilt/Zoom
////////////////////////////////////////////////////////////////
      
  /**
   * Actually do the move pan/tilt operation. This
   * implementation does nothing, but sub classes should 
   * override.
   * 
   * @param panTilt - the pan and tilt to move
   */
  public void doMove(BVideoPanTiltEnum panTilt) { /* stub */ }
  
  /**
   * Actually do the zoom operation. This
   * implementation does nothing, but sub classes should 
   * override.
   * 
   * @param zoom - the zoom to move
   */
  public void doZoom(BVideoZoomEnum zoom) { /* stub */ }
  
  /**
   * Set the specified camera as the active camera for this display.
   * <p>
   * This implementation does nothing, but sub classes should 
   * override.
   * 
   * @param camera - the active camera to set
   */
  public void doMakeActiveCamera(BOrd camera) { /* stub */ }
  
////////////////////////////////////////////////////////////////
// Implementation API
////////////////////////////////////////////////////////////////

  /**
   * Get the VideoDisplayController appropriate for this type of
   * video display.
   * 
   * @return a normal video device controller for this device.
   */
  protected abstract VideoDisplayController getVideoDisplayController();
  
  /**
   * Has no effect in this class; subclasses may override it.
   */
  public void gotoPlaybackTime(BAbsTime time)
  { /* do nothing */ }

  /**
   * Input that is not a layout is silently ignored.
   */
  public void switchToLayout(Object layout, Context cx)
  {
    // Goes to the typed overload, which does nothing when there is no controller.
    if (layout instanceof BIVideoDisplayLayout)
      switchToLayout((BIVideoDisplayLayout)layout);
  }

  /**
   * Switch this display to the specified layout, if a controller is available.
   * 
   * @param layout - the layout to switch to
   */
  public void switchToLayout(BIVideoDisplayLayout layout)
  {  
    // With no controller the call is silently ignored.
    if (controller != null)
    {
      controller.switchDisplayToLayout(layout);
    }
  }

  /**
   * Map cameras to a layout, taking the cameras from the "ords" slot and
   * the layout from the "layout" slot of the given component.
   */
  public void mapCamerasToLayout(Object o, Context cx)
  {
    // Input that is not a component is ignored.
    if (o instanceof BComponent)
    {
      BComponent comp = (BComponent)o;
      
      // The cast throws if the "ords" slot holds a value of another type.
      BOrdList ords = (BOrdList)comp.get("ords");
      // The cast throws if the "layout" slot holds a value of another type.
      BIVideoDisplayLayout layout = (BIVideoDisplayLayout)comp.get("layout");
      
      // If either slot is missing, nothing is mapped.
      if ((ords != null) && (layout != null))
      {
        // Also switches the display to this layout before the cameras are mapped onto it.
        mapCamerasToLayout(ords.toArray(), layout);
      }
    }
  }

  /**
   * Switch this display to the layout and map the cameras onto it,
   * if a controller is available.
   * 
   * @param cameraOrds - the cameras to assign.
   * @param layout - the layout to map the cameras to.
   */
  public void mapCamerasToLayout(BOrd[] cameraOrds, BIVideoDisplayLayout layout)
  {
    // With no controller, neither the switch nor the mapping happens.
    if (controller != null)
    {
      // The display is switched to the layout first so that the cameras are mapped onto the layout
      // that is actually showing.
      controller.switchDisplayToLayout(layout);
      controller.mapCamerasToLayout(cameraOrds, layout);
    }
  }

  /**
   * Input that is not a BOrdList is ignored.
   */
  public void mapCamerasToCurrentLayout(Object o, Context cx)
  {
    if (o instanceof BOrdList)
    {
      // The list is converted to an array; the typed overload takes the layout from the
      // multistream property.
      mapCamerasToCurrentLayout(((BOrdList)o).toArray());
    }
  }

  /**
   * Map the cameras onto the current layout of this display.
   * 
   * @param cameraOrds - the cameras to assign.
   */
  public void mapCamerasToCurrentLayout(BOrd[] cameraOrds)
  {
    // Goes through mapCamerasToLayout, so the current layout is switched to again before the
    // cameras are mapped.
    mapCamerasToLayout(cameraOrds, getCurrentLayout());
  }

  /**
   * The layout assigned to the videoDisplayMultistream property.
   * 
   * @return current layout
   */
  public BIVideoDisplayLayout getCurrentLayout()
  {
    // The cast assumes the multistream layout implements BIVideoDisplayLayout.
    return (BIVideoDisplayLayout)getVideoDisplayMultistream().getLayout();
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
}
