/*
 * Stores one configured target for a hold-down binding: a slot name and the value to send to it.
 * BHoldDownPxBinding reads getSlot, adds a leading "/" if needed, resolves it against the bound
 * component's slot path, and then uses getValue to invoke an action, fire a topic or set a
 * property. Both properties start empty.
 */
package com.tridium.videoDriver.ui.holdDownButton.px;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The binding holds two instances, one for onMouseDown and one for onMouseRelease.
 */
public class BHoldDownPxButtonSlotInfo extends BComponent
{

////////////////////////////////////////////////////////////////
// Property: slot
////////////////////////////////////////////////////////////////
  
  public static final Property slot = newProperty(0, "", null);
  
  /**
   * Get the slot property.
   * 
   */
  public String getSlot() { return getString(slot); }
  
  /**
   * Set the slot property.
   * 
   */
  public void setSlot(String v) { setString(slot, v, null); }
  
////////////////////////////////////////////////////////////////
// Property: value
////////////////////////////////////////////////////////////////
  
  public static final Property value = newProperty(0, BString.make(""), null);
  
  /**
   * Get the value property.
   * 
   */
  public BValue getValue() { return get(value); }
  
  /**
   * Set the value property.
   * 
   */
  public void setValue(BValue v) { set(value, v, null); }
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Type for BHoldDownPxButtonSlotInfo
   */
  public static final Type TYPE = Sys.loadType(BHoldDownPxButtonSlotInfo.class);

  /**
   * This BObject's type.
   */
  public Type getType()
  { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Get a formatted string of this property
   *
   */
  public String toString(Context c) 
  { 
    // An empty rendered value, as with the default empty BString, drops the arrow from the text.
    String val = getValue().toString(c);
    // For example, slot "pan" with value "1" gives "pan -> 1", and slot "pan" with an empty value
    // gives "pan".
    if (val.length() == 0)
      return getSlot();
    else
      return getSlot() + " -> " + getValue().toString(c);
  }


}
