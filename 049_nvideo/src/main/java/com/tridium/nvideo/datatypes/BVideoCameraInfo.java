package com.tridium.nvideo.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents which pan/tilt, zoom, focus, iris and preset operations a camera supports.
 */
public class BVideoCameraInfo extends BStruct
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
   
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Does this camera support pan/tilt?
   */
  public boolean getSupportsPanTilt() { return getBoolean(supportsPanTilt); }
  /**
   * Does this camera support pan/tilt?
   */
  public void setSupportsPanTilt(boolean v) { setBoolean(supportsPanTilt, v, null); }

  //// Slot "supportsPanTilt"
  public static final Property supportsPanTilt = newProperty(0, false, null);

  /**
   * Does this cameras support zoom?
   */
  public boolean getSupportsZoom() { return getBoolean(supportsZoom); }
  /**
   * Does this cameras support zoom?
   */
  public void setSupportsZoom(boolean v) { setBoolean(supportsZoom, v, null); }

  //// Slot "supportsZoom"
  public static final Property supportsZoom = newProperty(0, false, null);

  /**
   * Does this camera support focusing?
   */
  public boolean getSupportsFocus() { return getBoolean(supportsFocus); }
  /**
   * Does this camera support focusing?
   */
  public void setSupportsFocus(boolean v) { setBoolean(supportsFocus, v, null); }

  //// Slot "supportsFocus"
  public static final Property supportsFocus = newProperty(0, false, null);

  /**
   * Does this camera support adjusting the iris?
   */
  public boolean getSupportsIris() { return getBoolean(supportsIris); }
  /**
   * Does this camera support adjusting the iris?
   */
  public void setSupportsIris(boolean v) { setBoolean(supportsIris, v, null); }

  //// Slot "supportsIris"
  public static final Property supportsIris = newProperty(0, false, null);

  /**
   * Does this camera support the move to preset operation?
   */
  public boolean getSupportsMoveToPreset() { return getBoolean(supportsMoveToPreset); }
  /**
   * Does this camera support the move to preset operation?
   */
  public void setSupportsMoveToPreset(boolean v) { setBoolean(supportsMoveToPreset, v, null); }

  //// Slot "supportsMoveToPreset"
  public static final Property supportsMoveToPreset = newProperty(0, false, null);

  /**
   * Does this camera support storing a preset?
   */
  public boolean getSupportsStorePreset() { return getBoolean(supportsStorePreset); }
  /**
   * Does this camera support storing a preset?
   */
  public void setSupportsStorePreset(boolean v) { setBoolean(supportsStorePreset, v, null); }

  //// Slot "supportsStorePreset"
  public static final Property supportsStorePreset = newProperty(0, false, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  public Type getType() { return TYPE; }
  /**
   * Loaded once per class; all six support flags default to false, so a new instance reports no
   * supported operation.
   */
  public static final Type TYPE = Sys.loadType(BVideoCameraInfo.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////   

  public boolean areAllEnabled()
  {
    // Starts false so that the result is true only when every one of the six flags is set.
    boolean b = false;
    
    // A single unsupported operation makes the whole check false; a camera with all flags false
    // also returns false.
    if (getSupportsPanTilt() && getSupportsZoom() && getSupportsFocus() && 
      getSupportsIris() && getSupportsMoveToPreset() && getSupportsStorePreset())
    {
      b = true;
    }
    
    return b;
  }

  /**
   * Sets all six flags to the same value, so enableAll(false) clears every capability and
   * enableAll(true) sets every one.
   */
  public void enableAll(boolean tf)
  {
    setSupportsPanTilt(tf);
    setSupportsZoom(tf);
    setSupportsFocus(tf);
    setSupportsIris(tf);
    setSupportsMoveToPreset(tf);
    setSupportsStorePreset(tf);
  }

  /**
   * Always returns the same fixed text whatever the flag values, so it cannot be used to tell two
   * instances apart.
   */
  public String toString(Context cx) { return "..."; }
}
