package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreCryptoManager;

import javax.baja.security.crypto.ICryptoManagerEx;

/**
 * What the certificate manager view is opened on: something that gives a crypto manager (the
 * platform service of a station, the shell's certificate manager tool).
 */
public interface ICryptoManagerProvider
{
  /**
   * Declared to throw, so every caller must handle failing to obtain the manager.
   */
  public ICryptoManagerEx getCryptoManager()
    throws Exception;

  /** The core crypto manager whose stores the view shows. */
  public ICoreCryptoManager getCoreCryptoManager()
    throws Exception;
}
