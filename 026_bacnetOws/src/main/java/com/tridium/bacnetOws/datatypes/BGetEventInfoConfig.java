/*
 * Holds the single parameter of a GetEventInformation request: the object identifier of the target
 * device, which the event information job uses to look the device up on the network.
 */
package com.tridium.bacnetOws.datatypes;

import com.tridium.bacnet.datatypes.BRequestConfig;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGetEventInfoConfig defines the parameters sent for the GetEventInformation request.
 *
 */
public class BGetEventInfoConfig extends BRequestConfig
{
  /**
   * The job fails if no device on the network has this identifier.
   */
  public static final Property objectId = newProperty(4, BBacnetObjectIdentifier.make(8), null);

//////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////

  public BBacnetObjectIdentifier getObjectId()
  {
    return (BBacnetObjectIdentifier)get(objectId);
  }

  public void setObjectId(BBacnetObjectIdentifier v)
  {
    set(objectId, v, null);
  }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGetEventInfoConfig.class);

  /**
   * Loads a class by name, returning it when isArray is set and its component type otherwise;
   * ClassNotFoundException is rethrown as NoClassDefFoundError.
   */
  static Class classForName(String type, boolean isArray)
  {
    try
    {
      Class clazz = Class.forName(type);
      return isArray? clazz : clazz.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
