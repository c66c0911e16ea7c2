package com.tridium.history.ui;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * BOutlierParams holds the options for outlier detection:
 * whether it is enabled, the window size and the
 * percentage of standard deviation.
 *  
 *  {@docRoot NON-NLS}
 *
 */
public class BOutlierParams
  extends BOptions
{

  //////////////////////////////////////////////////////////
  // Property "enabled"
  //////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, false, null);
  
  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
 
  //////////////////////////////////////////////////////////
  // Property "windowSize"
  //////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code windowSize} property.
   * @see #getWindowSize
   * @see #setWindowSize
   */
  public static final Property windowSize = newProperty(0, 5, null);
  
  /**
   * Get the {@code windowSize} property.
   * @see #windowSize
   */
  public int getWindowSize() { return getInt(windowSize); }
  
  /**
   * Set the {@code windowSize} property.
   * @see #windowSize
   */
  public void setWindowSize(int v) { setInt(windowSize, v, null); }
 
  //////////////////////////////////////////////////////////
  // Property "percentStdDev"
  //////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code percentStdDev} property.
   * @see #getPercentStdDev
   * @see #setPercentStdDev
   */
  public static final Property percentStdDev = newProperty(0, 200f, null);
  
  /**
   * Get the {@code percentStdDev} property.
   * @see #percentStdDev
   */
  public float getPercentStdDev() { return getFloat(percentStdDev); }
  
  /**
   * Set the {@code percentStdDev} property.
   * @see #percentStdDev
   */
  public void setPercentStdDev(float v) { setFloat(percentStdDev, v, null); }
 
  //////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * Outlier options edited in one row by BOutlierParamsFE. Defaults are: detection off, a window
   * of 5, and 200 percent of standard deviation. BOutlierParamsFE greys out the window and percent
   * editors while enabled is false.
   */
  public static final Type TYPE = Sys.loadType(BOutlierParams.class);
}
