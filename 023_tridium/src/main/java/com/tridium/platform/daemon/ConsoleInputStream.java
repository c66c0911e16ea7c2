package com.tridium.platform.daemon;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ConsoleInputStream reads an output stream (console) of the platform daemon: its end is an
 * EOFException, as the readers of such streams, which go on after a read times out, expect.
 */
public class ConsoleInputStream
  extends FilterInputStream
{
  /** The stream read as a console stream; null for none. */
  public static InputStream make(InputStream in)
  {
    return in == null ? null : new ConsoleInputStream(in);
  }

  protected ConsoleInputStream(InputStream in) { super(in); }

  public int read()
    throws IOException
  {
    int c = super.read();
    if (c < 0) throw new EOFException();
    return c;
  }

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    int n = super.read(b, off, len);
    if (n < 0) throw new EOFException();
    return n;
  }
}
