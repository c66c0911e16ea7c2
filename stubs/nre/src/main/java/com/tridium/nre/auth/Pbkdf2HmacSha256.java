// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.auth;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 with HMAC-SHA256 (RFC 8018), done by the JDK's
 * "PBKDF2WithHmacSHA256" key factory.
 */
public class Pbkdf2HmacSha256
{
  /**
   * Derive dkLen bytes of key from the password, salt and iteration count.
   */
  public static byte[] deriveKey(byte[] salt, int iterationCount, String password, int dkLen)
    throws GeneralSecurityException
  {
    return deriveKey(salt, iterationCount, password.toCharArray(), dkLen);
  }

  /**
   * Derive dkLen bytes of key from the password, salt and iteration count.
   */
  public static byte[] deriveKey(byte[] salt, int iterationCount, char[] password, int dkLen)
    throws GeneralSecurityException
  {
    if (iterationCount < 1) throw new IllegalArgumentException("iterationCount " + iterationCount);
    if (dkLen < 1) throw new IllegalArgumentException("dkLen " + dkLen);
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterationCount, dkLen*8);
    try
    {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
    finally
    {
      spec.clearPassword();
    }
  }
}
