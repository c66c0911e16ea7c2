package com.tridium.ddfVideo.identify;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfVideoCameraInfo models info about a camera that can be queried on the device.
 */
@NiagaraType
@NiagaraProperty
(
  name = "supportsPanTilt",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty
(
  name = "supportsZoom",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty
(
  name = "supportsFocus",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty
(
  name = "supportsIris",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty
(
  name = "supportsMoveToPreset",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty
(
  name = "supportsStorePreset",
  type = "boolean",
  defaultValue = "false"
)
public class BDdfVideoCameraInfo
  extends BDdfIdParams
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Property "supportsPanTilt"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supportsPanTilt} property.
   * @see #getSupportsPanTilt
   * @see #setSupportsPanTilt
   */
  public static final Property supportsPanTilt = newProperty(0, false, null);
  
  /**
   * Get the {@code supportsPanTilt} property.
   * @see #supportsPanTilt
   */
  public boolean getSupportsPanTilt() { return getBoolean(supportsPanTilt); }
  
  /**
   * Set the {@code supportsPanTilt} property.
   * @see #supportsPanTilt
   */
  public void setSupportsPanTilt(boolean v) { setBoolean(supportsPanTilt, v, null); }

////////////////////////////////////////////////////////////////
// Property "supportsZoom"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supportsZoom} property.
   * @see #getSupportsZoom
   * @see #setSupportsZoom
   */
  public static final Property supportsZoom = newProperty(0, false, null);
  
  /**
   * Get the {@code supportsZoom} property.
   * @see #supportsZoom
   */
  public boolean getSupportsZoom() { return getBoolean(supportsZoom); }
  
  /**
   * Set the {@code supportsZoom} property.
   * @see #supportsZoom
   */
  public void setSupportsZoom(boolean v) { setBoolean(supportsZoom, v, null); }

////////////////////////////////////////////////////////////////
// Property "supportsFocus"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supportsFocus} property.
   * @see #getSupportsFocus
   * @see #setSupportsFocus
   */
  public static final Property supportsFocus = newProperty(0, false, null);
  
  /**
   * Get the {@code supportsFocus} property.
   * @see #supportsFocus
   */
  public boolean getSupportsFocus() { return getBoolean(supportsFocus); }
  
  /**
   * Set the {@code supportsFocus} property.
   * @see #supportsFocus
   */
  public void setSupportsFocus(boolean v) { setBoolean(supportsFocus, v, null); }

////////////////////////////////////////////////////////////////
// Property "supportsIris"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supportsIris} property.
   * @see #getSupportsIris
   * @see #setSupportsIris
   */
  public static final Property supportsIris = newProperty(0, false, null);
  
  /**
   * Get the {@code supportsIris} property.
   * @see #supportsIris
   */
  public boolean getSupportsIris() { return getBoolean(supportsIris); }
  
  /**
   * Set the {@code supportsIris} property.
   * @see #supportsIris
   */
  public void setSupportsIris(boolean v) { setBoolean(supportsIris, v, null); }

////////////////////////////////////////////////////////////////
// Property "supportsMoveToPreset"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supportsMoveToPreset} property.
   * @see #getSupportsMoveToPreset
   * @see #setSupportsMoveToPreset
   */
  public static final Property supportsMoveToPreset = newProperty(0, false, null);
  
  /**
   * Get the {@code supportsMoveToPreset} property.
   * @see #supportsMoveToPreset
   */
  public boolean getSupportsMoveToPreset() { return getBoolean(supportsMoveToPreset); }
  
  /**
   * Set the {@code supportsMoveToPreset} property.
   * @see #supportsMoveToPreset
   */
  public void setSupportsMoveToPreset(boolean v) { setBoolean(supportsMoveToPreset, v, null); }

////////////////////////////////////////////////////////////////
// Property "supportsStorePreset"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supportsStorePreset} property.
   * @see #getSupportsStorePreset
   * @see #setSupportsStorePreset
   */
  public static final Property supportsStorePreset = newProperty(0, false, null);
  
  /**
   * Get the {@code supportsStorePreset} property.
   * @see #supportsStorePreset
   */
  public boolean getSupportsStorePreset() { return getBoolean(supportsStorePreset); }
  
  /**
   * Set the {@code supportsStorePreset} property.
   * @see #supportsStorePreset
   */
  public void setSupportsStorePreset(boolean v) { setBoolean(supportsStorePreset, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  // Type registration for the six boolean capability slots, which all default to false until a
  // device query sets them.
  public static final Type TYPE = Sys.loadType(BDdfVideoCameraInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BDdfVideoCameraInfo()
  {
    // No state beyond the generated properties; every capability starts false.
    super();
  }
  
  ////////////////////////////////////////////////////////////////
  // Convenience
  ////////////////////////////////////////////////////////////////
  public boolean areAllEnabled()
  {
    // True only when every one of the six capability flags is set; a single false flag makes the
    // whole result false.
    return getSupportsPanTilt() 
        && getSupportsZoom()
        && getSupportsFocus()
        && getSupportsIris()
        && getSupportsMoveToPreset()
        && getSupportsStorePreset();
  }
  
  // Sets all six capability flags to the same value, so a camera can be marked fully capable or
  // fully incapable in one call.
  public void enableAll(boolean enable)
  {
    // Each setter fires its own property change, so observers see six separate updates rather than
    // one.
    setSupportsPanTilt(enable);
    setSupportsZoom(enable);
    setSupportsFocus(enable);
    setSupportsIris(enable);
    setSupportsMoveToPreset(enable);
    setSupportsStorePreset(enable);
  }
  
  ////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////
  @Override 
  public String toString(Context cx)
  { 
    // The display text is a fixed placeholder and does not reflect the flag values, so it cannot
    // be used to tell two instances apart.
    return "..."; 
  }

}
