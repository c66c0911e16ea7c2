// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.security;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A KeyRing holds the secret key of this runtime, which encrypts
 * reversible passwords.  It is made by KeyRingFactory.
 */
public class KeyRing
{
  KeyRing(String name, byte[] keyMaterial)
  {
    if (keyMaterial.length != 32) throw new IllegalArgumentException("key material must be 32 bytes");
    this.name = name;
    this.key = new SecretKeySpec(keyMaterial, "AES");
  }

  /**
   * Name of the key ring.
   */
  public String getName()
  {
    return name;
  }

  /**
   * The 256 bit AES key.
   */
  public SecretKey getSecretKey()
  {
    return key;
  }

  public String toString()
  {
    return "KeyRing[" + name + "]";
  }

  private final String name;
  private final SecretKey key;
}
