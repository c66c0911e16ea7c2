// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.spy.FoxLog;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxChannel is one named service of a fox connection. A channel answers requests (process)
 * and circuits (circuitOpened) of its commands that the peer sends; it sends its own requests
 * to the channel of the same name at the peer through the connection that holds it.
 */
public abstract class BFoxChannel
  extends BComponent
{
  protected BFoxChannel(String channelName)
  {
    this.channelName = channelName;
    this.log = FoxLog.make("fox." + channelName);
  }

  public String getChannelName() { return channelName; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannel.class);

  /** The connection opened: the session is ready for requests. */
  public void sessionOpened()
    throws Exception
  {
  }

  /** The connection closed, for the cause given (null when closed on purpose). */
  public void sessionClosed(Throwable cause)
    throws Exception
  {
  }

  /**
   * Answer a request; by default every command is invalid.
   */
  public FoxResponse process(FoxRequest r)
    throws Throwable
  {
    throw new InvalidCommandException(r.command);
  }

  /**
   * Serve a circuit that the peer opened; by default every command is invalid.
   */
  public void circuitOpened(FoxCircuit c)
    throws Throwable
  {
    throw new InvalidCommandException(c.command);
  }

  /**
   * The connection holding this channel (through its registry), or null.
   */
  public BFoxConnection getConnection()
  {
    BComplex p = getParent();
    if (p != null) p = p.getParent();
    return p instanceof BFoxConnection ? (BFoxConnection)p : null;
  }

  /**
   * The connection holding this channel when it is a client connection, or null.
   */
  public BFoxClientConnection getClientConnection()
  {
    BFoxConnection c = getConnection();
    return c instanceof BFoxClientConnection ? (BFoxClientConnection)c : null;
  }

  /**
   * The connection holding this channel when it is a server connection, or null.
   */
  public BFoxServerConnection getServerConnection()
  {
    BFoxConnection c = getConnection();
    return c instanceof BFoxServerConnection ? (BFoxServerConnection)c : null;
  }

  private BFoxConnection connection()
  {
    BFoxConnection c = getConnection();
    if (c == null) throw new IllegalStateException("Channel \"" + channelName + "\" is not in a connection");
    return c;
  }

  /**
   * Open a circuit for the command to this channel's peer.
   */
  public FoxCircuit openCircuit(String command)
    throws Exception
  {
    return connection().openCircuit(channelName, command);
  }

  /**
   * Make a request for one of this channel's commands.
   */
  public FoxRequest makeRequest(String command)
  {
    return new FoxRequest(command);
  }

  /**
   * Send a request to the peer's channel and wait for its response.
   */
  public FoxResponse sendSync(FoxRequest req)
    throws Exception
  {
    return connection().sendSync(channelName, req);
  }

  /**
   * Send a request without waiting for the response.
   */
  public void sendAsync(FoxRequest req)
    throws Exception
  {
    connection().sendAsync(channelName, req);
  }

  /**
   * The context of the user at the other end, or null.
   */
  public Context getSessionContext()
  {
    BFoxConnection c = getConnection();
    return c == null ? null : c.getSessionContext();
  }

  /**
   * The permissions the user at the other end has on the target; none without a user. A value
   * that is not protected has those of its enclosing component, all without one (as the core's
   * ord targets).
   */
  public BPermissions getPermissionsFor(Object target)
  {
    Context cx = getSessionContext();
    if (cx == null || cx.getUser() == null) return BPermissions.none;
    while (target instanceof BComplex && !(target instanceof BIProtected)) target = ((BComplex)target).getParent();
    return target instanceof BIProtected ? cx.getUser().getPermissionsFor((BIProtected)target) : BPermissions.all;
  }

  public boolean isTraceOn() { return log.isTraceOn(); }

  public void trace(String msg) { log.trace(msg); }

  private final String channelName;
  public final FoxLog log;
}
