package com.tridium.nvideo.display;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds two ords, one for a video display and one for a video system; both start as BOrd.NULL
 * until they are set.
 */
public class BVideoDisplayChooser
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
   
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the <i>videoDisplayOrd</i> property.
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#getVideoDisplayOrd
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#setVideoDisplayOrd
   */
  public static final Property videoDisplayOrd = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the <i>videoDisplayOrd</i> property.
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#videoDisplayOrd
   */
  public BOrd getVideoDisplayOrd() { return (BOrd)get(videoDisplayOrd); }
  
  /**
   * Set the <i>videoDisplayOrd</i> property.
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#videoDisplayOrd
   */
  public void setVideoDisplayOrd(BOrd v) { set(videoDisplayOrd, v, null); }

  /**
   * Slot for the <i>videoSystemOrd</i> property.
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#getVideoSystemOrd
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#setVideoSystemOrd
   */
  public static final Property videoSystemOrd = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the <i>videoSystemOrd</i> property.
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#videoSystemOrd
   */
  public BOrd getVideoSystemOrd() { return (BOrd)get(videoSystemOrd); }
  
  /**
   * Set the <i>videoSystemOrd</i> property.
   * @see com.tridium.nvideo.display.BVideoDisplayChooser#videoSystemOrd
   */
  public void setVideoSystemOrd(BOrd v) { set(videoSystemOrd, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  public Type getType() { return TYPE; }
  /**
   * Loaded once per class; getType must return this same instance.
   */
  public static final Type TYPE = Sys.loadType(BVideoDisplayChooser.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
