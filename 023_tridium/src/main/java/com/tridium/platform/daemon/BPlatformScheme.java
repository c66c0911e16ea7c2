package com.tridium.platform.daemon;

import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatformScheme is the "platform" ord scheme: "platform:" or "platform:port". Resolved on a
 * host it gives the session with that host's platform daemon at the port (the setting
 * "daemon.port", default 3011, where none is given), one per host and port.
 */
public class BPlatformScheme
  extends BOrdScheme
{
  public static final BPlatformScheme INSTANCE = new BPlatformScheme();

  public BPlatformScheme() { super("platform"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformScheme.class);

  public OrdQuery parse(String body)
  {
    return new PlatformQuery(body == null ? "" : body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject b = base.get();
    // The base has to resolve to a host; anything else, null included, fails the resolve.
    if (!(b instanceof BHost)) throw new UnresolvedException("Not a host: " + b);
    return new OrdTarget(base, session((BHost)b, ((PlatformQuery)query).port));
  }

  /** The session with the host's daemon at the port. */
  public static synchronized BDaemonSession session(BHost host, int port)
  {
    // Sessions are keyed by hostname and port, so two host objects with the same name share one
    // session. Nothing here removes a session from the map.
    String key = host.getHostname() + ":" + port;
    BDaemonSession s = (BDaemonSession)sessions.get(key);
    // Static and synchronized, so concurrent resolves of the same key get the same session.
    if (s == null) sessions.put(key, s = BDaemonSession.make(host, port));
    return s;
  }

  private static final Map sessions = new HashMap();

  /** The query of a platform ord: the daemon's port. */
  static class PlatformQuery
    implements OrdQuery
  {
    PlatformQuery(String body)
    {
      this.body = body;
      // An empty body takes daemon.port, default 3011, read at parse time. A body that is not a
      // number fails with SyntaxException.
      if (body.length() == 0) port = Integer.getInteger("daemon.port", 3011).intValue();
      else
        try { port = Integer.parseInt(body); }
        catch (NumberFormatException e) { throw new SyntaxException("Invalid port: " + body); }
    }

    public String getScheme() { return "platform"; }
    public String getBody() { return body; }
    public boolean isHost() { return false; }
    public boolean isSession() { return true; }
    public void normalize(OrdQueryList list, int i) {}
    /**
     * Keeps the body as given, so "platform:" does not show the default port.
     */
    public String toString() { return "platform:" + body; }

    final String body;
    int port;
  }
}
