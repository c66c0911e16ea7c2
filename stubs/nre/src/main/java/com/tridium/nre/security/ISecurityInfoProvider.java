// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.security;

import java.io.File;

/**
 * Gives access to the key ring of this runtime and where it is kept.
 */
public interface ISecurityInfoProvider
{
  public KeyRing getKeyRing();

  /**
   * The directory that holds the key material and key ring files.
   */
  public File getSecurityDir();

  public String getKeyMaterialName();

  public String getKeyRingName();
}
