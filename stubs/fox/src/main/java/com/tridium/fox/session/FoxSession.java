// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

/**
 * FoxSession is one open connection with a remote host, numbered in the Fox table while open.
 */
public class FoxSession
{
  public FoxSession(Object conn, String remoteHost)
  {
    synchronized (FoxSession.class) { this.id = ++nextId; }
    this.conn = conn;
    this.remoteHost = remoteHost;
    Fox.register(this);
  }

  public int getId() { return id; }

  /** The connection object that owns this session. */
  public Object conn() { return conn; }

  /** The connection object that owns this session, once the server has made it. */
  public void setConn(Object conn) { this.conn = conn; }

  public String getRemoteHost() { return remoteHost; }

  /**
   * The number the remote end gave this session (the station's session number of
   * this client), which a job posting back to the client names; this session's own
   * number until the remote end tells it another.
   */
  public int getRemoteId() { return remoteId == 0 ? id : remoteId; }

  public void setRemoteId(int remoteId) { this.remoteId = remoteId; }

  private int remoteId;

  /** The user logged in on this session, or null before a login. */
  public javax.baja.user.BUser getUser() { return user; }

  public void setUser(javax.baja.user.BUser user) { this.user = user; }

  private javax.baja.user.BUser user;

  /** The hello the remote end answered the connect with, or null. */
  public com.tridium.fox.message.FoxMessage getRemoteHello() { return remoteHello; }

  public void setRemoteHello(com.tridium.fox.message.FoxMessage hello) { this.remoteHello = hello; }

  private com.tridium.fox.message.FoxMessage remoteHello;

  public void close() { closed = true; Fox.unregister(this); }

  /** Has the session been closed (its connection ended)? */
  public boolean isClosed() { return closed; }

  private volatile boolean closed;

  private static int nextId;
  private final int id;
  private Object conn;
  private final String remoteHost;
}
