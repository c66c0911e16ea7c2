// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import com.tridium.fox.message.FoxMessage;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLearnStation is a station that answered a rollcall (see Learn): its name, where it runs,
 * its fox port and scheme, and its version.
 */
public class BLearnStation
  extends BStruct
{
  public static final Property stationName = newProperty(0, "", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  public static final Property hostName = newProperty(0, "", null);
  public String getHostName() { return getString(hostName); }
  public void setHostName(String v) { setString(hostName, v, null); }

  public static final Property hostAddress = newProperty(0, "", null);
  public String getHostAddress() { return getString(hostAddress); }
  public void setHostAddress(String v) { setString(hostAddress, v, null); }

  public static final Property foxPort = newProperty(0, 1911, null);
  public int getFoxPort() { return getInt(foxPort); }
  public void setFoxPort(int v) { setInt(foxPort, v, null); }

  /** "fox" or "foxs". */
  public static final Property scheme = newProperty(0, "fox", null);
  public String getScheme() { return getString(scheme); }
  public void setScheme(String v) { setString(scheme, v, null); }

  public static final Property version = newProperty(0, "", null);
  public String getVersion() { return getString(version); }
  public void setVersion(String v) { setString(version, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLearnStation.class);

  /** The station of a rollcall answer. */
  static BLearnStation make(FoxMessage m)
  {
    BLearnStation s = new BLearnStation();
    s.setString(stationName, m.getString("stationName", ""), null);
    s.setString(hostName, m.getString("hostName", ""), null);
    s.setString(hostAddress, m.getString("hostAddress", ""), null);
    s.setInt(foxPort, m.getInt("foxPort", 1911), null);
    s.setString(scheme, m.getString("scheme", "fox"), null);
    s.setString(version, m.getString("version", ""), null);
    return s;
  }

  /** Name the host by its name (or by its address) where the station is shown. */
  public void invariant(boolean useHostName) { this.useHostName = useHostName; }

  public String toString(javax.baja.sys.Context cx)
  {
    return getStationName() + " " + (useHostName ? getHostName() : getHostAddress()) + " " + getScheme() + ":" + getFoxPort();
  }

  private boolean useHostName = true;
}
