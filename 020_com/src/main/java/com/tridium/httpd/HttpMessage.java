/*
 * Abstract base for an HTTP message whose parsed headers live in the header field. read and write
 * are package-private and throw IllegalStateException unless a subclass overrides them.
 */
package com.tridium.httpd;

import com.tridium.net.HttpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HttpMessage holds a generic HTTP message
 *
 * 
 */
public abstract class HttpMessage
{

////////////////////////////////////////////////////////
// Input/Output
////////////////////////////////////////////////////////

  void read(InputStream in)
    throws IOException
  {
    throw new IllegalStateException("Operation not supported");
  }

  void write(OutputStream out)
    throws IOException
  {
    throw new IllegalStateException("Operation not supported");
  }

  protected HttpHeader header;
}
