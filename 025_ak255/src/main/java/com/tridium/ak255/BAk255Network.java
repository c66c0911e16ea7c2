package com.tridium.ak255;

import com.tridium.ak255.comm.BAk255AlarmService;
import com.tridium.ddfHttp.BDdfHttpNetwork;

import javax.baja.license.Feature;
import javax.baja.license.LicenseManager;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The network holds the shared alarm service and declares BAk255Device and BAk255DeviceFolder as
 * its child types.
 */
public class BAk255Network
  extends BDdfHttpNetwork
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "alarmService"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>alarmService</code> property.
   * @see com.tridium.ak255.BAk255Network#getAlarmService
   * @see com.tridium.ak255.BAk255Network#setAlarmService
   */
  public static final Property alarmService = newProperty(0, new BAk255AlarmService(), null);

  /**
   * Get the <code>alarmService</code> property.
   * @see com.tridium.ak255.BAk255Network#alarmService
   */
  public BAk255AlarmService getAlarmService() { return (BAk255AlarmService)get(alarmService); }

  /**
   * Set the <code>alarmService</code> property.
   * @see com.tridium.ak255.BAk255Network#alarmService
   */
  public void setAlarmService(BAk255AlarmService v) { set(alarmService, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Returns this object's instance of Type.
   */
  public Type getType() { return TYPE; }

  /**
   * Returns the static Type singleton.
   */
  public static final Type TYPE = Sys.loadType(BAk255Network.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public BAk255Network()
  {
    debug = false;
  }

  @Override
  public Type getDeviceType() { return BAk255Device.TYPE; }

  @Override
  public Type getDeviceFolderType() { return BAk255DeviceFolder.TYPE; }

  /**
   * Normally this returns the license feature for vendor "tridium" and feature "ak255". When debug
   * is true, it prints a banner and uses the inherited check instead.
   */
  @Override
  public final Feature getLicenseFeature()
  {
    if (debug)
    {
      System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      System.out.println("!!!!!!!!!!! ak255 license check not enabled !!!!!!!!!!!!!!!!");
      System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      return super.getLicenseFeature();
    }

    LicenseManager nm = Sys.getLicenseManager();
    Feature licenseFeature = nm.getFeature("tridium", "ak255");
    return licenseFeature;
  }

  /**
   * Package-private switch that is false by default; it is read only by getLicenseFeature.
   */
  boolean debug;
}
