// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import java.util.ArrayList;

/**
 * HttpRequestHeader is the header of an HTTP request.  Each
 * "Cookie" line is also kept on its own, since cookie values are
 * separated by ';' and must not be joined with other lines by ','.
 */
public class HttpRequestHeader
  extends HttpHeader
{
  protected void readField(String name, String value)
  {
    super.readField(name, value);
    if (name.equalsIgnoreCase("cookie")) cookies.add(value);
  }

  public void set(String name, String value)
  {
    super.set(name, value);
    if (name.equalsIgnoreCase("cookie"))
    {
      cookies.clear();
      if (value != null) cookies.add(value);
    }
  }

  /**
   * The values of the "Cookie" lines, or null if there are none.
   */
  public String[] getCookies()
  {
    if (cookies.isEmpty()) return null;
    return (String[])cookies.toArray(new String[cookies.size()]);
  }

  private ArrayList cookies = new ArrayList(2);
}
