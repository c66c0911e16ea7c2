// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxConnection is one TCP connection of the protocol with the channels it serves. A circuit
 * is opened by a message naming channel and command; it then owns the connection's streams
 * until it is done (one circuit at a time).
 */
public class BFoxConnection
  extends BComponent
{
  public static final Property channels = newProperty(0, new BFoxChannelRegistry(), null);

  public BFoxChannelRegistry getChannels() { return (BFoxChannelRegistry)get(channels); }
  public void setChannels(BFoxChannelRegistry v) { set(channels, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxConnection.class);

  public BFoxConnection()
  {
    getChannels().copyPrototype();
  }

  /**
   * The context of the user at the other end; none on this side.
   */
  public Context getSessionContext() { return null; }

  /**
   * The station this connection belongs to (a connection of the station network
   * lives under its station component), or null for any other connection.
   */
  public NiagaraStation getParentStation()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof NiagaraStation) return (NiagaraStation)p;
    return null;
  }

  public boolean isConnected() { return socket != null && !socket.isClosed(); }

  /**
   * Take the connected socket.
   */
  protected void attach(Socket s)
    throws IOException
  {
    this.socket = s;
    this.in = new DataInputStream(s.getInputStream());
    this.out = new DataOutputStream(s.getOutputStream());
  }

  protected FoxMessage exchange(FoxMessage m)
    throws IOException
  {
    m.write(out);
    out.flush();
    return FoxMessage.read(in);
  }

  public synchronized FoxCircuit openCircuit(String channel, String command)
    throws IOException
  {
    if (!isConnected()) throw new IOException("Not connected");
    FoxMessage open = new FoxMessage();
    open.add("channel", channel);
    open.add("command", command);
    open.write(out);
    out.flush();
    // the circuit's streams leave the connection open when the circuit is closed
    InputStream cin = new FilterInputStream(in) { public void close() {} };
    OutputStream cout = new FilterOutputStream(out)
    {
      public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
      public void close() throws IOException { flush(); }
    };
    return new FoxCircuit(command, cin, cout);
  }

  public void disconnect()
  {
    try { if (socket != null) socket.close(); }
    catch (IOException e) {}
  }

  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;
}
