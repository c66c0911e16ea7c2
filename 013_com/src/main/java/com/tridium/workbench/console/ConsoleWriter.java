package com.tridium.workbench.console;

import java.io.OutputStream;

/**
 * This class is used to wrap output streams and buffer
 * only on the newline.
 */
public class ConsoleWriter
  extends OutputStream
{

  public ConsoleWriter(BConsole console)
  {
    this.console = console;
  }

  public void write(int c)
  {
    // Output reaches the buffer only at a newline, so a final line with no newline stays held in
    // buf.
    if (c == '\n') nl();
    else if (c == '\r') ;  // carriage returns are dropped
    else buf.append((char)c);
  }

  public void write(byte[] buf) { write(buf, 0, buf.length); }
  public void write(byte[] buf, int offset, int len)
  {
    for(int i=0; i<len; ++i)
      write(buf[offset+i] & 0xff);
  }

  public void nl()
  {
    String line = buf.toString();
    // The buffer is cleared before appending, so it is empty again for the next line.
    buf.setLength(0);
    console.buffer.append(line, false);
  }

  BConsole console;
  StringBuffer buf = new StringBuffer();
}
