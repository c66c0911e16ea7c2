/*
 * A component with two properties, a location name that defaults to "Location" and a location id
 * that defaults to an empty string, each stored as a plain BValue and read or written through its
 * own get and set pair.
 */
package com.tridium.nvideo.display;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoLocationPrompt holds the name and id of a video location.
 */
public class BVideoLocationPrompt extends BComponent
{
    public static final Property locationName = newProperty(0, "Location", null);
    public static final Property locationId = newProperty(0, "", null);

  public BValue getLocationName() { return get(locationName); }
  public void setLocationName(BValue value) { set(locationName, value, null); }

  public BValue getLocationId() { return get(locationId); }
  public void setLocationId(BValue value) { set(locationId, value, null); }
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoLocationPrompt.class);

}
