package com.tridium.snmp;

import com.tridium.snmp.point.BSnmpPointDeviceExt;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BSnmpNetworkObject models a physical SNMP device that is monitored and
 * controlled by a JACE. It is responsible for managing the Points that
 * make up the device.
 */

public class BSnmpNetworkObject extends BDevice {        
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /**
   * This property holds the points for this SNMP Network Object.
   */
  public static final Property points = newProperty(0, new BSnmpPointDeviceExt(), null);

  /**
   * Get the points property.
   * This property holds the points for this SNMP Network Object.
   */
  public BPointDeviceExt getPoints() { return (BPointDeviceExt)get(points); }

   /**
   * Set the points property.
   * This property holds the points for this SNMP Network Object.
   */
  public void setPoints(BPointDeviceExt v) { set(points, v, null); }

  public Type getType() { return TYPE; }
  
  /**
   * Devices of this class belong only under the SNMP network type returned here.
   */
  public Type getNetworkType() 
  { 
    return com.tridium.snmp.BSnmpNetwork.TYPE; 
  }
  
 /**
  * This method governs where the parent of this Snmp Network Object must be. 
  * @param component The parent component.
  * @return True if the parent is an instance of BSnmpNetwork or BSnmpDeviceFolder, else false. 
  */
  public boolean isParentLegal(BComponent component)
  {
    // Any other parent, including null, is rejected, so the object can sit only directly under the
    // network or in an SNMP device folder.
    return (component instanceof com.tridium.snmp.BSnmpNetwork ||
        component instanceof com.tridium.snmp.BSnmpDeviceFolder);
  }
  
  
 /* No ping is sent over the network; the device is reported ok
  * unless it is disabled or in fault.
  */  
  protected IFuture postPing()
  { 
    // The returned null means no pending network operation; the ping result is reported
    // synchronously by doPing.
    doPing();
    return null;
  } 

  public void doPing()
  {
    // A disabled or faulted device keeps its current status; only an enabled, unfaulted device is
    // marked ok, with no network traffic.
    if(!isDisabled() && !isFault())
    {
        pingOk();
    }
  }  
  
  public static final Type TYPE = Sys.loadType(BSnmpNetworkObject.class); 
}
