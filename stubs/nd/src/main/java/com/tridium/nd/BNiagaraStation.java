// Stands in for a part this project does not ship (com.tridium.nd, the station network).
package com.tridium.nd;

import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.NiagaraStation;

/**
 * BNiagaraStation is one remote station of the network: the host and fox port
 * it is reached at, and the client connection that holds the user and password
 * to log in with.
 */
public class BNiagaraStation
  extends BComponent
  implements NiagaraStation
{
  public static final Property address = newProperty(0, "", null);
  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  public static final Property foxPort = newProperty(0, 1911, null);
  public int getFoxPort() { return getInt(foxPort); }
  public void setFoxPort(int v) { setInt(foxPort, v, null); }

  public static final Property clientConnection = newProperty(0, new BFoxClientConnection(), null);
  public BFoxClientConnection getClientConnection() { return (BFoxClientConnection)get(clientConnection); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);

  /** The host of the address property. */
  public BHost getRemoteHost() { return new BIpHost(getAddress()); }

  public String getStationName() { return getName(); }

  /** This stand-in adds nothing to a hello and does not follow its connections. */
  public void initHello(com.tridium.fox.message.FoxMessage msg) {}
  public void clientOpened() {}
  public void clientClosed() {}
  public void serverOpened() {}
  public void serverClosed() {}
}
