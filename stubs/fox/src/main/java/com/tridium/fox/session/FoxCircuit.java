// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxCircuit is a stream opened for one command of a channel (a socket of its own beside the
 * connection's): messages go both ways, and after them the raw streams carry the bulk data of
 * the command. Closing it ends the stream.
 */
public class FoxCircuit
{
  public FoxCircuit(String command, InputStream in, OutputStream out)
  {
    this.command = command.intern();
    this.in = new DataInputStream(in);
    this.out = new DataOutputStream(out);
  }

  public void writeMessage(FoxMessage m)
    throws IOException
  {
    m.write(out);
    out.flush();
  }

  public FoxMessage readMessage()
    throws IOException
  {
    return FoxMessage.read(in);
  }

  public void flush()
    throws IOException
  {
    out.flush();
  }

  public void close()
    throws IOException
  {
    open = false;
    synchronized (this) { if (sender != null) sender.shutdown(); }
    try { out.flush(); }
    finally
    {
      in.close();
      out.close();
    }
  }

  /** Is the circuit still open (not closed here, and no write found it closed at the other end)? */
  public boolean isOpen() { return open; }

  /**
   * Send the bytes on a thread of the circuit and return: the callbacks hear when they went
   * out. A write that fails closes the circuit.
   */
  public void write(final byte[] b, final int off, final int len, final FoxAsyncCallbacks callbacks)
  {
    synchronized (this)
    {
      if (sender == null) sender = java.util.concurrent.Executors.newSingleThreadExecutor();
    }
    sender.execute(new Runnable()
    {
      public void run()
      {
        try
        {
          out.write(b, off, len);
          out.flush();
          if (callbacks != null) callbacks.asyncMessageSent(session, null);
        }
        catch (IOException e)
        {
          open = false;
        }
      }
    });
  }

  public InputStream getInputStream() { return in; }

  public OutputStream getOutputStream() { return out; }

  /** The session this circuit was opened on (null for a circuit outside a session). */
  public FoxSession session() { return session; }

  public void setSession(FoxSession session) { this.session = session; }

  private FoxSession session;
  private volatile boolean open = true;
  private java.util.concurrent.ExecutorService sender;

  public final String command;
  private final DataInputStream in;
  private final DataOutputStream out;
}
