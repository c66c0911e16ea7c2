package com.tridium.platform.ui.util;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInputStreamPane shows the text of an input stream as it is read, on a thread of its own,
 * keeping the last characters of the output buffer size (0: all).
 */
public abstract class BInputStreamPane
  extends BTextOutputPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputStreamPane.class);

  public BInputStreamPane() {}

  public BInputStreamPane(int rows, int cols) { super(rows, cols); }

  /** The stream to show; null for none. */
  protected abstract InputStream getInputStream();

  /** Shows the stream from its start, again. */
  public void load()
  {
    stopUpdates();
    clear();
    InputStream in = getInputStream();
    if (in != null) startUpdates(new OutputWatcher(in));
  }

  protected synchronized void startUpdates(OutputWatcher watcher)
  {
    this.watcher = watcher;
    watcher.start();
  }

  public synchronized void stopUpdates()
  {
    if (watcher != null) watcher.stopped = true;
    watcher = null;
  }

  public void setOutputBufferSize(int size) { bufferSize = size; }

  public synchronized void append(String s)
  {
    super.append(s);
    String text = getText();
    if (bufferSize > 0 && text.length() > bufferSize) setText(text.substring(text.length() - bufferSize));
  }

  /** Stops showing the stream, and empties the pane. */
  public void clearValue()
  {
    stopUpdates();
    clear();
  }

  public void clearText()
    throws Exception
  {
    clear();
  }

  /** Reads the stream into the pane until it ends or the pane stops it; a read that times out goes on. */
  protected class OutputWatcher
    extends Thread
  {
    public OutputWatcher(InputStream in)
    {
      super("InputStreamPane");
      setDaemon(true);
      this.in = in;
    }

    public void run()
    {
      char[] buf = new char[1024];
      try (Reader r = new InputStreamReader(in, "UTF-8"))
      {
        while (!stopped)
        {
          int n;
          try { n = r.read(buf); }
          catch (InterruptedIOException timeout) { continue; }
          if (n < 0) break;
          if (!stopped) append(new String(buf, 0, n));
        }
      }
      catch (EOFException end) {}
      catch (Exception e)
      {
        if (!stopped) append(e);
      }
    }

    private final InputStream in;
    volatile boolean stopped;
  }

  protected OutputWatcher watcher;
  private int bufferSize;
}
