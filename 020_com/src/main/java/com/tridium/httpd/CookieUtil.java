package com.tridium.httpd;

import com.tridium.net.HttpRequestHeader;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.baja.naming.SlotPath;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * CookieUtil is a formatting utility.
 * 
 */
public class CookieUtil
{
  /**
   * Write the specified cookie to the supplied PrintWriter.
   */
  public static void write(Cookie cookie, PrintWriter out)
    throws IOException
  {
    // Version 0 uses the Netscape syntax. Any other version uses the RFC 2109 form.
    if (cookie.getVersion() == 0)
      writeVersion0(cookie, out);
    else 
      writeVersion1(cookie, out);
  }

  private static final void writeVersion0(Cookie cookie, PrintWriter out)
  {
    // For the version 0 use the Netscape syntax
    
    out.print(cookie.getName());
    out.print('=');
    out.print(cookie.getValue());

    String x;

    // Add maxAge. If maxAge is greater than 0, then add it. If it is
    // 0, it means "expire immediately", and this is indicated
    // by adding a date in the past
    int maxAge = cookie.getMaxAge();
    // A negative maxAge writes no expiry, so the cookie lasts the browser session. Zero leaves
    // time at 0, the epoch, which expires it at once. For example, 3600 gives now + 3,600,000 ms.
    if (maxAge >= 0)
    {

      out.print(';');
      long time = 0;
      if (maxAge > 0)
        time = System.currentTimeMillis() + maxAge*1000L;  // secs to millis.

      out.print(" expires=");
      // SimpleDateFormat is not thread-safe, so the shared static instance is locked while
      // formatting.
      synchronized (dateFormat)
      {
        out.print( dateFormat.format( new Date(time)));
      } 
      // The pattern has no zone field. The formatter runs in GMT, so the suffix is appended by
      // hand.
      out.print(" GMT");
    }
    
    // Finally add the path and domain
    if ((x = cookie.getPath()) != null)
    {
      out.print(';');
      out.print(" path=");
      out.print(x);
    }
    if ((x = cookie.getDomain()) != null)
    {
      out.print(';');
      out.print(" domain=");
      out.print(x);
    }
    
    if (cookie.getSecure())
    {
      out.print(';');
      out.print(" secure");
    }
    if (cookie.isHttpOnly())
    {
      out.print(';');
      out.print(" HttpOnly");
    }
  }

  private static final void writeVersion1( Cookie cookie, PrintWriter out)
  {
    // For the version 1, use RFC 2109 syntax
    
    out.print(cookie.getName());
    out.print('=');
    out.print(cookie.getValue());

    String x;

    if ((x = cookie.getComment()) != null)
    {
      out.print(';');
      out.print("comment=");
      out.print(x);
    }

    if ((x = cookie.getDomain()) != null)
    {
      out.print(';');
      out.print("domain=");
      out.print(x);
    }

    int maxAge = cookie.getMaxAge();
    // Negative maxAge omits both attributes. Unlike version 0, zero writes expires as the current
    // time rather than the epoch.
    if (maxAge >= 0) // Means set
      {
        out.print(';');
        out.print("max-Age=");
        out.print(maxAge);
        
 // Backward compat : 2 different ways to express the same
 // thing ?        
        out.print(';');   
        long time = System.currentTimeMillis() + (maxAge * 1000L);
        out.print("expires=");
        synchronized (dateFormat)
          {
            out.print( dateFormat.format( new Date(time)));
          }
        out.print(" GMT");
      }

    if ((x = cookie.getPath()) != null)
      {
        out.print(';');
        out.print("path=");
        out.print(x);
      }

    if (cookie.getSecure())
      {
        out.print(';');
        out.print("secure");
      }

    out.print(";version=1");
  }

//////////////////////////////////////////////////////////////////////////
// HTTP Request parser
//////////////////////////////////////////////////////////////////////////

  /**
   * Parse an array of header values and return resulting cookies.
   */
  public static Cookie[] parseCookies(HttpRequestHeader req)
  {
    // Returns null, not an empty array, when the request carries no cookie headers.
    String[] values = req.getCookies();
    if (values == null)
    {
      return null;
    }

    // Parse each header
    ArrayList cookies = new ArrayList(values.length);
    String key, value;
    int i;
    for (int j=0, sz=values.length; j<sz; j++)
    {
      // Splits on ';' only and skips pieces without '='. Keys are trimmed, but values keep any
      // spaces or quotes verbatim.
      StringTokenizer tok = new StringTokenizer(values[j], ";");
      while (tok.hasMoreTokens())
      {
        String s = tok.nextToken();
        if ((i = s.indexOf('=')) == -1)
        {
          continue;
        }
        key = s.substring(0, i).trim();
        value = s.substring(i+1);
        // Cookie's constructor throws IllegalArgumentException for names the servlet API rejects,
        // and such pieces are skipped.
        try
        {
          cookies.add(new Cookie(key, value));
        }
        catch (IllegalArgumentException e)
        {
          continue;
        }
      }
    }
    // Return as array
    return (Cookie[])cookies.toArray(new Cookie[cookies.size()]);
  }

  /**
   * A non-empty niagara-tunnel header other than "/" makes the name specific to each tunnelled
   * station. A null request or missing header leaves the name unchanged.
   */
  public static String getCookieName(HttpServletRequest request, String cookieName)
  {
    // If we were requested to get a page from a specific station, 
    // create a cookie name specific for that station.
    
    String rootName = request != null ? request.getHeader("niagara-tunnel") : null;
    if (rootName != null && rootName.length() > 0 && !rootName.equals("/"))
    {
      // Escape the root name so that invalid cookie characters like '%'
      // and bad unicode characters are escaped.
      rootName = SlotPath.escape(rootName);
      StringBuffer sb = new StringBuffer();
      sb.append(cookieName);
      sb.append(rootName);
      cookieName = sb.toString();
    }
    return cookieName;
  }
  
///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  public static final String NIAGARA_TUNNEL_HEADER = "niagara-tunnel";

  private static DateFormat dateFormat;
  /**
   * Shared formatter for expiry dates, fixed to GMT, with a full day name.
   */
  static
  {
    // Set up the DateFormat for outputting cookies
    dateFormat = new SimpleDateFormat("EEEEE, dd-MMM-yyyy HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
}
