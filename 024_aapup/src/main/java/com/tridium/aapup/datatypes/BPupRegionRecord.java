package com.tridium.aapup.datatypes;

import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupRegionsFolder;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A single region entry for a pup device, held in the device's regions folder. serialNumber
 * defaults to -1, unlike the other numeric fields, which default to 0, so a record that has never
 * been filled in can be told apart from serial number 0. firmwareVersion is displayed with two
 * decimal places.
 */
public class BPupRegionRecord 
  extends BComponent
{
  //////////////////////////////////////////////////////////////////
  // Property "unitNumber"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>unitNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getUnitNumber
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setUnitNumber
   */
  public static final Property unitNumber = newProperty(0, 0, null);
  
  /**
   * Get the <code>unitNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#unitNumber
   */
  public int getUnitNumber() { return getInt(unitNumber); }
  
  /**
   * Set the <code>unitNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#unitNumber
   */
  public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "serialNumber"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>serialNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getSerialNumber
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setSerialNumber
   */
  public static final Property serialNumber = newProperty(0, -1, null);
  
  /**
   * Get the <code>serialNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#serialNumber
   */
  public int getSerialNumber() { return getInt(serialNumber); }
  
  /**
   * Set the <code>serialNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#serialNumber
   */
  public void setSerialNumber(int v) { setInt(serialNumber, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "controllerType"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>controllerType</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getControllerType
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setControllerType
   */
  public static final Property controllerType = newProperty(0, 0, null);
  
  /**
   * Get the <code>controllerType</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#controllerType
   */
  public int getControllerType() { return getInt(controllerType); }
  
  /**
   * Set the <code>controllerType</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#controllerType
   */
  public void setControllerType(int v) { setInt(controllerType, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "firmwareVersion"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>firmwareVersion</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getFirmwareVersion
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setFirmwareVersion
   */
  public static final Property firmwareVersion = newProperty(0, 0.0, BFacets.makeNumeric(2));
  
  /**
   * Get the <code>firmwareVersion</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#firmwareVersion
   */
  public double getFirmwareVersion() { return getDouble(firmwareVersion); }
  
  /**
   * Set the <code>firmwareVersion</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#firmwareVersion
   */
  public void setFirmwareVersion(double v) { setDouble(firmwareVersion, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionNumber"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getRegionNumber
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setRegionNumber
   */
  public static final Property regionNumber = newProperty(0, 0, null);
  
  /**
   * Get the <code>regionNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionNumber
   */
  public int getRegionNumber() { return getInt(regionNumber); }
  
  /**
   * Set the <code>regionNumber</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionNumber
   */
  public void setRegionNumber(int v) { setInt(regionNumber, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionSize"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionSize</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getRegionSize
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setRegionSize
   */
  public static final Property regionSize = newProperty(0, 0, null);
  
  /**
   * Get the <code>regionSize</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionSize
   */
  public int getRegionSize() { return getInt(regionSize); }
  
  /**
   * Set the <code>regionSize</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionSize
   */
  public void setRegionSize(int v) { setInt(regionSize, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionType"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionType</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getRegionType
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setRegionType
   */
  public static final Property regionType = newProperty(0, 0, null);
  
  /**
   * Get the <code>regionType</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionType
   */
  public int getRegionType() { return getInt(regionType); }
  
  /**
   * Set the <code>regionType</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionType
   */
  public void setRegionType(int v) { setInt(regionType, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionName"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getRegionName
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setRegionName
   */
  public static final Property regionName = newProperty(0, "", null);
  
  /**
   * Get the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionName
   */
  public String getRegionName() { return getString(regionName); }
  
  /**
   * Set the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionName
   */
  public void setRegionName(String v) { setString(regionName, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionLock"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionLock</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getRegionLock
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setRegionLock
   */
  public static final Property regionLock = newProperty(0, false, null);
  
  /**
   * Get the <code>regionLock</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionLock
   */
  public boolean getRegionLock() { return getBoolean(regionLock); }
  
  /**
   * Set the <code>regionLock</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#regionLock
   */
  public void setRegionLock(boolean v) { setBoolean(regionLock, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "availableBufferSize"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>availableBufferSize</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#getAvailableBufferSize
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#setAvailableBufferSize
   */
  public static final Property availableBufferSize = newProperty(0, 0, null);
  
  /**
   * Get the <code>availableBufferSize</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#availableBufferSize
   */
  public int getAvailableBufferSize() { return getInt(availableBufferSize); }
  
  /**
   * Set the <code>availableBufferSize</code> property.
   * @see com.tridium.aapup.datatypes.BPupRegionRecord#availableBufferSize
   */
  public void setAvailableBufferSize(int v) { setInt(availableBufferSize, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the type */
  public Type getType() { return TYPE; }
  
  /**
   * The Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BPupRegionRecord.class);

  /**
   * Returns every BPupRegionRecord held directly in the device's regions folder. Children of other
   * types in that folder are left out. device must not be null, or the call fails with a
   * NullPointerException before any lookup takes place.
   */
  public static BPupRegionRecord[] list(BPupDevice device)
  {
    // The folder comes from the device on every call, so the array reflects the records present at
    // that moment. It is not a cached copy.
    BPupRegionsFolder regions = device.getRegions();
    // The returned array is typed as BPupRegionRecord[], so the cast is needed to hand callers the
    // concrete type without casting each element.
    return (BPupRegionRecord[])regions.getChildren(BPupRegionRecord.class);
  }

}
