// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.security.fips;

import java.security.Provider;

/**
 * A FipsProviderManager checks whether a FIPS 140-2 validated set of
 * JCE providers is installed, and hands them out.
 */
public interface FipsProviderManager
{
  /**
   * Return true if the FIPS providers are present and usable.
   */
  public boolean verifyProviders();

  /**
   * Return the FIPS providers, ready to register.
   */
  public Provider[] getProcessedProviders()
    throws Exception;
}
