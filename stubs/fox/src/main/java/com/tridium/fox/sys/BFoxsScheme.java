// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxsScheme is the "foxs" ord scheme, fox over a secured socket:
 * the same form as "fox", default port 4911.
 */
public class BFoxsScheme
  extends BFoxScheme
{
  public static final BFoxsScheme INSTANCE = new BFoxsScheme();

  public BFoxsScheme() { super("foxs"); }

  public int getDefaultPort() { return 4911; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxsScheme.class);

  public OrdQuery parse(String body)
  {
    return new FoxQuery(getId(), body, getDefaultPort());
  }

  /**
   * The query of a foxs ord.
   */
  public static class FoxQuery
    extends BFoxScheme.FoxQuery
  {
    public FoxQuery(String scheme, String body, int defaultPort)
    {
      super(scheme, body, defaultPort);
    }
  }
}
