package com.tridium.platform.daemon;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ConsoleInputStream reads a station's console output as its sender streams it: the keep-alive
 * bytes (zeros) that the sender writes while the station is silent are left out.
 */
public class ConsoleInputStream
  extends FilterInputStream
{
  public static InputStream make(InputStream in) { return new ConsoleInputStream(in); }

  private ConsoleInputStream(InputStream in) { super(in); }

  public int read()
    throws IOException
  {
    int c;
    do { c = super.read(); } while (c == 0);
    return c;
  }

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    while (true)
    {
      int n = super.read(b, off, len);
      if (n <= 0) return n;
      int kept = 0;
      for (int i=0; i<n; ++i) if (b[off + i] != 0) b[off + kept++] = b[off + i];
      if (kept > 0) return kept;
    }
  }
}
