/*
 * Holds a scheme and body pair as a plain ord query: the scheme is lowercased and trimmed, the
 * body is trimmed, it is neither host nor session, and normalizing leaves the list unchanged.
 */
package javax.baja.naming;

import javax.baja.nre.util.TextUtil;

/**
 * BasicQuery is an implementation of the OrdQuery interface.
 */
public class BasicQuery
  implements OrdQuery
{
  public String getScheme() { return scheme; }
  protected String scheme;

  public String getBody() { return body; }
  protected String body;

  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  public void normalize(OrdQueryList list, int i) { }

  public String toString() { return scheme + ':' + body; }

  public BasicQuery(String scheme, String body)
  {
    this.scheme = TextUtil.toLowerCase(scheme).trim();
    this.body   = body.trim();
  }
}
