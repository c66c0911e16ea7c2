// Stands in for a part this project does not ship (javax.baja.bacnet.export).
package javax.baja.bacnet.export;

import com.tridium.bacnet.asn.AsnOutputStream;
import com.tridium.bacnet.stack.BacnetException;

import javax.baja.bacnet.datatypes.BBacnetBitString;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.util.BacnetBitStringUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalBacnetDevice is the station's own BACnet device: the device object whose properties
 * its network's server reads to other devices.
 */
public class BLocalBacnetDevice
  extends BComponent
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(BBacnetObjectIdentifier.DEVICE, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property objectName = newProperty(0, "", null);
  public String getObjectName() { return getString(objectName); }
  public void setObjectName(String v) { setString(objectName, v, null); }

  public static final Property vendorName = newProperty(1, "", null);
  public String getVendorName() { return getString(vendorName); }
  public void setVendorName(String v) { setString(vendorName, v, null); }

  public static final Property vendorIdentifier = newProperty(1, 0, null);
  public int getVendorIdentifier() { return getInt(vendorIdentifier); }
  public void setVendorIdentifier(int v) { setInt(vendorIdentifier, v, null); }

  public static final Property modelName = newProperty(1, "", null);
  public String getModelName() { return getString(modelName); }
  public void setModelName(String v) { setString(modelName, v, null); }

  public static final Property protocolServicesSupported = newProperty(1,
    BBacnetBitString.make(new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, true,
      false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false,
      false, false, false, true }), BacnetBitStringUtil.BACNET_SERVICES_SUPPORTED_FACETS);
  public BBacnetBitString getProtocolServicesSupported() { return (BBacnetBitString)get(protocolServicesSupported); }
  public void setProtocolServicesSupported(BBacnetBitString v) { set(protocolServicesSupported, v, null); }

  public static final Property protocolObjectTypesSupported = newProperty(1,
    BBacnetBitString.make(new boolean[] { false, false, false, false, false, false, false, false, true }),
    BacnetBitStringUtil.BACNET_OBJECT_TYPES_SUPPORTED_FACETS);
  public BBacnetBitString getProtocolObjectTypesSupported() { return (BBacnetBitString)get(protocolObjectTypesSupported); }
  public void setProtocolObjectTypesSupported(BBacnetBitString v) { set(protocolObjectTypesSupported, v, null); }

  /** Milliseconds to wait for the answer to a request. */
  public static final Property apduTimeout = newProperty(0, 3000, null);
  public int getApduTimeout() { return getInt(apduTimeout); }
  public void setApduTimeout(int v) { setInt(apduTimeout, v, null); }

  /** How often a request without answer is sent again. */
  public static final Property numberOfApduRetries = newProperty(0, 3, null);
  public int getNumberOfApduRetries() { return getInt(numberOfApduRetries); }
  public void setNumberOfApduRetries(int v) { setInt(numberOfApduRetries, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalBacnetDevice.class);

  /**
   * Writes the value of the property of the device object (ASHRAE 135 property identifiers);
   * one it has not is an error (property, unknown property).
   */
  public void readProperty(int propertyId, AsnOutputStream out)
    throws BacnetException
  {
    switch (propertyId)
    {
      case 75: out.writeObjectIdentifier(getObjectId().getId()); return;
      case 77: out.writeCharacterString(getObjectName().length() > 0 ? getObjectName() : getName()); return;
      case 79: out.writeEnumerated(BBacnetObjectIdentifier.DEVICE); return;
      case 121: out.writeCharacterString(getVendorName()); return;
      case 120: out.writeUnsigned(getVendorIdentifier()); return;
      case 70: out.writeCharacterString(getModelName()); return;
      case 97: out.writeBitString(getProtocolServicesSupported().getBits()); return;
      case 96: out.writeBitString(getProtocolObjectTypesSupported().getBits()); return;
      case 11: out.writeUnsigned(getApduTimeout()); return;
      case 73: out.writeUnsigned(getNumberOfApduRetries()); return;
      case 62: out.writeUnsigned(1476); return;
      case 107: out.writeEnumerated(3); return;
      case 112: out.writeEnumerated(0); return;
    }
    // Any property not listed above, object-list included, is an unknown-property error in this
    // stub, whereas BACnet requires object-list on every device object and the Niagara local
    // device answers it.
    throw BacnetException.error(2, 32);
  }
}
