// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import javax.baja.naming.BHost;
import javax.baja.naming.BStationSessionScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxScheme is the "fox" ord scheme: "fox:" or "fox:port", with
 * "/authority" hops for a tunnel ("fox:1911/a/b").  Resolved on a host it
 * gives the fox session with that host and port (one per host and port,
 * made unconnected the first time).
 */
public class BFoxScheme
  extends BStationSessionScheme
{
  public static final BFoxScheme INSTANCE = new BFoxScheme();

  public BFoxScheme() { this("fox"); }

  protected BFoxScheme(String id) { super(id); }

  public int getDefaultPort() { return 1911; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxScheme.class);

  public OrdQuery parse(String body)
  {
    return new FoxQuery(getId(), body, getDefaultPort());
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject b = base.get();
    if (!(b instanceof BHost)) throw new UnresolvedException("Not a host: " + b);
    FoxQuery q = (FoxQuery)query;
    return new OrdTarget(base, BFoxSession.make(null, (BHost)b, q.getPort(), getId().equals("foxs"), q.getTunnelAuthorities()));
  }



  /**
   * The query of a fox ord: port and tunnel hops.
   */
  public static class FoxQuery
    implements OrdQuery
  {
    public FoxQuery(String scheme, String body, int defaultPort)
    {
      this.scheme = scheme;
      this.body = body == null ? "" : body;
      String[] parts = this.body.length() == 0 ? new String[0] : this.body.split("/");
      int p = defaultPort;
      if (parts.length > 0 && parts[0].length() > 0)
      {
        try { p = Integer.parseInt(parts[0]); }
        catch (NumberFormatException e) { throw new SyntaxException("Invalid port: " + parts[0]); }
      }
      this.port = p;
      if (parts.length > 1)
      {
        tunnel = new String[parts.length-1];
        System.arraycopy(parts, 1, tunnel, 0, tunnel.length);
      }
    }

    public int getPort() { return port; }

    /** The hops of the tunnel, or null for a direct connection. */
    public String[] getTunnelAuthorities() { return tunnel == null ? null : tunnel.clone(); }

    public String getScheme() { return scheme; }
    public String getBody() { return body; }
    public boolean isHost() { return false; }
    public boolean isSession() { return true; }
    public void normalize(OrdQueryList list, int i) {}
    public String toString() { return scheme + ":" + body; }

    final String scheme;
    final String body;
    final int port;
    String[] tunnel;
  }
}
