package com.tridium.tunnel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BTunnelConnection is one client's connection through a tunnel: after the hello and
 * authentication each message is the magic, a message type and, for data, its length and
 * bytes. The service pings it while it is quiet and drops it when nothing comes in.
 */
public class BTunnelConnection
  extends BComponent
  implements TunnelConst
{
  /**
   * These properties are read-only and transient: they describe a live socket and are not saved
   * with the station.
   */
  public static final Property established = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getEstablished() { return (BAbsTime)get(established); }
  public void setEstablished(BAbsTime v) { set(established, v, null); }

  public static final Property protocolVersion = newProperty(Flags.READONLY|Flags.TRANSIENT, 0, null);
  public int getProtocolVersion() { return getInt(protocolVersion); }
  public void setProtocolVersion(int v) { setInt(protocolVersion, v, null); }

  public static final Property userName = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }

  public static final Property remoteHost = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getRemoteHost() { return getString(remoteHost); }
  public void setRemoteHost(String v) { setString(remoteHost, v, null); }

  public static final Property lastRead = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastRead() { return (BAbsTime)get(lastRead); }
  public void setLastRead(BAbsTime v) { set(lastRead, v, null); }

  public static final Property lastWrite = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastWrite() { return (BAbsTime)get(lastWrite); }
  public void setLastWrite(BAbsTime v) { set(lastWrite, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnelConnection.class);

  /**
   * A connection made this way has no socket, streams or service, so isConnected is false and
   * disconnect does nothing.
   */
  public BTunnelConnection() {}

  public BTunnelConnection(BUser user, DataInputStream in, DataOutputStream out, Socket socket, BTunnel tunnel, BTunnelService service)
  {
    this.user = user;
    this.in = in;
    this.out = out;
    this.socket = socket;
    this.tunnel = tunnel;
    this.service = service;
  }

  public BUser getUser() { return user; }

  public boolean isConnected() { return socket != null && !socket.isClosed(); }

  /**
   * The next block of data from the client; null once it disconnects. Pings are noted and
   * skipped.
   */
  public byte[] readData()
    throws IOException
  {
    while (true)
    {
      int msg = TunnelUtils.readMessage(in, "client");
      // Every message, pings included, counts as activity, so a quiet but live client is not
      // dropped.
      setLastRead(Clock.time());
      if (msg == MSG_PING) continue;
      // Any other message, such as a disconnect, ends the stream with null.
      if (msg != MSG_DATA) return null;
      int len = in.readInt();
      // A negative length is refused before any buffer is allocated.
      if (len < 0) throw new IOException("invalid data length: " + len);
      return TunnelUtils.readBytes(in, len);
    }
  }

  /**
   * Synchronized so that a data frame cannot interleave with a ping or a disconnect written from
   * another thread.
   */
  public synchronized void sendData(byte[] data)
    throws IOException
  {
    // A 5-byte block goes out as the magic, MSG_DATA, the length 5 as four big-endian bytes, then
    // the 5 bytes.
    out.write(MAGIC);
    out.write(MSG_DATA);
    out.writeInt(data.length);
    out.write(data);
    out.flush();
    setLastWrite(Clock.time());
  }

  public synchronized void sendPing()
    throws IOException
  {
    out.write(MAGIC);
    out.write(MSG_PING);
    out.flush();
    setLastWrite(Clock.time());
  }

  /** Tells the client, closes the socket and leaves the tunnel and the service. */
  public void disconnect()
  {
    // Returns early once the socket is closed, so a second call neither writes nor removes
    // anything.
    if (!isConnected()) return;
    try
    {
      // Takes the same lock as sendData and sendPing, so the disconnect is not written into the
      // middle of another frame.
      synchronized (this) { out.write(MAGIC); out.write(MSG_DISCONNECT); out.flush(); }
    }
    catch (IOException e)
    {
      // the client has gone already
    }
    try { socket.close(); } catch (IOException e) {}
    service.removeConnection(this);
    // Removes itself only from the tunnel it was made for, and only while still its child.
    if (getParent() == tunnel) tunnel.remove(this);
  }

  private BUser user;
  private DataInputStream in;
  private DataOutputStream out;
  private Socket socket;
  private BTunnel tunnel;
  private BTunnelService service;
}
