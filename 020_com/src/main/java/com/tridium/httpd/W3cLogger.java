package com.tridium.httpd;

import com.tridium.util.TimeFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class logs event data to a W3C formatted log file.
 */
public class W3cLogger implements Logger
{

  public W3cLogger(File logFile)
  {
    this.logFile = logFile;
  }

  public W3cLogger(String path)
  {
    this(new File(path));
  }

  /**
   * Open the log file for appending and write the header if it is empty.
   */
  public void init() throws IOException
  {
    // Appends when the file exists and otherwise creates it. The header is written only to a
    // zero-length file, so restarts do not repeat it in the middle of the log.
    out = new PrintWriter(new BufferedOutputStream(
      new FileOutputStream(logFile.toString(), logFile.exists())));

    if (logFile.length() == 0)
    {
      out.println("#Software: Niagara Web Service " + Sys.loadModule("web").getVendorVersion());
      out.println("#Version: 1.0");
      out.println("#Date: " + TimeFormat.format(
        BAbsTime.make(System.currentTimeMillis(), BTimeZone.GMT),
        "YYYY-MM-DD HH:MM:ss"));
      // This field list fixes the column order that log() writes. Both have to change together.
      out.println(
        "#Fields: date time " +
        "cs-method cs-uri cs-username " +
        "c-ip cs-version " +
        "cs(User-Agent) cs(Referer) " +
        "sc-status sc-bytes");

      out.flush();
    }

  }

  /**
   * Close files, and flush.
   */
  public void close()
  {
    try { out.close(); } catch(Exception e) {}
  }

  /**
   * log() is called when the Httpd decides to log a transaction.
   */
  public void log(HttpServletRequest req, HttpServletResponse res,
    int code, int bytesSent, String defaultUser)
  {
    // Logging does nothing until init has opened the file, so calls made before init, or after
    // init failed, are ignored.
    if (out == null) return;

    String hostIP = req.getRemoteAddr();
    int hostPort = req.getRemotePort();

    String userName = null;
    try
    {
      userName = req.getRemoteUser();
    }
    catch(Exception e) {}
    // If the request no longer yields a user, the name captured before the servlet ran is used. If
    // neither exists, "-" is written.
    if (userName == null)
      userName = defaultUser;


    String userAgent = req.getHeader("User-Agent");
    String referer = req.getHeader("Referer");
    String queryString = req.getQueryString();

    String date =
      BAbsTime.make(System.currentTimeMillis(), BTimeZone.GMT).toString(BFacets.make("showSeconds", BBoolean.TRUE, "timeFormat", BString.make("YYYY-MM-DD HH:mm:ss")));

    StringBuffer sb = new StringBuffer();
    char delim = ' ';
    char noData = '-';

    sb.append(date); sb.append(delim);
    sb.append(req.getMethod()); sb.append(delim);
    sb.append(req.getRequestURI());
    // Append query string to URL if needed
    if (queryString != null) sb.append("?").append(queryString);
    sb.append(delim);

    // Username (or -) and delimiter
    if (userName != null)
      sb.append(userName);
    else
      sb.append(noData);
    sb.append(delim);

    // Client host
    sb.append(hostIP);
    if (hostPort != 80) sb.append(":").append(hostPort);
    sb.append(delim);

    // Client prot/version
    sb.append(req.getProtocol());
    sb.append(delim);

    // User agent (or -)
    if (userAgent != null)
      sb.append(userAgent.replace(' ', '+'));
    else
      sb.append(noData);
    sb.append(delim);

    // Referer (or -)
    if (referer != null)
      sb.append(referer);
    else
      sb.append(noData);
    sb.append(delim);

    // Result code and delimiter
    sb.append(code); sb.append(delim);

    // Bytes sent
    sb.append(bytesSent);
    sb.append("\r\n");
    out.print(sb.toString());
    out.flush();
  }

  /**
   * getFile() can be queried while logging is happening.
   */
  public File getFile()
  {
    return logFile;
  }


  /** File to log to */
  private File logFile;

  /** Log file stream */
  private PrintWriter out;
}
