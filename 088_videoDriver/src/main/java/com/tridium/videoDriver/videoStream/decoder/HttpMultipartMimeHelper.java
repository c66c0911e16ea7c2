package com.tridium.videoDriver.videoStream.decoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The HttpMultipartMimeHelper is used to read in and parse an HTTP response.
 * This class is primarily used to read the header for the first part of a 
 * mime multipart stream.  It will read the headers for all mime-body-parts 
 * into key/value pairs in the responseHeaderFields.  Once all the header fields 
 * are read, the body of the request is ready to be read.
 */
public class HttpMultipartMimeHelper
{
  protected HttpStatusLineHelper statusLine;
  protected Hashtable responseHeaderFields;

  ////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////
  protected void readVideoBoundary(InputStream in, String videoBoundary) throws IOException
  {
    // Reads exactly videoBoundary.length() bytes and compares them as ASCII; early end of stream
    // or any mismatch throws.
    byte[] videoBoundaryIndex = new byte[videoBoundary.length()];
    for (int i = 0; i < videoBoundaryIndex.length; i++)
    {
      int j = in.read();
      if (j == -1) throw new EOFException("EOF while reading 'videoBoundaryReceived'");
      videoBoundaryIndex[i] = (byte) j;
    }
    String videoBoundaryReceived = new String(videoBoundaryIndex, "ASCII");
    if (!(videoBoundaryReceived.equals(videoBoundary)))
    {
      throw new IOException("The received video boundary string does not match what was expected. Received=" +
              videoBoundaryReceived + " Expected=" + videoBoundary);
    }
  }

  protected void readResponse(InputStream in, String videoBoundary) throws IOException
  {
    // A null or empty boundary skips the check, and the status line is read straight away.
    if ((videoBoundary != null) && (videoBoundary.length() > 0))
    {
      // Read the videoBoundary string received.
      readVideoBoundary(in, videoBoundary);
    }

    statusLine = new HttpStatusLineHelper(in);
    StringBuffer buf = new StringBuffer(30);
    while (true)
    {
      String name = null;
      String value = null;
      buf.setLength(0);
      // Each header line is name, ':', value, CRLF; a line that starts with '\r' is the blank line
      // ending the block.
      int b = in.read();
      if (b == -1) break; // bad format, no '\r\n'
      if (b == '\r') break; // empty line: '\r\n\r\n'

      // Read header name.
      while ((b != -1) && (b != ':'))
      {
        buf.append((char) b);
        b = in.read();
      }
      name = buf.toString();

      // Read header value, skipping the spaces after the ':'.
      b = in.read();
      while ((b != -1) && (b == ' '))
        b = in.read();
      buf.setLength(0);
      while ((b != -1) && (b != '\r'))
      {
        buf.append((char) b);
        b = in.read();
      }
      b = in.read(); // skip '\n'
      value = buf.toString();

      if ((name != null) && (value != null))
      {
        // Names are lowercased so lookups ignore case; a repeated header keeps only its last
        // value.
        responseHeaderFields.put(name.toLowerCase(), value);
      }
    }

    // Consume the '\n' that ends the empty line.
    in.read();
  }

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public HttpStatusLineHelper getStatusLine()
  {
    return statusLine;
  }

  public Hashtable getResponseHeaderFields()
  {
    return responseHeaderFields;
  }

  ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  private final void initFields()
  {
    this.responseHeaderFields = new Hashtable();
  }

  /**
   * Parsing happens inside the constructor, so once it returns the stream sits at the start of the
   * part body.
   */
  public HttpMultipartMimeHelper(InputStream in, String videoBoundary) throws IOException
  {
    initFields();
    readResponse(in, videoBoundary);
  }

}
