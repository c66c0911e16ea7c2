package demodriver;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The network of the driver's old release: a bus address. */
public class BOldNetwork
  extends BDeviceNetwork
{
  /**
   * Read by the upgrade under the slot name "busAddress", so renaming the slot breaks the upgrade.
   */
  public static final Property busAddress = newProperty(0, "", null);
  public String getBusAddress() { return getString(busAddress); }
  public void setBusAddress(String v) { setString(busAddress, v, null); }

  public Type getDeviceType() { return BDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOldNetwork.class);
}
