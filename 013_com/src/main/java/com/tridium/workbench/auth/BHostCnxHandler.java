/*
 * An abstract connection handler that builds its hyperlink and authentication realm from a host
 * ord, a session scheme, a port and optional tunnel authorities. setHost records the host's
 * absolute ord and loads it into the ord field editor that getCnxEditor returns. setPort and
 * setTunnelAuthorities change the other parts, and addressToOrd joins all of them afresh on each
 * call.
 */
package com.tridium.workbench.auth;

import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BICredentials;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;

/**
 * BHostCnxHandler is a base class for host connections using credentials.
 *
 */
public abstract class BHostCnxHandler
  extends BCnxHandler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHostCnxHandler.class);

  public BHostCnxHandler(String sessionScheme, int defaultPort, BHostOrdFE ordFE, BICredentials credentials)
  {
    this(sessionScheme, defaultPort, ordFE, credentials, null, null);
  }

  /**
   * port starts equal to defaultPort, so addressToOrd leaves the port out until setPort changes
   * it.
   */
  public BHostCnxHandler(String sessionScheme, int defaultPort, BHostOrdFE ordFE, BICredentials credentials,
                         Lexicon lexicon, String sessionType)
  {
    super(credentials, lexicon, sessionType);
    this.ordFE = ordFE;
    this.sessionScheme = sessionScheme;
    this.defaultPort = defaultPort;
    this.port = defaultPort;
  }

  public BOrd toHyperlink()
  {
    return BOrd.make(addressToOrd());
  }

  public String toAuthenticationRealm()
  {
    return addressToOrd();
  }

  public boolean isSecure() { return false; }

  public void setHost(BHost host)
  {
    // A null host is ignored, leaving hostOrd and the editor unchanged. The editor is loaded with
    // a context whose wbMenu facet is true.
    if (host == null) { return; }
    hostOrd = host.getAbsoluteOrd();
    BFacets f = BFacets.make("wbMenu", BString.make("true"));
    BasicContext cx = new BasicContext(f);
    ordFE.loadValue(hostOrd,cx);
  }

  public void setTunnelAuthorities(String[] auths)
  {
    tunnelAuthorities = auths;
  }

  public int getPort() { return port; }

  public void setPort(int port) { this.port = port; }

  public String getSessionScheme() { return sessionScheme; }

  public BWbPlugin getCnxEditor()
  {
    return ordFE;
  }

  /**
   * Returns an empty string until setHost has run. For example, if hostOrd prints as H, the scheme
   * is fox, defaultPort is 100, port is 200 and the tunnel authorities are {a, b}, the result is
   * H|fox:200/a/b. With port left at 100, the result is H|fox:/a/b.
   */
  protected String addressToOrd()
  {
    String ord = "";
    if (null != hostOrd)
    {
      ord = hostOrd.toString() + "|" + sessionScheme + ":";
      if (port != defaultPort)
        ord += port;
      if (tunnelAuthorities != null)
        ord += "/" + TextUtil.join(tunnelAuthorities, '/');
    }
    return ord;
  }


  protected BHostOrdFE ordFE;
  protected String sessionScheme;
  protected BOrd hostOrd;
  protected int port;
  protected int defaultPort;
  protected String[] tunnelAuthorities = null;
}
