package com.tridium.platcrypto.core;

import com.tridium.crypto.core.provider.IProvider;

import java.util.Enumeration;

/**
 * Gives access to the installed cryptographic providers.
 */

public interface IProviderInfo
{
  /**
   * Returns the aliases of the providers that are installed
   */
  public Enumeration providers()
    throws Exception;
  
  /**
   * Retrieve the installed provider with the specified alias.
   *
   * @param  alias  the alias of the desired provider.
   * @return the provider info
   */
  public IProvider getProvider(String alias)
    throws Exception;
}
