/*
 * Declares an oBIX client device whose alarms, points and schedules slots each default to a new
 * BR2AlarmDeviceExt, BR2PointDeviceExt and BR2ScheduleDeviceExt, registers its type with the
 * runtime and labels itself with its component name. Its one helper resolves an href against a
 * parent object's href, leaving hrefs that already start with obix: or with the parent's path as
 * they are.
 */
package com.tridium.obix.driver;

import com.tridium.obix.driver.alarm.BR2AlarmDeviceExt;
import com.tridium.obix.driver.point.BR2PointDeviceExt;
import com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt;

import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Uri;

/**
 * R2ObixClient
 */
public class BR2ObixClient
    extends BObixClient
{
  public BR2ObixClient()
  {

  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the alarms property. */
  public static final Property alarms = newProperty(0, new BR2AlarmDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Property
/** Slot for the <code>points</code> property. */
  public static final Property points = newProperty(0, new BR2PointDeviceExt(), null);


////////////////////////////////////////////////////////////////
// Property
/** Slot for the <code>schedules</code> property. */
  public static final Property schedules = newProperty(0, new BR2ScheduleDeviceExt(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * Loaded once per class through the runtime type registry; getType returns this same instance
   * for every client.
   */
  public static final Type TYPE = Sys.loadType(BR2ObixClient.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String toString(Context cx) 
  { 
    // The context is not used, so every caller sees the same label, for example
    // "R2ObixClient:client1" for a component named client1.
    return "R2ObixClient:" + getName(); 
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  protected Uri getFullRelativeUri(Obj parentObj, Uri uri)
  {
    // Any null among the parent, its href or the uri returns uri unchanged, so a null uri comes
    // back as null.
    if (parentObj == null) return uri;
    Uri devUri = parentObj.getHref();
    if (devUri == null) return uri;
    if (uri == null) return uri;

    // The comparisons below are plain string prefix checks on the raw href text.
    String path = uri.get();

    // return if already obix:/...
    if (path.startsWith("obix:")) return uri;
    
    // return if already /.../obix/...
    if (path.startsWith(devUri.get())) return uri;
    
    // Plain concatenation with no separator added: a parent href of "/obix/dev/" and a path of
    // "points/x" give "/obix/dev/points/x".
    return new Uri(devUri.get() + path);
  }

}
