// Stands in for a part this project does not ship: the boot library's com.tridium.nre.util.
package com.tridium.nre.util;

/**
 * IPAddressUtil tells IP address literals apart by their text.
 */
public class IPAddressUtil
{
  /**
   * Is s an IPv6 address literal (with or without brackets and a
   * "%zone")?
   */
  public static boolean isIpv6Address(String s)
  {
    if (s == null) return false;
    s = s.trim();
    if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length()-1);
    int pct = s.indexOf('%');
    if (pct >= 0) s = s.substring(0, pct);
    if (s.indexOf(':') < 0) return false;
    int dc = s.indexOf("::");
    if (dc >= 0 && s.indexOf("::", dc+1) >= 0) return false;
    int groups;
    if (dc < 0)
    {
      groups = countGroups(s, true);
      return groups == 8;
    }
    int head = countGroups(s.substring(0, dc), false);
    int tail = countGroups(s.substring(dc+2), true);
    if (head < 0 || tail < 0) return false;
    return head + tail < 8;
  }

  /**
   * Groups in a ':' separated run of hex groups (an IPv4 tail
   * counts two), or -1 if a group is not valid; "" has none.
   */
  private static int countGroups(String s, boolean v4Tail)
  {
    if (s.length() == 0) return 0;
    String[] parts = s.split(":", -1);
    int groups = 0;
    for (int i=0; i<parts.length; ++i)
    {
      String p = parts[i];
      if (v4Tail && i == parts.length-1 && p.indexOf('.') >= 0)
      {
        if (!isIpv4Address(p)) return -1;
        groups += 2;
        continue;
      }
      if (p.length() == 0 || p.length() > 4) return -1;
      for (int j=0; j<p.length(); ++j)
        if (Character.digit(p.charAt(j), 16) < 0) return -1;
      groups++;
    }
    return groups;
  }

  /**
   * Is s a numeric IPv4 or IPv6 address literal?
   */
  public static boolean isNumericAddr(String s)
  {
    return isIpv4Address(s) || isIpv6Address(s);
  }

  /**
   * Is s a valid host name: dot separated labels of 1 to 63
   * letters, digits and hyphens, no label starting or ending with
   * a hyphen, 253 characters at most (one trailing dot allowed)?
   */
  public static boolean isHostname(String s)
  {
    if (s == null) return false;
    if (s.endsWith(".")) s = s.substring(0, s.length()-1);
    if (s.length() == 0 || s.length() > 253) return false;
    String[] labels = s.split("\\.", -1);
    for (int i=0; i<labels.length; ++i)
    {
      String l = labels[i];
      if (l.length() == 0 || l.length() > 63) return false;
      if (l.charAt(0) == '-' || l.charAt(l.length()-1) == '-') return false;
      for (int k=0; k<l.length(); ++k)
      {
        char c = l.charAt(k);
        if (!(c < 128 && (Character.isLetterOrDigit(c) || c == '-'))) return false;
      }
    }
    return true;
  }

  /**
   * Is s a dotted IPv4 address literal?
   */
  public static boolean isIpv4Address(String s)
  {
    if (s == null) return false;
    String[] parts = s.trim().split("\\.", -1);
    if (parts.length != 4) return false;
    for (int i=0; i<4; ++i)
    {
      String p = parts[i];
      if (p.length() == 0 || p.length() > 3) return false;
      for (int j=0; j<p.length(); ++j)
        if (p.charAt(j) < '0' || p.charAt(j) > '9') return false;
      if (Integer.parseInt(p) > 255) return false;
    }
    return true;
  }

  /**
   * Is s an IPv4-mapped IPv6 address ("::ffff:a.b.c.d")?
   */
  public static boolean isIpv4MappedAddress(String s)
  {
    if (!isIpv6Address(s)) return false;
    String t = s.trim().toLowerCase();
    if (t.startsWith("[")) t = t.substring(1);
    int last = t.lastIndexOf(':');
    String head = t.substring(0, last);
    if (head.startsWith("0:0:0:0:0:")) head = "::" + head.substring("0:0:0:0:0:".length());
    return head.equals("::ffff");
  }
}
