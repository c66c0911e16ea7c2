package demodriver;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The network of the driver's new release: the address, and the port split out of it. */
public class BNewNetwork
  extends BDeviceNetwork
{
  /**
   * The host part of the old bus address; defaults to "".
   */
  public static final Property address = newProperty(0, "", null);
  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  /**
   * Defaults to 0, which is also what the upgrade sets when the bus address has no colon.
   */
  public static final Property port = newProperty(0, 0, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public Type getDeviceType() { return BDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNewNetwork.class);
}
