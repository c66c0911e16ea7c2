package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Configuration for one point: its index, the program type of its device, the number of the table
 * holding the point names, and the engineering-units text.
 */
public class BFidPointConfig extends BComponent {

////////////////////////////////////////////////////////////////
// Property "pointIndex"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>pointIndex</code> property.
   * index of point in the MEPointSet
   * @see com.tridium.ccn.components.BFidPointConfig#getPointIndex
   * @see com.tridium.ccn.components.BFidPointConfig#setPointIndex
   */
  public static final Property pointIndex = newProperty(0, 0, null);
  
  /**
   * Get the <code>pointIndex</code> property.
   * index of point in the MEPointSet
   * @see com.tridium.ccn.components.BFidPointConfig#pointIndex
   */
  public int getPointIndex() { return getInt(pointIndex); }
  
  /** 
   * Set the <code>pointIndex</code> property.
   * index of point in the MEPointSet
   * @see com.tridium.ccn.components.BFidPointConfig#pointIndex
   */
  public void setPointIndex(int v) { setInt(pointIndex, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "deviceType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>deviceType</code> property.
   * the program type of the device the point is contained by
   * @see com.tridium.ccn.components.BFidPointConfig#getDeviceType
   * @see com.tridium.ccn.components.BFidPointConfig#setDeviceType
   */
  public static final Property deviceType = newProperty(0, 0, null);
  
  /**
   * Get the <code>deviceType</code> property.
   * the program type of the device the point is contained by
   * @see com.tridium.ccn.components.BFidPointConfig#deviceType
   */
  public int getDeviceType() { return getInt(deviceType); }
  
  /** 
   * Set the <code>deviceType</code> property.
   * the program type of the device the point is contained by
   * @see com.tridium.ccn.components.BFidPointConfig#deviceType
   */
  public void setDeviceType(int v) { setInt(deviceType, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "ctrlSensType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ctrlSensType</code> property.
   * number of the CCN table that holds all of the point names
   * @see com.tridium.ccn.components.BFidPointConfig#getCtrlSensType
   * @see com.tridium.ccn.components.BFidPointConfig#setCtrlSensType
   */
  public static final Property ctrlSensType = newProperty(0, 0, null);
  
  /**
   * Get the <code>ctrlSensType</code> property.
   * number of the CCN table that holds all of the point names
   * @see com.tridium.ccn.components.BFidPointConfig#ctrlSensType
   */
  public int getCtrlSensType() { return getInt(ctrlSensType); }
  
  /** 
   * Set the <code>ctrlSensType</code> property.
   * number of the CCN table that holds all of the point names
   * @see com.tridium.ccn.components.BFidPointConfig#ctrlSensType
   */
  public void setCtrlSensType(int v) { setInt(ctrlSensType, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "eUC"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>eUC</code> property.
   * string extracted from the points last read update to
   * indicate the engineering units
   * @see com.tridium.ccn.components.BFidPointConfig#getEUC
   * @see com.tridium.ccn.components.BFidPointConfig#setEUC
   */
  public static final Property eUC = newProperty(0, "", null);
  
  /**
   * Get the <code>eUC</code> property.
   * string extracted from the points last read update to
   * indicate the engineering units
   * @see com.tridium.ccn.components.BFidPointConfig#eUC
   */
  public String getEUC() { return getString(eUC); }
  
  /** 
   * Set the <code>eUC</code> property.
   * string extracted from the points last read update to
   * indicate the engineering units
   * @see com.tridium.ccn.components.BFidPointConfig#eUC
   */
  public void setEUC(String v) { setString(eUC, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFidPointConfig.class); 
/*+ ------------ END SLOT-O-MATIC GENERATED CONTENT ------------ +*/
  
  public BFidPointConfig()
  {
    // The casts pick the byte-typed constructor. All numeric slots start at 0 and the units start
    // empty.
    this(0,(byte)0, (byte) 0, "");
  }
  
  /**
   * device and ctrlSens are Java bytes, which are signed, and they are widened to int with sign
   * extension. For example, a raw byte 0xC8 is stored as -56, not 200, so values above 127 come
   * out negative.
   */
  public BFidPointConfig(int index, byte device, byte ctrlSens, String units)
  {
    setPointIndex(index);
    setDeviceType(device);
    setCtrlSensType(ctrlSens);
    setEUC(units);
  }
  
  /**
   * Copies the int slots directly, so values already stored outside the byte range carry over
   * unchanged. A null config throws NullPointerException.
   */
  public BFidPointConfig(BFidPointConfig config)
  {
    setPointIndex(config.getPointIndex());
    setDeviceType(config.getDeviceType());
    setCtrlSensType(config.getCtrlSensType());
    setEUC(config.getEUC());
  }
}
