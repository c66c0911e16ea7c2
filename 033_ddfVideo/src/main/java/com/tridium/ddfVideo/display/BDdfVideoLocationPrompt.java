/*
 * A component carrying a location name and a location id as BValue properties; the name defaults
 * to the text Location. It has no behavior beyond storing the two values.
 */
package com.tridium.ddfVideo.display;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfVideoLocationPrompt
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoLocationPrompt.class);

//+ $Properties
public BValue getLocationName()         { return get(locationName); }
public void setLocationName(BValue v)   { set(locationName, v, null); }

/**
 * Same property name and default as locationId on BDdfVideoLocation.
 */
public BValue getLocationId()         { return get(locationId); }
public void setLocationId(BValue v)   { set(locationId, v, null); }

public static final Property locationName         = newProperty(0, "Location", null);
public static final Property locationId           = newProperty(0, "", null);
//- $Properties
}
