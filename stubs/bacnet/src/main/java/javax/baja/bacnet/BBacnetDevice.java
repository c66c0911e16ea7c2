// Stands in for a part this project does not ship (javax.baja.bacnet).
package javax.baja.bacnet;

import com.tridium.bacnet.stack.BacnetException;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetBitString;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.util.BacnetBitStringUtil;
import javax.baja.driver.BDevice;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetDevice is another BACnet device on the network: its device object and address. A
 * ping reads the services it supports (protocol-services-supported).
 */
public class BBacnetDevice
  extends BDevice
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property address = newProperty(0, BBacnetAddress.DEFAULT, null);
  public BBacnetAddress getAddress() { return (BBacnetAddress)get(address); }
  public void setAddress(BBacnetAddress v) { set(address, v, null); }

  public static final Property servicesSupported = newProperty(1, BBacnetBitString.DEFAULT, BacnetBitStringUtil.BACNET_SERVICES_SUPPORTED_FACETS);
  public BBacnetBitString getServicesSupported() { return (BBacnetBitString)get(servicesSupported); }
  public void setServicesSupported(BBacnetBitString v) { set(servicesSupported, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDevice.class);

  public Type getNetworkType() { return BBacnetNetwork.TYPE; }

  public BBacnetNetwork bacnetNetwork() { return (BBacnetNetwork)getNetwork(); }

  /** Does the device support the service (its bit in BacnetServicesSupported)? */
  public boolean isServiceSupported(int serviceNumber) { return getServicesSupported().getBit(serviceNumber); }

  public void started()
    throws Exception
  {
    super.started();
    bacnetNetwork().registerDevice(this);
  }

  public void stopped()
    throws Exception
  {
    bacnetNetwork().unregisterDevice(this);
  }

  public void doPing()
  {
    try
    {
      Object v = bacnetNetwork().getBacnetComm().getClient().readProperty(getAddress(), getObjectId(), 97);
      setServicesSupported(BBacnetBitString.make((boolean[])v));
      pingOk();
    }
    catch (BacnetException e)
    {
      pingFail(e.getMessage());
    }
  }
}
