package com.tridium.platform.ui.util;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInputStreamPane shows the text that a stream (a station's or a daemon's output) sends, as it
 * comes: load() starts an OutputWatcher thread that reads the stream of getInputStream() and
 * appends what it reads (gathered for the buffer time, if one is set), until the stream ends or
 * the updates are stopped. At most the output buffer size of characters are kept, if one is set.
 */
public abstract class BInputStreamPane
  extends BTextOutputPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputStreamPane.class);

  public BInputStreamPane()
  {
    setUseAutoScroll(true);
  }

  public BInputStreamPane(int rows, int cols)
  {
    super(rows, cols);
    setUseAutoScroll(true);
  }

  /** The stream to show; null: none. */
  protected abstract InputStream getInputStream();

  /** Milliseconds that text is gathered before it is appended; negative: appended as read. */
  public void setBufferTime(int millis) { bufferTime = millis; }

  /** The most characters kept (older text is dropped); 0 or less: all. */
  public void setOutputBufferSize(int size) { outputBufferSize = size; }

  /** Clears the text and shows the stream again from getInputStream(). */
  public synchronized void load()
  {
    // The old watcher is stopped first so it cannot append old text into the cleared pane.
    stopUpdates();
    clear();
    startUpdates(new OutputWatcher());
  }

  protected synchronized void startUpdates(OutputWatcher watcher)
  {
    this.watcher = watcher;
    watcher.start();
  }

  /** Stops reading the stream; the text stays. */
  public synchronized void stopUpdates()
  {
    // done() closes the stream, which ends a read the watcher is blocked in.
    if (watcher != null) watcher.done();
    watcher = null;
  }

  /** The pane is stopped (BComponent.stop()): its updates stop. */
  public void stopped() { stopUpdates(); }

  /** The pane is no longer shown: its updates stop. */
  public void deactivated() { stopUpdates(); }

  public void clearText()
    throws Exception
  {
    clear();
  }

  /** Stops showing the stream, and empties the pane. */
  public void clearValue()
  {
    stopUpdates();
    clear();
  }

  public synchronized void append(String s)
  {
    super.append(s);
    // Only the newest characters are kept: with size 100 and 130 characters, the last 100 stay.
    if (outputBufferSize > 0 && getText().length() > outputBufferSize)
    {
      String keep = getText().substring(getText().length() - outputBufferSize);
      clear();
      super.append(keep);
    }
  }

  /** Reads the stream on a thread of its own and appends its text to the pane. */
  protected class OutputWatcher
    extends Thread
  {
    public OutputWatcher()
    {
      super("InputStreamPane");
      // A daemon thread does not keep the VM running.
      setDaemon(true);
    }

    public void run()
    {
      StringBuilder pending = new StringBuilder();
      try
      {
        in = getInputStream();
        // With no stream the thread ends and the pane stays empty.
        if (in == null) return;
        Reader r = new InputStreamReader(in, "UTF-8");
        char[] buf = new char[4096];
        long flushAt = 0;
        while (!stopped)
        {
          // a read that times out goes on; the stream's end may be an EOFException
          int n;
          try { n = r.read(buf); }
          catch (InterruptedIOException timeout) { continue; }
          if (n < 0) break;
          pending.append(buf, 0, n);
          long now = System.currentTimeMillis();
          // Text is appended when buffering is off, when the buffer time has passed, or when
          // nothing more can be read without blocking. flushAt starts at 0, so the first read is
          // appended at once; with 500 ms, later reads are held until 500 ms after the last append
          // unless the reader runs dry.
          if (bufferTime < 0 || now >= flushAt || !r.ready())
          {
            // A stopped watcher appends nothing, so a load() that cleared the pane sees no old
            // text.
            if (!stopped) append(pending.toString());
            pending.setLength(0);
            // A negative buffer time counts as 0 here.
            flushAt = now + Math.max(bufferTime, 0);
          }
        }
        if (!stopped && pending.length() > 0) append(pending.toString());
      }
      catch (EOFException end)
      {
        if (!stopped && pending.length() > 0) append(pending.toString());
      }
      catch (Exception e)
      {
        // The error's stack is shown only while running; an error after done() closed the stream
        // is not shown.
        if (!stopped) append(e);
      }
      finally
      {
        // The stream is closed however the loop ends.
        done();
      }
    }

    /** Stops the reading: the stream is closed. */
    public void done()
    {
      stopped = true;
      try { if (in != null) in.close(); } catch (Exception e) {}
    }

    private volatile boolean stopped;
    private volatile InputStream in;
  }

  protected OutputWatcher watcher;
  private int bufferTime = -1;
  private int outputBufferSize;
}
