package com.tridium.httpd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.timezone.BTimeZone;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ClfLogger logs the request to a file in the standard Common Logfile
 * Format.
 */
public class ClfLogger
  implements Logger
{
  /**
   * Create a logger that logs to the specified file.
   *
   * @param file File to log to
   */
  public ClfLogger(File file)
  {
    this.logFile = file;
  }

  /**
   * @see ClfLogger#ClfLogger(File)
   */
  public ClfLogger(String filename)
  {
    this(new File(filename));
  }

  /**
   * @see Logger#getFile
   */
  public File getFile()
  {
    return logFile;
  }

  /**
   * @see Logger#init
   */
  public void init()
    throws IOException
  {
    //XXX might be a little wasteful for logging every time?
    out = 
    new PrintWriter(
      new BufferedOutputStream(
      new FileOutputStream(logFile.toString(),
                           logFile.exists()))); //exists=>append
  }

  /**
   * @see Logger#log
   */
  public void log(HttpServletRequest request, HttpServletResponse response,
                  int statusCode, int responseSize, String remoteUser)
  {
    // Until init has opened the writer, log does nothing and the entry is dropped without any
    // error.
    if (out == null)
    {
      return;
    }
    // Pick one for the host..
    String host = request.getRemoteHost();
    // Uses the host name when available, otherwise the numeric address.
    if (host == null)
    {
      host = request.getRemoteAddr();
    }

    // Get the remote user
    String user = null;
    // Any exception from getRemoteUser is swallowed. The caller-supplied remoteUser is used
    // whenever the request yields no user.
    try
    {
      user = request.getRemoteUser();
    }
    catch(Exception e)
    {
    }
    if (user == null)
    {
      user = remoteUser;
    }
 
    StringBuffer timeBuffer = new StringBuffer();
    // Bracketed day/month/year:time stamp with seconds and zone. The stamp is always taken in GMT,
    // whatever the server's zone.
    BFacets facets = BFacets.make("showSeconds", BBoolean.TRUE,
      "timeFormat", BString.make("DD/MMM/YYYY:HH:mm:ss z"));
    
    timeBuffer.append("[");
    
    BAbsTime absTime = BAbsTime.make(System.currentTimeMillis(), BTimeZone.GMT);
    timeBuffer.append(absTime.toString(facets));
    timeBuffer.append("]");

    //XXX might be good if we could reuse this buffer as a member..
    StringBuffer lineBuffer = new StringBuffer();
    // Field order: host, a literal "-" for identity, user or "-", time, quoted request line with
    // query string, status, size.
    lineBuffer.append(host);
    lineBuffer.append(' ');
    lineBuffer.append('-');
    lineBuffer.append(' ');
    if (user != null)
    {
      lineBuffer.append(user);
    }
    else
    {
      lineBuffer.append('-');
    }
    lineBuffer.append(' ');
    lineBuffer.append(timeBuffer);
    lineBuffer.append(' ');
    lineBuffer.append('"');
    lineBuffer.append(request.getMethod());
    lineBuffer.append(' ');
    lineBuffer.append(request.getRequestURI());
    String qs = request.getQueryString();
    if (qs != null)
    {
      lineBuffer.append('?');
      lineBuffer.append(qs);
    }
    lineBuffer.append(' ');
    lineBuffer.append(request.getProtocol());
    lineBuffer.append('"');
    lineBuffer.append(' ');
    
    lineBuffer.append(statusCode);
    lineBuffer.append(' ');
    lineBuffer.append(responseSize);

    // Subclasses append extra fields here, before the CRLF line ending.
    writeExtended(request, response, lineBuffer);

    lineBuffer.append("\r\n");
    out.print(lineBuffer.toString());
    // Flushing each line makes entries reach the file without waiting for close.
    out.flush();
  }

  /**
   * All exceptions are swallowed, including the one from calling close before init.
   */
  public void close()
  {
    try
    {
      out.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Hook for subclasses. Anything appended lands after the response size on the same line.
   */
  protected void writeExtended(HttpServletRequest request, 
                               HttpServletResponse response, StringBuffer sb)
  {
    // nothing.
  }


///////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////

  private File logFile;
  private PrintWriter out;    
}
