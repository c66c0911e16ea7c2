// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Facts about the machine, found with the JDK alone.
 */
public class PlatformUtil
{
  /**
   * Milliseconds from a monotonic clock: only differences mean anything,
   * and it does not jump when the wall clock is set.
   */
  public static long ticks()
  {
    return System.nanoTime() / 1000000L;
  }

  /**
   * A stable identifier for this machine: "Host-" and 20 hex digits of
   * the SHA-256 of the host name and the hardware addresses of its
   * network interfaces (sorted).  The same machine gives the same id.
   */
  public static synchronized String getHostId()
  {
    if (hostId != null) return hostId;
    StringBuilder src = new StringBuilder();
    try
    {
      src.append(InetAddress.getLocalHost().getHostName());
    }
    catch (Exception e)
    {
      src.append("localhost");
    }
    ArrayList<String> macs = new ArrayList<String>();
    try
    {
      Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
      while (e != null && e.hasMoreElements())
      {
        NetworkInterface ni = e.nextElement();
        byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
        if (mac == null || mac.length == 0) continue;
        StringBuilder m = new StringBuilder();
        for (int i=0; i<mac.length; ++i) m.append(String.format("%02x", mac[i] & 0xFF));
        macs.add(m.toString());
      }
    }
    catch (Exception e)
    {
      // no interfaces can be read: the host name alone is used
    }
    Collections.sort(macs);
    for (String m : macs) src.append('|').append(m);
    try
    {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(src.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder s = new StringBuilder("Host-");
      for (int i=0; i<10; ++i) s.append(String.format("%02x", d[i] & 0xFF));
      hostId = s.toString();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("SHA-256 missing", e);
    }
    return hostId;
  }

  /**
   * The operating system name, from the os.name property.
   */
  public static String getOsName()
  {
    return System.getProperty("os.name", "unknown");
  }

  private static String hostId;
}
