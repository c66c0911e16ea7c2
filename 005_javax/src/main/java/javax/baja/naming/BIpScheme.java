package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpScheme is the "ip:" scheme: "ip:hostname" resolves to the host of that name or address
 * (see BHost.getHost), whatever the base.  Its query is a host query, so it starts an absolute
 * ord and everything before it is dropped on normalize.
 */
public class BIpScheme
  extends BOrdScheme
{
  private BIpScheme()
  {
    super("ip");
  }

  public OrdQuery parse(String body)
  {
    // Spaces around the body are dropped, so "ip: plant1 " names host "plant1".
    return new IpQuery(body.trim());
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // The base is kept as the target's parent, but the host comes from the query alone.
    return new OrdTarget(base, BHost.getHost(((IpQuery)query).host));
  }

  static class IpQuery
    implements OrdQuery
  {
    IpQuery(String host) { this.host = host; }
    public String getScheme() { return "ip"; }
    public String getBody() { return host; }
    /**
     * A host query but not a session query, so a session scheme must still follow it.
     */
    public boolean isHost() { return true; }
    public boolean isSession() { return false; }
    /**
     * Drops every query before this one, so only the ord from this host onward is kept.
     */
    public void normalize(OrdQueryList list, int index) { list.trim(index); }
    public String toString() { return "ip:" + host; }
    final String host;
  }

  public Type getType() { return TYPE; }

  public static final BIpScheme INSTANCE = new BIpScheme();

  public static final Type TYPE = Sys.loadType(BIpScheme.class);
}
