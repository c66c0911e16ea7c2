package com.tridium.httpd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * A RequestLine holds the first line of a request packet,
 * the part before the headers.
 *
 */
public class RequestLine
{
  /**
   * Initialize member fields.
   */
  private final void initFields()
  {
    // -1 marks the version as not yet parsed. The getters parse it on first use.
    this.major = -1;
    this.minor = -1;
  }

  /**
   * Create a request line.
   */
  public RequestLine()
  {
    initFields();
  }

  /**
   * Access the request method.
   */
  public final String getMethod()
  {
    return method;
  }

  /**
   * Access the request uri.
   */
  public final String getUri()
  {
    return uri;
  }

  /**
   * Set the request uri.
   */
  public final void setUri(String uri)
  {
    this.uri = uri;
  }

  /**
   * Get the HTTP protocol version.
   */
  public final String getVersion()
  {
    return version;
  }

  /**
   * Get the request query.
   */
  public final String getQuery()
  {
    return query;
  }

  public final int getMajorVersion()
  {
    // "HTTP/1.1" gives major 1, minor 1. A version without '.' throws
    // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
    if (major == -1) parseVersion(version);
    return major;
  }


  public final int getMinorVersion()
  {
    if (minor == -1) parseVersion(version);
    return minor;
  }

  /**
   * Read a request line from a socket's input stream.
   */
  public void read(InputStream in)
    throws IOException
  {
    sbuf = new StringBuffer(64);

    // Skip any empty lines that preceeded the request line.
    int b = in.read();
    int c = 0;
    // At most 4 leading CR/LF bytes are skipped. Any further ones become part of the method.
    while ((c < 4) && ((b != -1) && ((b == '\n') || (b == '\r'))))
    {
      b = in.read();
      ++c;
    }

    // Get the method.
    while ((b != -1) && (b != ' '))
    {
      sbuf.append((char)b);
      b = in.read();
    }
    // Only an end of stream inside the method is an error. Later ones end the fields early.
    if (b == -1) throw new EOFException("EOF while on reading request line");
    method = sbuf.toString();
    sbuf.setLength(0);

    // Read in the request URI.
    b = in.read();

    // read everything up to the query string
    if (b != '/') b = readFullUri(in, b);

    // Get the path up to the query string.
    while ((b != -1) && (b != ' ') && (b != '?'))
    {
      sbuf.append((char)b);
      b = in.read();
    }
    this.uri = sbuf.toString();
    if (uri.length() == 0) this.uri = "/";

    sbuf.setLength(0);

    // Get the query string, left undecoded.
    if (b == '?')
    {
      // The query is stored undecoded. A bare "?" leaves query null.
      b = in.read();
    	     while ((b != -1) && (b != ' '))
    	     {
    	        sbuf.append((char)b);
    	        b = in.read();
    	     }
    }
    if (sbuf.length() > 0) query = sbuf.toString();
    sbuf.setLength(0);

    // Read in the version string.
    b = in.read();
    // The version runs up to CR. The next byte is read and discarded without checking that it is
    // LF.
    while ((b != -1) && (b != '\r'))
    {
      sbuf.append((char)b);
      b = in.read();
    }
    version = sbuf.toString();
    sbuf.setLength(0);

    // Read past the last newline.
    b = in.read();
    // Released after each line, and read allocates a fresh one.
    sbuf = null;
  }

  /**
   * Parse an absolute uri on the request line. The protocol, host and
   * port are recorded; returns the first character of the path.
   */
  private final int readFullUri(InputStream in, int b)
    throws IOException
  {
    this.sbuf.setLength(0);
    while ((b != -1) && (b != ':'))
    {
      sbuf.append((char)b);
      b = in.read();
    }
    if (b != ':') throw new IOException("Invalid URL.");
    match(in, '/');
    match(in, '/');

    this.protocol = sbuf.toString();
    sbuf.setLength(0);
    b = in.read();
    while ((b != -1) && (b != '/') && (b != ':'))
    {
      sbuf.append((char)b);
      b = in.read();
    }
    if (b == -1) throw new IOException("Invalid URL.");
    this.host = sbuf.toString();
    sbuf.setLength(0);

    if (b == ':')
    {
      b = in.read();
      while ((b != -1) && (b != '/'))
      {
        sbuf.append((char)b);
        b = in.read();
      }
      if (b == -1) throw new IOException("Invalid URL");
      // A non-numeric port throws NumberFormatException. Without a port, -1 is stored.
      this.port = Integer.parseInt(sbuf.toString());
      sbuf.setLength(0);
    }
    else this.port = -1;

    return b;
  }

  /**
   * Parse a version string to determine major and minor versions.
   */
  private final void parseVersion(String version)
  {
    // Takes the text after the last '/', e.g. "HTTP/1.0" gives "1.0".
    String v = version.substring(version.lastIndexOf('/') + 1);
    int i = v.indexOf('.');

    this.major = Integer.parseInt(v.substring(0, i));
    this.minor = Integer.parseInt(v.substring(i + 1));
  }

  /**
   * Read one byte and check that it is the expected character.
   */
  protected int match(InputStream in, int b)
    throws IOException
  {
    int c = in.read();
    if (c == b) return c;
    throw new IOException("Expecting " + ((char)b));
  }

  /**
   * Return this header as <request-line>.
   */
  public void write(PrintWriter out)
  {
    // The output omits any protocol and host read from an absolute uri.
    out.print(this.method);
    out.print(' ');
    out.print(this.uri);
    if (this.query != null)
    {
      out.print('?');
      out.print(this.query);
    }
    out.print(' ');
    out.print(this.version);
  }

  /**
   * Return this header as <request-line>.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(64);
    sb.append(this.method).append(' ');
    sb.append(this.uri);
    if (this.query != null) sb.append('?').append(this.query);
    sb.append(' ').append(this.version);
    return sb.toString();
  }

//////////////////////////////////////////////////////////////////////////
//
//////////////////////////////////////////////////////////////////////////

  private String method;     // the request method
  private String uri;        // the request uri
  private String version;    // the protocol version
  private String query;      // the query string
  private int major;         // major version
  private int minor;         // minor version

  // For full uri support
  private String protocol;
  private String host;
  private int port;

  // reusible string buffer
  private StringBuffer sbuf;

}
