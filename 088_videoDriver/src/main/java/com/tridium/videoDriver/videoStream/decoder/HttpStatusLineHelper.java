/*
 * Parses one HTTP status line from a stream, a byte at a time. The constructor reads the version
 * up to the first space, the numeric code up to the next space, and the reason phrase up to CR,
 * then consumes one more byte; the reads must run in that order on a stream at the line start. For
 * "HTTP/1.1 200 OK\r\n" this yields version "HTTP/1.1", code 200 and message "OK", leaving the
 * stream at the next line. Each step throws EOFException if the stream ends before its terminator.
 */
package com.tridium.videoDriver.videoStream.decoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The HttpStatusLineHelper is used to read and parse the HTTP status line.
 * The status code determines if the http call was successful, and if not
 * why.  This helper will read and parse the status code into its members.
 */
public class HttpStatusLineHelper
{
  protected InputStream httpIn;
  protected String version;
  protected int statusCode;
  protected String message;

  ////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  protected void readVersion() throws IOException
  {
    StringBuffer buf = new StringBuffer(8);
    int b = httpIn.read();
    while ((b != -1) && (b != ' '))
    {
      buf.append((char) b);
      b = httpIn.read();
    }
    // End of stream before a space is an error rather than an empty version.
    if (b == -1)
    {
      throw new EOFException("End of input while reading version.");
    }
    this.version = buf.toString();
  }

  protected void readStatusCode() throws IOException
  {
    StringBuffer buf = new StringBuffer(3);
    int b = httpIn.read();
    while ((b != -1) && (b != ' '))
    {
      buf.append((char) b);
      b = httpIn.read();
    }
    if (b == -1)
    {
      throw new EOFException("End of input while reading status code.");
    }
    // A non-numeric code makes parseInt throw NumberFormatException; e.g. "100 " gives 100, which
    // the MJPEG decoder treats as continue.
    this.statusCode = Integer.parseInt(buf.toString());
  }

  protected void readMessage() throws IOException
  {
    StringBuffer buf = new StringBuffer(25);
    int b = httpIn.read();
    while ((b != -1) && (b != '\r'))
    {
      buf.append((char) b);
      b = httpIn.read();
    }
    if (b == -1)
    {
      throw new EOFException("End of input while reading reason phrase.");
    }
    // Consumes the byte after CR, taken to be LF, without checking it.
    b = httpIn.read(); // skip '\n'
    this.message = buf.toString();
  }

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getVersion()
  {
    return version;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public String getMessage()
  {
    return message;
  }

  public String toString()
  {
    // Rejoins the parts with single spaces, e.g. "HTTP/1.1 200 OK".
    return version + ' ' + statusCode + ' ' + message;
  }

  ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public HttpStatusLineHelper(InputStream in) throws IOException
  {
    // Kept so the three read steps share the same stream position.
    this.httpIn = in;
    readVersion();
    readStatusCode();
    readMessage();
  }

}
