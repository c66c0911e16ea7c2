package com.tridium.aapup.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 *  BPupDeviceDiscoveryConfig contains the config for the device discovery process
 */

public class BPupDeviceDiscoveryConfig extends BStruct
{
  //////////////////////////////////////////////////////////////////
  // Property "startAddress"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>startAddress</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#getStartAddress
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#setStartAddress
   */
  public static final Property startAddress = newProperty(0, 0, null);
  
  /**
   * Get the <code>startAddress</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#startAddress
   */
  public int getStartAddress() { return getInt(startAddress); }
  
  /**
   * Set the <code>startAddress</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#startAddress
   */
  public void setStartAddress(int v) { setInt(startAddress, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "stopAddress"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>stopAddress</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#getStopAddress
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#setStopAddress
   */
  public static final Property stopAddress = newProperty(0, 65534, null);
  
  /**
   * Get the <code>stopAddress</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#stopAddress
   */
  public int getStopAddress() { return getInt(stopAddress); }
  
  /**
   * Set the <code>stopAddress</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#stopAddress
   */
  public void setStopAddress(int v) { setInt(stopAddress, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "searchBy"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>searchBy</code> property.
   * true:  search by serial number
   * false: search by unit number
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#getSearchBy
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#setSearchBy
   */
  public static final Property searchBy = newProperty(0, false, BFacets.makeBoolean("search using serial number", "search using unit number"));
  
  /**
   * Get the <code>searchBy</code> property.
   * true:  search by serial number
   * false: search by unit number
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#searchBy
   */
  public boolean getSearchBy() { return getBoolean(searchBy); }
  
  /**
   * Set the <code>searchBy</code> property.
   * true:  search by serial number
   * false: search by unit number
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#searchBy
   */
  public void setSearchBy(boolean v) { setBoolean(searchBy, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "controllerList"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>controllerList</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#getControllerList
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#setControllerList
   */
  public static final Property controllerList = newProperty(0, BOrd.make("module://aapup/com/tridium/aapup/deviceTypes.xml"), null);
  
  /**
   * Get the <code>controllerList</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#controllerList
   */
  public BOrd getControllerList() { return (BOrd)get(controllerList); }
  
  /**
   * Set the <code>controllerList</code> property.
   * @see com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig#controllerList
   */
  public void setControllerList(BOrd v) { set(controllerList, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the type */
  public Type getType() { return TYPE; }
  
  /**
   * The Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BPupDeviceDiscoveryConfig.class);

}
