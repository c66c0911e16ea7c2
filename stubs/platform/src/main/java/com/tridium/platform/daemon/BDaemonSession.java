// Stands in for a part this project does not ship (the platform daemon and installation model).
package com.tridium.platform.daemon;

import java.io.IOException;

import com.tridium.platform.daemon.message.UpdateStationMessage;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonSession is a session with the platform daemon of a host, the process that starts,
 * stops and registers stations. This project ships no platform daemon, so the requests that
 * need one fail with an IOException that says so.
 */
public class BDaemonSession
  extends BSession
{
  public BDaemonSession(BHost host, int port)
  {
    super("platform");
    this.host = host;
    this.port = port;
  }

  public BDaemonSession() { this(null, 0); }

  public BHost getHost() { return host; }

  public int getPort() { return port; }

  public BOrd getNavOrd()
  {
    return host == null ? BOrd.make("platform:") : BOrd.make(host.getAbsoluteOrd(), "platform:");
  }

  public void sendMessage(UpdateStationMessage m)
    throws Exception
  {
    throw noDaemon(m.toString());
  }

  public void sendForceRebootRequest()
    throws Exception
  {
    throw noDaemon("reboot");
  }

  IOException noDaemon(String request)
  {
    return new IOException("No platform daemon on " + (host == null ? "?" : host.getHostname()) + ":" + port +
      " to take \"" + request + "\" (this installation has none)");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSession.class);

  private final BHost host;
  private final int port;
}
