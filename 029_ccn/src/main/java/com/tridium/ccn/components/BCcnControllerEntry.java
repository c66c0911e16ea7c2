package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Identifies one controller by name, bus number, device number on that bus and device type. The
 * bus and device numbers are meant to be read together.
 */
public class BCcnControllerEntry extends BComponent {

////////////////////////////////////////////////////////////////
// Property "devName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>devName</code> property.
   * the name of the device
   * @see com.tridium.ccn.components.BCcnControllerEntry#getDevName
   * @see com.tridium.ccn.components.BCcnControllerEntry#setDevName
   */
  public static final Property devName = newProperty(0, "CCN", null);
  
  /**
   * Get the <code>devName</code> property.
   * the name of the device
   * @see com.tridium.ccn.components.BCcnControllerEntry#devName
   */
  public String getDevName() { return getString(devName); }
  
  /** 
   * Set the <code>devName</code> property.
   * the name of the device
   * @see com.tridium.ccn.components.BCcnControllerEntry#devName
   */
  public void setDevName(String v) { setString(devName, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "elemNo"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>elemNo</code> property.
   * the CCN device number connected to the specified bus number
   * @see com.tridium.ccn.components.BCcnControllerEntry#getElemNo
   * @see com.tridium.ccn.components.BCcnControllerEntry#setElemNo
   */
  public static final Property elemNo = newProperty(0, 0, null);
  
  /**
   * Get the <code>elemNo</code> property.
   * the CCN device number connected to the specified bus number
   * @see com.tridium.ccn.components.BCcnControllerEntry#elemNo
   */
  public int getElemNo() { return getInt(elemNo); }
  
  /** 
   * Set the <code>elemNo</code> property.
   * the CCN device number connected to the specified bus number
   * @see com.tridium.ccn.components.BCcnControllerEntry#elemNo
   */
  public void setElemNo(int v) { setInt(elemNo, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "busNo"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>busNo</code> property.
   * the number of the CCN bus to which the device is connected
   * @see com.tridium.ccn.components.BCcnControllerEntry#getBusNo
   * @see com.tridium.ccn.components.BCcnControllerEntry#setBusNo
   */
  public static final Property busNo = newProperty(0, 0, null);
  
  /**
   * Get the <code>busNo</code> property.
   * the number of the CCN bus to which the device is connected
   * @see com.tridium.ccn.components.BCcnControllerEntry#busNo
   */
  public int getBusNo() { return getInt(busNo); }
  
  /** 
   * Set the <code>busNo</code> property.
   * the number of the CCN bus to which the device is connected
   * @see com.tridium.ccn.components.BCcnControllerEntry#busNo
   */
  public void setBusNo(int v) { setInt(busNo, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "devType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>devType</code> property.
   * the type of device connected to the specified bus
   * @see com.tridium.ccn.components.BCcnControllerEntry#getDevType
   * @see com.tridium.ccn.components.BCcnControllerEntry#setDevType
   */
  public static final Property devType = newProperty(0, 0, null);
  
  /**
   * Get the <code>devType</code> property.
   * the type of device connected to the specified bus
   * @see com.tridium.ccn.components.BCcnControllerEntry#devType
   */
  public int getDevType() { return getInt(devType); }
  
  /** 
   * Set the <code>devType</code> property.
   * the type of device connected to the specified bus
   * @see com.tridium.ccn.components.BCcnControllerEntry#devType
   */
  public void setDevType(int v) { setInt(devType, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnControllerEntry.class); 
/*+ ------------ END SLOT-O-MATIC GENERATED CONTENT ------------ +*/
  
  public BCcnControllerEntry()
  {
    // The default constructor stores an empty name, replacing the "CCN" slot default. All three
    // numbers are set to 0.
    this("",0,0,0);
  }
  
  /**
   * Argument order is name, bus, elem, dev, but the slots are written as busNo then elemNo.
   * Callers must not swap bus and elem, since both are plain ints and the compiler cannot catch
   * it.
   */
  public BCcnControllerEntry(String name, int bus, int elem, int dev)
  {
    setDevName(name);
    setBusNo(bus);
    setElemNo(elem);
    setDevType(dev);
  }
  
  /**
   * Copies the four slot values one by one into a new component. The copy shares no parent or slot
   * objects with the source. A null entry throws NullPointerException.
   */
  public BCcnControllerEntry(BCcnControllerEntry entry)
  {
    setDevName(entry.getDevName());
    setBusNo(entry.getBusNo());
    setElemNo(entry.getElemNo());
    setDevType(entry.getDevType());
  }
}
