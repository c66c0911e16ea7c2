// Stands in for a part this project does not ship (com.tridium.fox.sys).
package com.tridium.fox.sys;

import com.tridium.fox.message.FoxMessage;

import javax.baja.naming.BHost;

/**
 * NiagaraStation is a remote station of the station network, the component that holds the
 * client and server connections with it: the connections ask it where the station is, let it
 * add to the hello, tell it whether the station could be reached, and when they open and close.
 */
public interface NiagaraStation
{
  /** The name of the remote station. */
  public String getStationName();

  /** The host the remote station runs on. */
  public BHost getRemoteHost();

  /** Add what the remote station should know of this one to a hello. */
  public void initHello(FoxMessage msg) throws Exception;

  /** The client connection reached the station (its health is good). */
  public void pingOk();

  /** The client connection could not reach the station, for the cause given. */
  public void pingFail(String cause);

  public void clientOpened();
  public void clientClosed();
  public void serverOpened();
  public void serverClosed();
}
