// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * HttpUtil splits "host:port" authorities (with "[v6]" hosts) and
 * encodes and decodes url text as UTF-8 %XX escapes.
 */
public class HttpUtil
{
  /**
   * The host of an authority "host", "host:port", "[v6]" or
   * "[v6]:port", without brackets.
   */
  public static String parseHost(String authority)
  {
    String a = stripUser(authority.trim());
    if (a.startsWith("["))
    {
      int close = a.indexOf(']');
      if (close < 0) throw new IllegalArgumentException("Invalid authority: " + authority);
      return a.substring(1, close);
    }
    int colon = a.indexOf(':');
    if (colon < 0) return a;
    if (a.indexOf(':', colon+1) >= 0) return a;   // bare v6 address
    return a.substring(0, colon);
  }

  /**
   * The port of an authority, or def if it names none.
   */
  public static int parsePort(String authority, int def)
  {
    String a = stripUser(authority.trim());
    int from = 0;
    if (a.startsWith("["))
    {
      from = a.indexOf(']');
      if (from < 0) throw new IllegalArgumentException("Invalid authority: " + authority);
    }
    int colon = a.indexOf(':', from);
    if (colon < 0) return def;
    if (from == 0 && a.indexOf(':', colon+1) >= 0) return def;   // bare v6 address
    String p = a.substring(colon+1).trim();
    if (p.length() == 0) return def;
    try
    {
      return Integer.parseInt(p);
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("Invalid port in authority: " + authority);
    }
  }

  private static String stripUser(String a)
  {
    int at = a.lastIndexOf('@');
    return at < 0 ? a : a.substring(at+1);
  }

  /**
   * Escape every byte of the UTF-8 form of s as %XX except the
   * unreserved characters and the path characters "/:@!$&'()*+,;=~".
   */
  public static String encodeUrl(String s)
  {
    byte[] b;
    try
    {
      b = s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e.toString());
    }
    StringBuffer out = new StringBuffer(b.length + 16);
    for (int i=0; i<b.length; ++i)
    {
      int c = b[i] & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
          SAFE.indexOf(c) >= 0)
        out.append((char)c);
      else
        out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
    }
    return out.toString();
  }

  /**
   * Undo %XX escapes (read as UTF-8); '+' stays as it is.
   */
  public static String decodeUrl(String s)
  {
    if (s.indexOf('%') < 0) return s;
    ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
    try
    {
      for (int i=0; i<s.length(); ++i)
      {
        char c = s.charAt(i);
        if (c == '%')
        {
          if (i + 2 >= s.length()) throw new IllegalArgumentException("Invalid escape in " + s);
          int hi = Character.digit(s.charAt(i+1), 16);
          int lo = Character.digit(s.charAt(i+2), 16);
          if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid escape in " + s);
          out.write((hi << 4) | lo);
          i += 2;
        }
        else
        {
          out.write(String.valueOf(c).getBytes("UTF-8"));
        }
      }
      return new String(out.toByteArray(), "UTF-8");
    }
    catch (java.io.IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  static final String SAFE = "-._~/:@!$&'()*+,;=";
  static final char[] HEX = "0123456789ABCDEF".toCharArray();
}
