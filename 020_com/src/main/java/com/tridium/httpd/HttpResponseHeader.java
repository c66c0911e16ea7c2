/*
 * Adds `Set-Cookie` support to the generic header. Cookies collect in a list in the order
 * `addCookie` is called. `doWriteFields` prints one `set-cookie` line per cookie to the output
 * writer and, when a debug buffer is given, copies each line into it. `doAppendFields` builds the
 * same indented lines into a buffer alone.
 */
package com.tridium.httpd;

import com.tridium.net.HttpHeader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.Cookie;

/**
 * HttpResponseHeader extends HttpHeader to support
 * cookies which have a special header format in HTTP.
 *
 */
public class HttpResponseHeader 
  extends HttpHeader
{
  //////////////////////////////////////////////////////////////
  // Cookie support
  //////////////////////////////////////////////////////////////

  public void addCookie(Cookie cookie)
  {
    // The list is made only on the first cookie, so a response without cookies keeps it null and
    // both field methods return at once.
    if (cookies == null) cookies = new ArrayList(2);
    cookies.add(cookie);
  }

  //////////////////////////////////////////////////////////////
  // Field IO
  //////////////////////////////////////////////////////////////

  protected void doWriteFields(PrintWriter out, StringBuffer dbg)
    throws IOException
  {
    if (cookies == null) return;
    
    int max = cookies.size();
    for(int i=0; i<max; ++i)
    {
      out.print("set-cookie: ");
      CookieUtil.write((Cookie)cookies.get(i), out);
      out.print("\r\n");
      
      if (dbg != null)
      {
        dbg.append("  set-cookie: ");
        // `CookieUtil.write` only takes a `PrintWriter`, so the cookie is written a second time
        // into a string buffer to get text for the debug copy.
        StringWriter cbuf = new StringWriter();
        PrintWriter cout = new PrintWriter(cbuf);
        CookieUtil.write((Cookie)cookies.get(i), cout);
        cout.flush();
        dbg.append(cbuf.toString());
        dbg.append("\r\n");
      }
    }
  }

  /**
   * Makes the same indented lines that `doWriteFields` puts in its debug buffer, without writing
   * to any stream.
   */
  protected void doAppendFields(StringBuffer buf)
    throws IOException
  {
    if (cookies == null) return;
    
    int max = cookies.size();
    for(int i=0; i<max; ++i)
    {
      buf.append("  set-cookie: ");
      StringWriter cbuf = new StringWriter();
      PrintWriter cout = new PrintWriter(cbuf);
      CookieUtil.write((Cookie)cookies.get(i), cout);
      cout.flush();
      buf.append(cbuf.toString());
      buf.append("\r\n");
    }
  }

  //////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////

  private HashMap table;
  private ArrayList cookies;  //response cookies
}
