// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonLinkLayer;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonCommConfig says how a LonWorks network reaches its channel: it makes the link layer. A
 * network interface of this host is not part of this project, so the base configuration has
 * none; subclasses (the LonWorks/IP channel) make theirs.
 */
public class BLonCommConfig
  extends BComponent
{
  /** The name of the LonWorks interface device the link uses. */
  public static final Property deviceName = newProperty(0, "", null);
  public String getDeviceName() { return getString(deviceName); }
  public void setDeviceName(String v) { setString(deviceName, v, null); }

  public LonLinkLayer makeLonLinkLayer(LonComm lonComm, BLonNetwork network)
  {
    throw new LonException("No LonWorks interface: " + getType() + " has no link layer");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonCommConfig.class);
}
