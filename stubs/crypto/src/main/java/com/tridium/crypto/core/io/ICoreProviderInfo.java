// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.provider.IProvider;

import java.util.Enumeration;

/**
 * The cryptographic providers installed where the crypto manager runs.
 */
public interface ICoreProviderInfo
{
  /** The installed providers, IProvider objects. */
  public Enumeration providers() throws Exception;
  /** The installed provider of the name, or null. */
  public IProvider getProvider(String name) throws Exception;
}
