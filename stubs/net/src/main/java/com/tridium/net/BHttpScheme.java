// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHttpScheme is the "http:" scheme: "http://host[:port][/path]".
 * The query is a host query; it resolves to the BIpHost it names.
 */
public class BHttpScheme
  extends BOrdScheme
{
  protected BHttpScheme(String id)
  {
    super(id);
  }

  private BHttpScheme()
  {
    this("http");
  }

  public OrdQuery parse(String body)
  {
    return new HttpQuery(getId(), body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    return new OrdTarget(base, new BIpHost(((HttpQuery)query).host));
  }

  static class HttpQuery
    implements OrdQuery
  {
    HttpQuery(String scheme, String body)
    {
      if (!body.startsWith("//") || body.length() == 2)
        throw new SyntaxException("Expected //host in " + scheme + ":" + body);
      int slash = body.indexOf('/', 2);
      String authority = slash < 0 ? body.substring(2) : body.substring(2, slash);
      this.scheme = scheme;
      this.body = body;
      this.host = HttpUtil.parseHost(authority);
    }

    public String getScheme() { return scheme; }
    public String getBody() { return body; }
    public boolean isHost() { return true; }
    public boolean isSession() { return false; }
    public void normalize(OrdQueryList list, int index) { list.trim(index); }
    public String toString() { return scheme + ":" + body; }

    final String scheme;
    final String body;
    final String host;
  }

  public Type getType() { return TYPE; }

  public static final BHttpScheme INSTANCE = new BHttpScheme();

  public static final Type TYPE = Sys.loadType(BHttpScheme.class);
}
