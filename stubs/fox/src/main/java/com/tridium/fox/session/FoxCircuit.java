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
    try { out.flush(); }
    finally
    {
      in.close();
      out.close();
    }
  }

  public InputStream getInputStream() { return in; }

  public OutputStream getOutputStream() { return out; }

  /** The session this circuit was opened on (null for a circuit outside a session). */
  public FoxSession session() { return session; }

  public void setSession(FoxSession session) { this.session = session; }

  private FoxSession session;

  public final String command;
  private final DataInputStream in;
  private final DataOutputStream out;
}
