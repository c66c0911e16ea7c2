package com.tridium.nd;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINiagaraDeviceExt is an interface for extensions to the BNiagaraDevice.
 *
 */
public interface BINiagaraDeviceExt extends BInterface
{
  public static Type TYPE = Sys.loadType(BINiagaraDeviceExt.class);
  public void clientOpened();
  public void clientClosed();
  public void serverOpened();
  public void serverClosed();
}
