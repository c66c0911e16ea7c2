// Stands in for a part this project does not ship (com.tridium.driver.util).
package com.tridium.driver.util;

import java.nio.charset.StandardCharsets;

/**
 * DrByteArrayUtil turns text into the bytes a device takes and back (UTF-8).
 */
public class DrByteArrayUtil
{
  public static byte[] getBytes(String s)
  {
    return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
  }

  public static String toString(byte[] b)
  {
    return b == null ? "" : new String(b, StandardCharsets.UTF_8);
  }
}
