// Stands in for a part this project does not ship (javax.baja.bacnet).
package javax.baja.bacnet;

import com.tridium.bacnet.stack.BBacnetStack;

import java.util.HashMap;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.bacnet.util.BBacnetWorker;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetNetwork is a BACnet network: its stack (bacnetComm), the station's own device
 * (localDevice), the worker of its writes and its devices, which register by their device
 * object. Device manager jobs are submitted to it by their parameters (a request config);
 * this base network knows none.
 */
public class BBacnetNetwork
  extends BDeviceNetwork
{
  public static final Property bacnetComm = newProperty(0, new BBacnetStack(), null);
  public BBacnetStack getBacnetComm() { return (BBacnetStack)get(bacnetComm); }
  public void setBacnetComm(BBacnetStack v) { set(bacnetComm, v, null); }

  public static final Property localDevice = newProperty(0, new BLocalBacnetDevice(), null);
  public BLocalBacnetDevice getLocalDevice() { return (BLocalBacnetDevice)get(localDevice); }
  public void setLocalDevice(BLocalBacnetDevice v) { set(localDevice, v, null); }

  public static final Property writeWorker = newProperty(0, new BBacnetWorker("BacnetWriteWorker"), null);
  public BBacnetWorker getWriteWorker() { return (BBacnetWorker)get(writeWorker); }
  public void setWriteWorker(BBacnetWorker v) { set(writeWorker, v, null); }

  /** Submits the job its argument asks for; returns the job's ord. */
  public BOrd submitDeviceManagerJob(BValue v) { return doSubmitDeviceManagerJob(v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNetwork.class);

  public Type getDeviceType() { return BBacnetDevice.TYPE; }
  public Type getDeviceFolderType() { return BBacnetDeviceFolder.TYPE; }

  public BOrd doSubmitDeviceManagerJob(BValue jobValue, Context cx)
  {
    throw new IllegalArgumentException("No device manager job for " + jobValue.getType());
  }

  public synchronized void registerDevice(BBacnetDevice device) { devices.put(device.getObjectId(), device); }

  public synchronized void unregisterDevice(BBacnetDevice device) { devices.remove(device.getObjectId()); }

  /** The registered device of the device object, or null. */
  public synchronized BBacnetDevice lookupDeviceById(BBacnetObjectIdentifier id) { return devices.get(id); }

  private final HashMap<BBacnetObjectIdentifier, BBacnetDevice> devices = new HashMap<BBacnetObjectIdentifier, BBacnetDevice>();
}
