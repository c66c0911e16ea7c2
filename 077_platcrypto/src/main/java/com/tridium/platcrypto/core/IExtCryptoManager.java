package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.io.File;

import javax.baja.security.crypto.ICryptoManagerEx;

/**
 * IExtCryptoManager extends ICryptoManagerEx with access to the exemption
 * store, the provider info, the base directory and the core crypto manager.
 */
public interface IExtCryptoManager
  extends ICryptoManagerEx
{
  /**
   * May return null from some implementations, so callers should check before use.
   */
  public ICoreExemptionStore getExemptionStore()
    throws Exception;
  
  public IProviderInfo getProviderInfo()
    throws Exception;
  
  public File getBaseDir();
  
  /**
   * Exposes the underlying manager that the wrapper stores are built from.
   */
  public ICoreCryptoManager getCoreCryptoManager()
    throws Exception;
}
