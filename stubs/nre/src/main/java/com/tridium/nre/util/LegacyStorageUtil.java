// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * LegacyStorageUtil turns a password's portable text into the form kept
 * in saved files and back.  The stored form is base64 of the UTF-8 text:
 * it keeps the text out of plain sight but is no encryption.
 */
public class LegacyStorageUtil
{
  public static String encode(String text)
    throws java.io.IOException
  {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Inverse of encode.  Text that is not valid base64 is an
   * IllegalArgumentException.
   */
  public static String decode(String stored)
  {
    return new String(Base64.getDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
  }
}
