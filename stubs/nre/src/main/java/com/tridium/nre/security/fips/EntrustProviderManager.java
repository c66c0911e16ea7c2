// Stands in for a part this project does not ship (the boot library beneath the core).
// Plain stand-in: this project ships no FIPS 140-2 provider module, so this manager finds none.
// It loads nothing and changes no JVM security setting.
package com.tridium.nre.security.fips;

import java.security.Provider;

/**
 * The FIPS provider manager of this build.  No FIPS provider module
 * ships with the project, so verifyProviders() is false and
 * getProcessedProviders() fails.
 */
public class EntrustProviderManager
  implements FipsProviderManager
{
  public boolean verifyProviders()
  {
    return false;
  }

  public Provider[] getProcessedProviders()
    throws Exception
  {
    throw new ClassNotFoundException("No FIPS provider module is installed");
  }
}
