// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Security helpers.
 */
public class SecurityUtil
{
  /**
   * Compare two strings in time that does not depend on where they
   * first differ, so that a secret cannot be guessed by timing.
   * Two nulls are equal; a null and a non-null are not.
   */
  public static boolean equals(String a, String b)
  {
    if (a == null || b == null) return a == b;
    return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
  }
}
