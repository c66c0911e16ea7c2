// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.security;

import java.security.Provider;
import java.security.Security;

/**
 * Registers JCE providers with the JVM.  The providers are added after
 * the JDK's own ones, and a provider already registered under the same
 * name is left as it is.  This stand-in has no FIPS mode: the fips flag
 * is only remembered (see isFips()).
 */
public class SecurityInitializer
{
  public static synchronized void initialize(Provider[] providers, boolean fips)
    throws ClassNotFoundException
  {
    for (int i=0; i<providers.length; ++i)
    {
      if (providers[i] == null) continue;
      if (Security.getProvider(providers[i].getName()) == null)
        Security.addProvider(providers[i]);
    }
    SecurityInitializer.fips = fips;
    initialized = true;
  }

  public static boolean isInitialized()
  {
    return initialized;
  }

  /**
   * Whether the last initialize call asked for FIPS providers.
   */
  public static boolean isFips()
  {
    return fips;
  }

  private static boolean initialized;
  private static boolean fips;
}
