/*
 * Adds the user agent and referer fields to each common-format log line. ClfLogger.log calls
 * writeExtended after the response size and before the line ending, so these two fields come last
 * on the line.
 */
package com.tridium.httpd;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ElfLogger logs the request to a file in the Extended Logfile
 * Format.
 */
public class ElfLogger
  extends ClfLogger
{
  public ElfLogger(String filename)
  {
    super(filename);
  }

  public ElfLogger(File file)
  {
    super(file);
  }

  protected void writeExtended(HttpServletRequest request, 
                               HttpServletResponse response, StringBuffer sb)
  {
    String userAgent = request.getHeader("User-Agent");
    String ref = request.getHeader("Referer");

    sb.append(' ');
    // A missing header is written as "-". The user agent is quoted because it can hold spaces.
    if (userAgent != null)
    {
      sb.append('"');
      sb.append(userAgent);
      sb.append('"');
    }
    else
    {
      sb.append('-');
    }
    sb.append(' ');
    if (ref != null)
    {
      sb.append(ref);
    }
    else
    {
      sb.append('-');
    }
  }
}
