/*
 * Parses a server tag reply such as "include:name=Foo&Size=3" into the tag "include" and a
 * parameter table that is looked up without regard to case. Pairs are split on '&' or space, and a
 * pair without '=' is skipped; when a key repeats, the last value wins.
 */
package com.tridium.eas.web;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ServerTagData
{
  public ServerTagData(String response)
  {
    if (response == null) return;
    int qIdx = response.indexOf(':');
    // With no colon the whole reply becomes the tag and params stays null, so every lookup returns
    // null or its default.
    if (qIdx == -1)
    {
      tag = response;
      return;
    }
    tag = response.substring(0, qIdx);

    params = new Hashtable(3);

    String p = response.substring(qIdx+1);
    StringTokenizer st = new StringTokenizer(p, "& ");
    while(st.hasMoreTokens())
    {
      String npair = st.nextToken();
      int eqIdx = npair.indexOf('=');
      if (eqIdx == -1) continue;
      String key = npair.substring(0, eqIdx);
      String value = npair.substring(eqIdx+1);
      // Keys are stored in lowercase and getParameter lowercases its argument, so "Size" and
      // "size" find the same value.
      params.put(key.toLowerCase(), value);
    }
  }
  
  public String getTag()
  {
    return tag;
  }
  public String getParameter(String name)
  {
    if (params == null) return null;
    return ((String)(params.get(name.toLowerCase())));
  }

  public String getParameter(String name, String defaultValue)
  {
    String s = getParameter(name);
    if (s == null) return defaultValue;
    else           return s;
  }

  public int getParameterInt(String name, int defaultValue){ return getParameterInt(name, defaultValue, 10); }

  /**
   * Returns defaultValue when the value is missing or does not parse in the given radix, so "ff"
   * with radix 16 gives 255.
   */
  public int getParameterInt(String name, int defaultValue, int radix)
  {
    String s = getParameter(name);
    if (s == null) return defaultValue;
    try { return Integer.parseInt(s, radix); }
    catch (Exception e) { return defaultValue; }
  }

  Enumeration getParameterNames()
  {
    if (params == null) return null;
    return params.keys();
  }


  public String tag;
  private Hashtable params;
}
