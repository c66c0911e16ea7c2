package com.tridium.platHwScan.util;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;

import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This struct holds information about a location reference.
 */
public class BHardwareRef
  extends BStruct
{
/////////////////////////////////////////////////////////////
// List Properties
/////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>reference</code> property.  The reference to the
   * location.
   * @see #getReference
   * @see #setReference
   */
  public static final Property reference = newProperty(Flags.READONLY, "", null);
  /**
   * Reference is held as a string, so integer references from the constructors are stored in
   * decimal form.
   */
  public String getReference() { return getString(reference); }
  public void setReference(String v) { setString(reference, v, null); }

  /**
   * Slot for the <code>location</code> property.  The location tag that
   * belongs to the reference.
   * @see #getLocation
   * @see #setLocation
   */
  public static final Property location = newProperty(Flags.READONLY, "", null);
  public String getLocation() { return getString(location); }
  public void setLocation(String v) { setString(location, v, null); }

  /**
   * Slot for the <code>description</code> property.  The description of the
   * location.
   * @see #getDescription
   * @see #setDescription
   */
  public static final Property description = newProperty(Flags.READONLY, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  /**
   * Slot for the <code>portType</code> property.  The port type.
   * @see #getPortType
   * @see #setPortType
   */
  public static final Property portType = newProperty(Flags.READONLY, BPortTypeEnum.noPort, null);
  public BPortTypeEnum getPortType() { return (BPortTypeEnum)get(portType); }
  public void setPortType(BPortTypeEnum v) { set(portType, v, null); }

  /**
   * Slot for the <code>status</code> property.  The hardware scan status.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(Flags.READONLY, BHwScanStatusEnum.none, null);
  public BHwScanStatusEnum getStatus() { return (BHwScanStatusEnum)get(status); }
  public void setStatus(BHwScanStatusEnum v) { set(status, v, null); }

/////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////

  /**
   * The default Type.
   */
  public static final Type TYPE = Sys.loadType(BHardwareRef.class);
  public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////
// Initialization
/////////////////////////////////////////////////////////////

  public BHardwareRef()
  {
  }

  /**
   * @param reference The reference as an integer.
   */
  public BHardwareRef(int reference, String location, String description)
  {
    // Port type and status keep their defaults, noPort and none, with this constructor.
    this.setReference(String.valueOf(reference));
    this.setLocation(location);
    this.setDescription(description);
  }

  /**
   * @param reference The reference as a string.
   */
  public BHardwareRef(String reference, String location, String description)
  {
    this.setReference(reference);
    this.setLocation(location);
    this.setDescription(description);
  }

  /**
   * @param reference The reference as an integer.
   * @param portType The port type.
   * @param status The hardware scan status.
   */
  public BHardwareRef(int reference, String location, String description, BPortTypeEnum portType, BHwScanStatusEnum status)
  {
    // All five properties are READONLY flagged, yet are set here through the ordinary setters.
    this.setReference(String.valueOf(reference));
    this.setLocation(location);
    this.setDescription(description);
    this.setPortType(portType);
    this.setStatus(status);
  }

  /**
   * @param reference The reference as a string.
   * @param portType The port type.
   * @param status The hardware scan status.
   */
  public BHardwareRef(String reference, String location, String description, BPortTypeEnum portType, BHwScanStatusEnum status)
  {
    this.setReference(reference);
    this.setLocation(location);
    this.setDescription(description);
    this.setPortType(portType);
    this.setStatus(status);
  }

}
