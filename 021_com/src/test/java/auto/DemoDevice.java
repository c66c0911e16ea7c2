package auto;

import javax.baja.driver.BDevice;
import javax.baja.sys.Type;

/**
 * A device of a driver, as the device histories test uses one: it stands where the station's
 * history device is named.
 */
public class DemoDevice
  extends BDevice
{
  public Type getNetworkType() { return null; }
}
